/*
 * Robolectric tests drive MainActivity through its lifecycle and check its screen, its saved
 * preferences and its location handling. Every test but the sort one builds the activity with
 * start(), which also calls board() so the grid is filled before it is read. Any step that starts
 * a new RunThread needs board() again before the grid is checked. Time is faked by now(), which
 * shifts the default time zone rather than the clock, and tick() advances the main looper so the
 * board's 30 s timer redraws. Stations and directions are read back through the text views and the
 * "Hat", "Durak" and "list_id" preferences.
 */
package org.mellario.baskentraytrensaatleri;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String SINCAN_KAYAS = "Sincan -> Kayaş Yönü";
    private static final String KAYAS_SINCAN = "Kayaş -> Sincan Yönü";
    /**
     * Background colours the board uses, as traced below: green for a train a minute off, orange
     * for one 12 minutes off, blue for ones further ahead.
     */
    private static final int GREEN = Color.argb(255, 104, 159, 56);
    private static final int ORANGE = Color.argb(255, 245, 124, 0);
    private static final int BLUE = Color.argb(255, 2, 136, 209);

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Test
    public void startShowsDefaultsThenTheSavedStationAndDirection() throws Exception {
        start();
        assertEquals(SINCAN_KAYAS, text(R.id.hat_yazısı));
        assertEquals("Etimesgut", text(R.id.durak_yazısı));
        assertEquals(hourly(12), grid());

        // Durak is the timetable column and list_id the drawer position: column 10 in the Kayaş ->
        // Sincan direction with position 13 gives Ankara at :25.
        prefs().edit().putInt("Hat", 1).putInt("Durak", 10).putInt("list_id", 13).commit();
        start();
        assertEquals(KAYAS_SINCAN, text(R.id.hat_yazısı));
        assertEquals("Ankara", text(R.id.durak_yazısı));
        assertEquals(hourly(25), grid());
    }

    @Test
    public void boardLabelsShowThePreviousCurrentAndNextTrainAndNoneOutsideService() throws Exception {
        // At 08:11:01 the 08:12 train is a minute off, so it is current and green, with 07:12 and
        // 09:12 on either side.
        now(8, 11);
        start();
        assertLabels("07:12", "08:12", "09:12");
        assertEquals(GREEN, colour(main.findViewById(R.id.simdi)));

        // At 08:00 the same train is 12 minutes away, still current but orange.
        now(8, 0);
        tick();
        assertLabels("07:12", "08:12", "09:12");
        assertEquals(ORANGE, colour(main.findViewById(R.id.simdi)));

        // A train that has left is not kept as the current one when the next is far off.
        now(8, 30);
        tick();
        assertLabels("--:--", "--:--", "--:--");
        assertEquals(Color.TRANSPARENT, colour(main.findViewById(R.id.simdi)));

        // At 06:10 the day's first train is current, and the previous slot wraps round to the
        // day's last, 22:12.
        now(6, 10);
        tick();
        assertLabels("22:12", "06:12", "07:12");

        // Before the first train and after the last, all three labels read --:--.
        now(5, 0);
        tick();
        assertLabels("--:--", "--:--", "--:--");
        assertEquals(Color.TRANSPARENT, colour(main.findViewById(R.id.simdi)));
        now(22, 15);
        tick();
        assertLabels("--:--", "--:--", "--:--");
    }

    @Test
    public void gridColoursFollowTheMinutesFromNow() throws Exception {
        now(8, 11);
        start();
        List<View> cells = cells();
        // Past trains are red, fading with the minutes since they left: at 08:11:01 the 06:12 cell
        // is 119 minutes back, so red is 255 * (1 - 119/2500) ≈ 243, and the 07:12 cell is 59
        // minutes back, giving ≈ 249.
        assertEquals(Color.argb(255, Math.round((1.0f - 119 / 2500.0f) * 255.0f), 78, 78), colour(cells.get(0)));
        assertEquals(Color.argb(255, Math.round((1.0f - 59 / 2500.0f) * 255.0f), 78, 78), colour(cells.get(1)));
        // Cell 2 is 08:12, the current train; cells 3 to 16, 09:12 to 22:12, are blue.
        assertEquals(GREEN, colour(cells.get(2)));
        assertEquals(BLUE, colour(cells.get(3)));
        assertEquals(BLUE, colour(cells.get(16)));

        now(8, 0);
        tick();
        assertEquals(ORANGE, colour(cells().get(2)));

        // Once a cell is green, a later one 3 to 15 minutes ahead is blue, not orange.
        now(8, 11);
        GridView grid = main.findViewById(R.id.gridView1);
        // The two views are fetched in order, 0 then 1, because the rule depends on the green cell
        // being seen first.
        GridAdapter adapter = new GridAdapter(main, new ArrayList<>(Arrays.asList("08:12", "08:20")));
        assertEquals(GREEN, colour(adapter.getView(0, null, grid)));
        assertEquals(BLUE, colour(adapter.getView(1, null, grid)));
        // A recycled cell shows its new position's time and colour.
        assertEquals(BLUE, colour(adapter.getView(1, adapter.getView(0, null, grid), grid)));
    }

    private void assertLabels(String gecti, String simdi, String gelecek) {
        assertEquals(Arrays.asList(gecti, simdi, gelecek),
                Arrays.asList(text(R.id.gecti), text(R.id.simdi), text(R.id.gelecek)));
    }

    /** Sets the default time zone so that the wall clock reads hh:mm and a second now. */
    private static void now(int hour, int minute) {
        long day = 24 * 3600 * 1000L;
        // want is the wanted time of day in ms, one second past the minute, so the clock reads
        // hh:mm from the start.
        long want = (hour * 60 + minute) * 60000L + 1000;
        // The offset is how far local time must lead UTC's time of day, folded into -12 h to +12 h
        // so it fits a zone offset. With UTC at 10:00 and want 08:11:01, the offset is -1 h 48 min
        // 59 s.
        long offset = Math.floorMod(want - System.currentTimeMillis() + day / 2, day) - day / 2;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "now"));
    }

    /** Runs the board's timer on to its next tick, 30 s later. */
    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    private static int colour(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void choosingAStationShowsSavesAndBoardsItThenClosesTheDrawer() throws Exception {
        start();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // The drawer opens without animation. Choosing a station must start a new RunThread, so
        // the old one is kept to compare.
        RunThread before = main.t;
        choose(13);
        assertNotSame(before, main.t);
        assertStation("Ankara", 13, 13, 32);
        // The close animation has to finish before the drawer's state is read.
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // The tap switches direction and starts a new RunThread, which board() waits for before
        // the next choice.
        main.findViewById(R.id.hat_yazısı).performClick();
        board();
        // In the Kayaş -> Sincan direction the saved column counts back from 23: drawer position
        // 0, Sincan, is column 23.
        choose(0);
        assertStation("Sincan", 0, 23, 57);
    }

    /** The station's name is shown, its drawer position and column saved, and its times boarded. */
    private void assertStation(String name, int listId, int durak, int minute) throws Exception {
        assertEquals(name, text(R.id.durak_yazısı));
        assertEquals(listId, prefs().getInt("list_id", -1));
        assertEquals(durak, prefs().getInt("Durak", -1));
        board();
        assertEquals(hourly(minute), grid());
    }

    private void choose(int position) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        ((MenuBuilder) nav.getMenu()).performItemAction(nav.getMenu().getItem(position), 0);
    }

    @Test
    public void eachOptionsItemSetsItsDirection() throws Exception {
        start();
        // Each item sets its direction outright: Kayaş -> Sincan moves Etimesgut from column 5 to
        // 18, and Sincan -> Kayaş moves it back to 5.
        shadowOf(main).clickMenuItem(R.id.action_kayas_sincan);
        assertDirection(KAYAS_SINCAN, 1, 18, 45);
        shadowOf(main).clickMenuItem(R.id.action_sincan_kayas);
        assertDirection(SINCAN_KAYAS, 0, 5, 12);
    }

    @Test
    public void tappingTheDirectionLabelTogglesItAndARestartKeepsIt() throws Exception {
        start();
        main.findViewById(R.id.hat_yazısı).performClick();
        assertDirection(KAYAS_SINCAN, 1, 18, 45);
        main.findViewById(R.id.hat_yazısı).performClick();
        assertDirection(SINCAN_KAYAS, 0, 5, 12);
        // The third tap leaves Kayaş -> Sincan saved, so the rebuilt activity starts in it.
        main.findViewById(R.id.hat_yazısı).performClick();
        start();
        assertEquals(KAYAS_SINCAN, text(R.id.hat_yazısı));
        assertEquals(hourly(45), grid());
    }

    private void assertDirection(String label, int hat, int durak, int minute) throws Exception {
        assertEquals(label, text(R.id.hat_yazısı));
        assertEquals(hat, prefs().getInt("Hat", -1));
        assertEquals(durak, prefs().getInt("Durak", -1));
        board();
        assertEquals(hourly(minute), grid());
    }

    @Test
    public void locationPermissionIsAskedForAndARefusalOrGrantIsToldAndAGrantRegistersTheListener() throws Exception {
        start();
        // Without the permission, the button asks for ACCESS_FINE_LOCATION instead of searching.
        pressNearestStation();
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // The result is delivered by hand with the activity's own request code, as no dialog
        // answers here.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Konum izni verilmediği için en yakın durak gösterilemiyor...", ShadowToast.getTextOfLatestToast());
        assertTrue(locationManager().getLocationUpdateListeners().isEmpty());

        // The grant is set on the app first, so a permission check made while handling the result
        // also passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Konum izni verildi, en yakın durak bulunabilir...", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(main.mLocListener), locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER));

        // Leaving the screen ends its GPS updates and its board's timer.
        GridView grid = main.findViewById(R.id.gridView1);
        Object adapter = grid.getAdapter();
        // Ending the activity must remove the GPS listener. The grid still holding the same
        // adapter after a further 30 s shows that no timer tick ran.
        controller.pause().stop().destroy();
        assertTrue(locationManager().getLocationUpdateListeners().isEmpty());
        tick();
        assertSame(adapter, grid.getAdapter());
    }

    @Test
    public void theNearestStationToTheFixIsChosenInBothDirections() throws Exception {
        // With the permission granted up front, the press searches at once. Having no last known
        // fix, it only warns, keeping the default station and leaving list_id unsaved.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        start();
        pressNearestStation();
        assertEquals("Konum bilgisi alınamıyor...", ShadowToast.getTextOfLatestToast());
        assertEquals("Etimesgut", text(R.id.durak_yazısı));
        assertEquals(-1, prefs().getInt("list_id", -1));

        // A fix here picks Ankara: drawer position 13, column 13 in the Sincan -> Kayaş direction.
        fix(39.9365, 32.8435);
        pressNearestStation();
        assertStation("Ankara", 13, 13, 32);

        main.findViewById(R.id.hat_yazısı).performClick();
        board();
        // After the toggle, the nearest station is saved with the reversed column: Lale, position
        // 1, column 22.
        fix(39.9620, 32.6035);
        pressNearestStation();
        assertStation("Lale", 1, 22, 55);
    }

    private void pressNearestStation() {
        ArrayList<View> buttons = new ArrayList<>();
        // The button is found by its text, taking the first view that matches.
        main.getWindow().getDecorView().findViewsWithText(buttons, "En Yakın Durak", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
    }

    private static org.robolectric.shadows.ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    private static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The search reads the last known GPS fix when pressed, so setting it is enough and no
        // update is delivered.
        locationManager().setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @Test
    public void backClosesAnOpenDrawerElseLeaves() throws Exception {
        start();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // The first back only closes the open drawer; the second finishes the activity.
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** Runs the drawer's slide to its end, as the frames of a screen would. */
    private static void settle(DrawerLayout drawer) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With no frames drawn, computeScroll is called by hand to step the drawer's slide, then
        // the looper runs what that posts.
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sortJsonArrayOrdersByCommentIdComparedAsStrings() throws Exception {
        // Ids "9", "10" and "2" compared as strings sort to "10", "2", "9", not in number order.
        JSONArray array = new JSONArray();
        for (String id : new String[]{"9", "10", "2"}) {
            array.put(new JSONObject().put("comment_id", id));
        }
        JSONArray sorted = MainActivity.sortJsonArray(array);
        assertEquals(Arrays.asList("10", "2", "9"), Arrays.asList(sorted.getJSONObject(0).getString("comment_id"),
                sorted.getJSONObject(1).getString("comment_id"), sorted.getJSONObject(2).getString("comment_id")));
    }

    private void start() throws InterruptedException {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        board();
    }

    /** Waits for RunThread to post its timer, then runs the main looper up to the first tick. */
    private void board() throws InterruptedException {
        main.t.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private List<String> grid() {
        List<String> times = new ArrayList<>();
        for (View cell : cells()) {
            times.add(((TextView) cell).getText().toString());
        }
        return times;
    }

    private List<View> cells() {
        GridView grid = main.findViewById(R.id.gridView1);
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // A null convertView builds each cell fresh, so its colour follows the faked time at
            // the moment of the call.
            cells.add(grid.getAdapter().getView(i, null, grid));
        }
        return cells;
    }

    /** A station's departures: one an hour, 06 to 22, at this minute past the hour. */
    private static List<String> hourly(int minute) {
        List<String> times = new ArrayList<>();
        // There are 17 departures, 06 to 22 inclusive, at grid positions 0 to 16.
        for (int hour = 6; hour <= 22; hour++) {
            times.add(String.format("%02d:%02d", hour, minute));
        }
        return times;
    }

    private static SharedPreferences prefs() {
        // The activity's preferences file is "mellario"; the helpers above read a missing key as
        // -1.
        return RuntimeEnvironment.getApplication().getSharedPreferences("mellario", Context.MODE_PRIVATE);
    }
}
