/*
 * Drives the train-times screen: a drawer of stations, a direction label and a board that a
 * RunThread keeps refreshing. Station choice (list_id, a drawer position), direction (Hat, 0 or 1)
 * and the derived timetable column (Durak) are static fields saved in the "mellario" preferences.
 * onCreate restores them, and every change of station or direction rewrites them. Each such change
 * cancels the running thread's timer and starts a new RunThread with the new Durak and Hat. The
 * location path runs onLocationPressed, then findClosestStation, then
 * getLocationsToJsonAndDistances, which picks the nearest entry of the locations resource and
 * passes its drawer item to onNavigationItemSelected as if it were tapped.
 */
package org.mellario.baskentraytrensaatleri;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * onRequestPermissionsResult matches on this same value.
     */
    private final static int MY_PERMISSIONS_REQUEST_LOCATION = 0;
    /**
     * Passed to requestLocationUpdates as the minimum distance in meters between updates.
     */
    private final static long MIN_DISTANCE_FOR_UPDATE = 10;
    /**
     * Minimum time between GPS updates in milliseconds, here one second.
     */
    private final static long MIN_TIME_FOR_UPDATE = 1000 * 1;

    LocationListener mLocListener;
    LocationManager mLocManager;
    /**
     * Set once the GPS listener has been registered, by onLocationPressed or
     * onRequestPermissionsResult, so neither registers it a second time.
     */
    public boolean locationDefined = false;
    /**
     * Holds one straight-line distance in meters per entry of the locations resource, in key
     * iteration order. Its index is taken as the drawer menu position, so the entries must follow
     * the drawer's order. Values stay in place between searches.
     */
    float[] distances = new float[24];
    JSONObject obj;

    /**
     * Timetable column read by RunThread; onCreate replaces this start value with the saved one,
     * defaulting to 5.
     */
    static int Durak = 1;
    /**
     * Direction: 0 for Sincan to Kayaş, 1 for the reverse; RunThread uses it to pick even or odd
     * timetable keys.
     */
    static int Hat = 0;

    /**
     * Drawer position of the chosen station, kept the same when only the direction changes.
     */
    static int list_id = 5;

    Activity ctx;
    GridView gl;
    /**
     * The board's current refresher; replaced, never reused, on every station or direction change.
     */
    RunThread t;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        // Restores the last choices. The defaults are drawer item 5, column 5 and direction 0,
        // which agree with each other because Durak equals list_id when Hat is 0.
        SharedPreferences sP = getSharedPreferences("mellario", Activity.MODE_PRIVATE);
        Durak = sP.getInt("Durak", 5);
        Hat = sP.getInt("Hat", 0);
        list_id = sP.getInt("list_id", 5);
        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        // The drawer title at list_id names the station shown above the board, so list_id must be
        // a valid menu position.
        MenuItem item = menu.getItem(list_id);
        TextView tV = findViewById(R.id.hat_yazısı);
        if (Hat == 0)
            tV.setText("Sincan -> Kayaş Yönü");
        else
            tV.setText("Kayaş -> Sincan Yönü");
        TextView durakText = findViewById(R.id.durak_yazısı);
        durakText.setText(item.getTitle().toString());
        navigationView.setNavigationItemSelectedListener(this);
        ctx = this;
        // The board starts refreshing right away, while location is only used when the user asks
        // for it.
        t = new RunThread(ctx, Durak, Hat);
        t.start();
        // The listener is only created here; registration with the location manager waits for
        // onLocationPressed or a granted permission.
        mLocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mLocListener = new AppLocationService();
        ((AppLocationService) mLocListener).setContext(MainActivity.this);

    }

    @Override
    protected void onDestroy() {
        // The board's timer and the GPS listener hold this activity, so both end with it.
        t.Sayac.cancel();
        mLocManager.removeUpdates(mLocListener);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and only leaves the activity when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    public void onLocationPressed(View view) {
        // The GPS listener is registered at most once, until onDestroy removes it. Later presses
        // only re-run the search.
        if (!locationDefined) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                return;
            }
            mLocManager
                    .requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            MIN_TIME_FOR_UPDATE,
                            MIN_DISTANCE_FOR_UPDATE, mLocListener);
            locationDefined = true;
        }
        findClosestStation();
    }

    public void findClosestStation() {
        // Permission may have been revoked since onLocationPressed. Without it the request is made
        // again and this search is dropped, to be retried by a later press.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
            return;
        }
        // Uses the last GPS fix the system holds, not a fresh one, so right after registration
        // this can still be null and the user sees the no-location message.
        Location loc = mLocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (loc != null) {
            Toast.makeText(this, String.format("En yakın durak bulundu!", loc.getLongitude(), loc.getLatitude()), Toast.LENGTH_LONG).show();
            getLocationsToJsonAndDistances(loc);
        } else {
            Toast.makeText(this, "Konum bilgisi alınamıyor...", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the locations resource whole as UTF-8 text, then measures the distance from
     * currentPosition to each entry's Latitude and Longitude. The index of the smallest distance
     * picks the drawer item, which is applied through onNavigationItemSelected and shown as
     * checked.
     */
    public void getLocationsToJsonAndDistances(Location currentPosition) {
        InputStream inputStream = getResources().openRawResource(R.raw.locations);

        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"));
            int n;
            // Copies the stream in 1024-character chunks until read returns -1 at end of stream.
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }

            obj = new JSONObject(writer.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {

            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Iterator<String> iterator = obj.keys();
        int count = 0;
        while (iterator.hasNext()) {
            try {
                JSONObject jo_inside = obj.getJSONObject(iterator.next());
                Location dest = new Location("");
                dest.setLatitude(jo_inside.getDouble("Latitude"));
                dest.setLongitude(jo_inside.getDouble("Longitude"));
                float distance = currentPosition.distanceTo(dest);
                // More than 24 entries would run past the array and throw
                // ArrayIndexOutOfBoundsException.
                distances[count] = distance;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // count advances even when an entry lacks coordinates. That entry's slot keeps
            // whatever it held before, and later entries keep their positions.
            count++;

        }
        int minIndex = getMin(distances);
        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        MenuItem item = menu.getItem(minIndex);
        // Reuses the tap handler, so the nearest station is saved, labelled and sent to a new
        // RunThread exactly as a manual pick would be; setChecked then marks it in the drawer.
        onNavigationItemSelected(item);
        item.setChecked(true);
        System.out.println(distances);
    }

    /**
     * Returns the index of the smallest value, and ties keep the earliest one: {3.0, 1.5, 1.5}
     * gives 1. An empty array throws on values[0].
     */
    public static int getMin(float[] values) {
        int minIndex = 0;
        float tempMin = values[0];
        for (int i = 1; i < values.length; i++) {
            if (values[i] < tempMin) {
                tempMin = values[i];
                minIndex = i;
            }
        }
        return minIndex;
    }

    /**
     * The lint warning is suppressed because requestLocationUpdates is called here without its own
     * permission check. It only runs in the branch where the grant has just been confirmed.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "Konum izni verildi, en yakın durak bulunabilir...", Toast.LENGTH_LONG).show();

                    // Registers the listener that the grant now allows but does not search. The
                    // next onLocationPressed finds locationDefined set and goes straight to
                    // findClosestStation.
                    if (!locationDefined) {
                        mLocManager
                                .requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                        MIN_TIME_FOR_UPDATE,
                                        MIN_DISTANCE_FOR_UPDATE, mLocListener);

                    }
                    if (!locationDefined)
                        locationDefined = true;


                } else {

                    Toast.makeText(getApplicationContext(), "Konum izni verilmediği için en yakın durak gösterilemiyor...", Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    private boolean checkLocationPermission() {
        String permission = "android.permission.ACCESS_FINE_LOCATION";
        int res = this.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }


    /**
     * Any menu item other than action_sincan_kayas selects direction 1. Durak is recomputed from
     * list_id and mirrored for the return direction: list_id 5 gives 5 in direction 0 and 23 - 5 =
     * 18 in direction 1.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        TextView text = findViewById(R.id.hat_yazısı);
        SharedPreferences settings = getSharedPreferences("mellario", Activity.MODE_PRIVATE);
        if (item.getItemId() == R.id.action_sincan_kayas) {
            text.setText("Sincan -> Kayaş Yönü");
            Hat = 0;
            Durak = list_id;
            SharedPreferences.Editor editor;
            editor = settings.edit();
            editor.putInt("Hat", 0);
            editor.putInt("Durak", list_id);
            // commit writes synchronously, so the choice is stored before the board restarts.
            editor.commit();
        } else {
            text.setText("Kayaş -> Sincan Yönü");
            Hat = 1;
            Durak = (23 - list_id);
            SharedPreferences.Editor editor;
            editor = settings.edit();
            editor.putInt("Hat", 1);
            editor.putInt("Durak", (23 - list_id));
            editor.commit();
        }
        // The old timer must be cancelled, because the CountDownTimer restarts itself in onFinish
        // and would keep redrawing the grid with the old column. Interrupting the thread does not
        // stop a timer running on the UI thread.
        t.Sayac.cancel();
        t.interrupt();

        t = new RunThread(ctx, Durak, Hat);
        t.start();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Toggles the direction from the label's current text: the exact Kayaş -> Sincan text switches
     * to direction 0, and any other text switches to 1. The station stays the same; only Durak is
     * mirrored, as in onOptionsItemSelected.
     */
    public void hatClick(View v) {

        TextView text = (TextView) v;
        SharedPreferences settings = getSharedPreferences("mellario", Activity.MODE_PRIVATE);
        if (text.getText().toString().equals("Kayaş -> Sincan Yönü")) {
            text.setText("Sincan -> Kayaş Yönü");
            Hat = 0;
            Durak = list_id;
            SharedPreferences.Editor editor;
            editor = settings.edit();
            editor.putInt("Hat", 0);
            editor.putInt("Durak", list_id);
            editor.commit();
        } else {
            text.setText("Kayaş -> Sincan Yönü");
            Hat = 1;
            Durak = (23 - list_id);
            SharedPreferences.Editor editor;
            editor = settings.edit();
            editor.putInt("Hat", 1);
            editor.putInt("Durak", (23 - list_id));
            editor.commit();
        }
        t.Sayac.cancel();
        t.interrupt();

        t = new RunThread(ctx, Durak, Hat);
        t.start();
    }

    /**
     * Finds the tapped item's drawer position by scanning the menu and saves it as list_id. Durak
     * is derived as that position in direction 0 or size - 1 - position in direction 1. With 24
     * items and position 5 that gives 18, matching 23 - list_id elsewhere.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        SharedPreferences settings = getSharedPreferences("mellario", Activity.MODE_PRIVATE);
        List<MenuItem> menuItems = new ArrayList<MenuItem>();
        SharedPreferences.Editor editor;
        editor = settings.edit();
        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            menuItems.add(menu.getItem(i));
        }
        int pos = menuItems.indexOf(item);
        list_id = pos;
        editor.putInt("list_id", list_id);
        TextView durakText = findViewById(R.id.durak_yazısı);
        durakText.setText(item.getTitle().toString());
        if (Hat == 0)
            Durak = pos;
        else
            Durak = menu.size() - 1 - pos;
        editor.putInt("Durak", Durak);
        editor.commit();

        // Uses the same restart sequence as a direction change, so the board switches to the new
        // column.
        t.Sayac.cancel();
        t.interrupt();

        t = new RunThread(ctx, Durak, Hat);
        t.start();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);


        // Returning true displays the item as the selected one in the drawer.
        return true;
    }

    /**
     * Returns a new array of the same objects ordered by their comment_id strings. The comparison
     * is textual, so "10" sorts before "9". A JSONException from getJSONObject propagates to the
     * caller, while a missing comment_id is only logged.
     */
    public static JSONArray sortJsonArray(JSONArray array) throws JSONException {
        List<JSONObject> jsons = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            jsons.add(array.getJSONObject(i));
        }
        Collections.sort(jsons, new Comparator<JSONObject>() {

            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                String id1 = null;
                String id2 = null;
                try {
                    id1 = lhs.getString("comment_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    id2 = rhs.getString("comment_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return id1.compareTo(id2);
            }
        });
        return new JSONArray(jsons);
    }
}
