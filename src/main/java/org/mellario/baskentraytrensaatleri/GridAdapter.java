package org.mellario.baskentraytrensaatleri;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Shows each "HH:mm" departure in the grid and colors it by how many minutes ago or ahead of now
 * it is.
 */
public class GridAdapter extends BaseAdapter {

    private Context context;
    private final ArrayList<String> gridValues;
    private boolean green = false;

    //Constructor to initialize values
    public GridAdapter(Context context, ArrayList<String> gridValues) {

        this.context = context;
        this.gridValues = gridValues;
    }

    @Override
    public int getCount() {
        // Number of times getView method call depends upon gridValues.size()
        return gridValues.size();
    }

    @Override
    public Object getItem(int position) {

        return null;
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled view is reused; its text and color are set again for this position.
        View gridView = convertView;
        if (convertView == null) {
            // Get a new instance of the layout XML into a View
            gridView = inflater.inflate(R.layout.tren_saatleri, null);
        }
        // Locate the TextView in tren_saatleri.xml

        TextView textView = gridView.findViewById(R.id.grid_item_label);
        String pattern = "HH:mm";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        try {
            Date now = format.parse(format.format(new Date()));
            Date saat = format.parse(gridValues.get(position));
            // Minutes since the departure; positive means already passed. Now 08:10, entry
            // 08:05 gives 5, entry 08:20 gives -10. Both sides are time-of-day only.
            long sure = (now.getTime() - saat.getTime()) / 60000;
            if (sure > 1) {
                // The red channel fades as the time gets older: sure 500 gives (1 - 0.2) * 255
                // = 204.
                textView.setBackgroundColor((Color.argb(255, Math.round((1.0f - sure / 2500.0f) * 255.0f), 78, 78)));  //gri
            } else if (sure > -3 && sure <= 1) {
                // This is an instance field, so it persists across cells. Once any cell is
                // green, later cells from -15 to -3 get blue instead of orange.
                green = true;
                textView.setBackgroundColor(Color.argb(255, 104, 159, 56));  //yeşil
            } else if (sure >= -15 && sure <= -3) {
                if (!green)
                    textView.setBackgroundColor(Color.argb(255, 245, 124, 0));  //turuncu
                else
                    textView.setBackgroundColor(Color.argb(255, 2, 136, 209));  //mavi

            } else if (sure < -15) {
                textView.setBackgroundColor(Color.argb(255, 2, 136, 209));  //mavi
            }
            // Set the text to the TextView
            textView.setText(gridValues.get(position));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return gridView;
    }
}
