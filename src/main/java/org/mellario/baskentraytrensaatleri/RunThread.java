/*
 * Keeps the timetable board current for one station column (Durak) and one direction (Hat). run
 * only posts work to the UI thread, where a CountDownTimer is built and started; the first tick
 * comes at start. Because onFinish starts the timer again, ticks continue every 30 seconds until
 * MainActivity cancels Sayac. Each tick reads the hours resource, collects that column's times for
 * trips whose numeric key has parity Hat, fills the grid through a new GridAdapter and sets the
 * previous, current and next labels. The constructor fixes the station and direction, so a change
 * of either needs a new instance.
 */
package org.mellario.baskentraytrensaatleri;

import android.app.Activity;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.GridView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RunThread extends Thread {
    private Activity ctx;
    private int Durak;
    /**
     * Public so MainActivity can cancel it; it is assigned only inside the runnable posted by run.
     */
    public CountDownTimer Sayac;

    public RunThread(Activity mainActivity, int Durak_mellario, int Hat_mellario) {
        ctx = mainActivity;
        Durak = Durak_mellario;
        Hat = Hat_mellario;

    }

    private int Hat;

    public void run() {
        // The timer is created on the UI thread so its callbacks arrive on the main looper, where
        // the views may be changed.
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs for 120 seconds in total with a tick every 30 seconds.
                Sayac = new CountDownTimer(120000, 30000) {
                    public void onTick(long millisUntilFinished) {
                        Log.i("Durak: ", Durak + "");
                        // The resource is read and parsed again on every tick.
                        InputStream inputStream = ctx.getResources().openRawResource(
                                R.raw.hours);

                        Writer writer = new StringWriter();
                        char[] buffer = new char[1024];
                        JSONObject obj;
                        try {
                            Reader reader = new BufferedReader(
                                    new InputStreamReader(inputStream, "UTF-8"));
                            int n;
                            while ((n = reader.read(buffer)) != -1) {
                                writer.write(buffer, 0, n);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {

                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            obj = new JSONObject(writer.toString());

                            Iterator<String> iterator = obj.keys();
                            ArrayList<String> hours = new ArrayList<String>();
                            GridView gr;
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                // Keys must be integers, and their parity picks the direction:
                                // with Hat 1, keys 1 and 3 are kept and 0 and 2 are skipped. Each
                                // kept key's array gives that trip's time at index Durak. A
                                // non-numeric key throws NumberFormatException, which neither
                                // catch below handles.
                                Integer kl = Integer.valueOf(key);
                                if (kl % 2 == Hat)
                                    hours.add((obj.getJSONArray(key).getString(Durak)));

                            }
                            // String order equals time order only for zero-padded HH:mm values,
                            // e.g. "06:15" before "23:40".
                            Collections.sort(hours);
                            Log.i("alındı", hours.toString());
                            gr = ctx.findViewById(R.id.gridView1);
                            // A new adapter on every tick makes GridAdapter recolor each cell
                            // against the current minute.
                            GridAdapter adapter = new GridAdapter(ctx, hours);
                            gr.setAdapter(adapter);
                            String pattern = "HH:mm";
                            SimpleDateFormat format = new SimpleDateFormat(pattern);
                            // Formatting and reparsing the current time keeps only hour and
                            // minute, on the same day as the parsed times. The differences below
                            // are therefore whole minutes within a day: now 08:10 and a first
                            // train at 06:00 give sure1 = 130.
                            Date now = format.parse(format.format(new Date()));
                            // Needs at least one time; an empty list throws
                            // IndexOutOfBoundsException, which is not caught here.
                            Date firstDate = format.parse(hours.get(0));
                            Date lastDate = format.parse(hours.get(hours.size() - 1));
                            long sure1 = (now.getTime() - firstDate.getTime()) / 60000;
                            long sure2 = (now.getTime() - lastDate.getTime()) / 60000;
                            // More than 2 minutes before the first train, or more than 2 minutes
                            // after the last, the labels show no service. Division truncates
                            // toward zero, so 150 seconds before the first train gives -2 and does
                            // not trigger this.
                            if (sure1 < -2 || sure2 > 2) {
                                TextView simdi = ctx.findViewById(R.id.simdi);
                                TextView gecti = ctx.findViewById(R.id.gecti);
                                TextView gelecek = ctx.findViewById(R.id.gelecek);
                                simdi.setText("--:--");
                                gecti.setText("--:--");
                                gelecek.setText("--:--");
                                simdi.setBackgroundColor(Color.TRANSPARENT);
                                return;
                            }
                            boolean green = false;
                            // Until an entry below falls in a window, the labels show placeholders, so a
                            // train that has left is not kept as the current one.
                            ((TextView) ctx.findViewById(R.id.gecti)).setText("--:--");
                            ((TextView) ctx.findViewById(R.id.simdi)).setText("--:--");
                            ((TextView) ctx.findViewById(R.id.gelecek)).setText("--:--");
                            ctx.findViewById(R.id.simdi).setBackgroundColor(Color.TRANSPARENT);
                            for (int i = 0; i < hours.size(); i++) {
                                Date saat = format.parse(hours.get(i));
                                // Neighbours wrap around the list: the first time's previous is
                                // the last time, and the last time's next is the first. With 5
                                // times, i = 0 gives onceki 4.
                                int onceki = i - 1 >= 0 ? i - 1 : hours.size() - 1;
                                Date gecti = format.parse(hours.get(onceki));
                                Date ileri;
                                if (hours.size() > i + 1)
                                    ileri = format.parse(hours.get(i + 1));
                                else
                                    ileri = format.parse(hours.get(0));
                                long sure = (now.getTime() - saat.getTime()) / 60000;
                                TextView simdi = ctx.findViewById(R.id.simdi);
                                TextView gectiText = ctx.findViewById(R.id.gecti);
                                TextView gelecekText = ctx.findViewById(R.id.gelecek);
                                // Green runs from 2 minutes ahead to 1 minute past: now 08:10 and
                                // a train at 08:12 give sure = -2. Once a green entry is found,
                                // the orange branch below is blocked for the rest of the loop.
                                if (sure > -3 && sure <= 1) {
                                    green = true;
                                    simdi.setBackgroundColor(Color.argb(255, 104, 159, 56));  //yeşil
                                    gectiText.setText(format.format(gecti));
                                    simdi.setText(format.format(saat));
                                    gelecekText.setText(format.format(ileri));
                                } else if (sure >= -15 && sure <= -3 && !green) {
                                    simdi.setBackgroundColor(Color.argb(255, 245, 124, 0));  //turuncu
                                    gectiText.setText(format.format(gecti));
                                    simdi.setText(format.format(saat));
                                    gelecekText.setText(format.format(ileri));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }


                    }

                    public void onFinish() {
                        // Restarting the same timer makes the refresh endless, and only cancel
                        // stops it.
                        this.start();
                    }
                };
                Sayac.start();
            }
        });
    }
}
