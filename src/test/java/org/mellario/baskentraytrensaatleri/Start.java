/*
 * Starts the app as a launch would, without a device. The launcher activity is looked up from the
 * launch intent and built through its lifecycle. Once its timetable is boarded, its direction,
 * station, current labels and times are printed. The cast to MainActivity fails if another class
 * is the launcher.
 */
package org.mellario.baskentraytrensaatleri;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: with no device here, Robolectric hosts the manifest's launcher activity, and this
 * prints what its main screen shows. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent names the launcher component, whose class is loaded and checked to be
        // an Activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity main = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        // As in the tests, the RunThread is waited for and the main looper idled, so the grid is
        // filled before it is read.
        main.t.join();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = main.findViewById(R.id.gridView1);
        StringBuilder times = new StringBuilder();
        // Each time comes from a freshly built cell and is appended after a space.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            times.append(' ').append(((TextView) grid.getAdapter().getView(i, null, grid)).getText());
        }
        System.out.println(text(main, R.id.hat_yazısı) + "\nDurak: " + text(main, R.id.durak_yazısı)
                + "\nGeçti: " + text(main, R.id.gecti) + "  Şimdi: " + text(main, R.id.simdi)
                + "  Gelecek: " + text(main, R.id.gelecek) + "\nSaatler:" + times);
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
