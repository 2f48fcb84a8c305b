package org.mellario.baskentraytrensaatleri;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;

/**
 * The GPS listener that MainActivity registers so that the LocationManager keeps a last known fix.
 * The nearest-station search itself runs when the button is pressed, not on each update.
 */
public class AppLocationService implements LocationListener {

    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void onLocationChanged(Location location) {
    }
}
