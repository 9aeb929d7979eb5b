/*
 * Opens when a forecast row is tapped and shows a web page for choosing a widget's location, spot
 * and name. The page URL carries the stored coordinates, or else the device's last known position,
 * or else built-in defaults, plus the spot, the name and the tapped day. The page calls back
 * through the "Android" JavaScript bridge. That saves the choice in "pelrono_prefs" under keys
 * suffixed with the widget id and broadcasts a widget update, so NewAppWidget redraws and the list
 * fetches fresh rows.
 */
package com.pelrono.pelrono;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.List;

public class WidgetConfigActivity extends AppCompatActivity {

    /**
     * The widget id as text, used as the suffix of every preference key this activity reads or
     * writes. It is "-1" when the extras lack "widgetId2".
     */
    String mStrWidgetId;
    WebView mWebView;
    /**
     * Returns null unless fine or coarse location permission is granted; it asks for no permission
     * itself.
     */
    private Location getLastKnownLocation() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        LocationManager locationmanager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Only enabled providers are asked, and any that have no cached fix are skipped.
        List<String> providers = locationmanager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = locationmanager.getLastKnownLocation(provider);
            if (l == null)
                continue;
            // A smaller accuracy value is a tighter radius, so the most precise cached fix wins.
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }

        return bestLocation;
    }

    /**
     * Its public annotated methods are callable from the page's JavaScript as Android.setName and
     * Android.setLatLon.
     */
    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Sends ACTION_APPWIDGET_UPDATE straight to NewAppWidget with every current widget id, so
         * all widgets redraw, not only the one being configured.
         */
        private void updateWidget()
        {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
            ComponentName widgetComponent = new ComponentName(getApplication(), NewAppWidget.class);
            int[] widgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);

            Intent updateIntent = new Intent(mContext, NewAppWidget.class);
            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
            sendBroadcast(updateIntent);
        }

        @JavascriptInterface
        public void setName(String inputStr) {
            SharedPreferences pref = mContext.getSharedPreferences("pelrono_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = pref.edit();

            // The page's string is stored as given, so passing "__HIDE_NAME__" hides the name
            // header.
            prefEditor.putString("name_v2_" + mStrWidgetId, inputStr);
            prefEditor.apply();

            updateWidget();
        }

        @JavascriptInterface
        public void setLatLon(String inputStr) {
            // Accepts "lat,lon" or "lat,lon,spotId", e.g. "45.3,5.86,12"; any other number of
            // fields is ignored without saving.
            String[] inputStrParts = inputStr.split(",");

            if (inputStrParts.length != 2 && inputStrParts.length != 3) {
                return;
            }

            SharedPreferences pref = mContext.getSharedPreferences("pelrono_prefs", Context.MODE_PRIVATE);

            SharedPreferences.Editor prefEditor = pref.edit();

            prefEditor.putFloat("lat_v2_" + mStrWidgetId, Float.parseFloat(inputStrParts[0]));
            prefEditor.putFloat("lon_v2_" + mStrWidgetId, Float.parseFloat(inputStrParts[1]));
            // With two fields the previous spot id is kept, so only a three-field call changes it.
            if (inputStrParts.length == 3) {
                prefEditor.putInt("spotId_v2_" + mStrWidgetId, Integer.parseInt(inputStrParts[2]));
            }
            prefEditor.apply();

            // Runs only after apply(), so the widget reads the new values when it redraws.
            updateWidget();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_config);

        // Sent to the page as "day"; it stays -1 without extras, and reads 0 if extras exist but
        // lack "dayNum".
        int dayNum = -1;

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            dayNum = extras.getInt("dayNum");
            // Set by the row's fill-in intent in MyWidgetService; the template's own "widgetId"
            // extra is not read here.
            mStrWidgetId = Integer.toString(extras.getInt("widgetId2", -1));
        }

        // Creating the instance of WebView
        mWebView = findViewById(R.id.configWebView);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);

        // Must be added before loadUrl so the bridge exists when the page's scripts run.
        mWebView.addJavascriptInterface(new WebAppInterface(this), "Android");

        // Getting Location
        Location location = getLastKnownLocation();

        // Define Lat and Lon
        double paraLat = 45.3122082;
        double paraLon = 5.8630923;

        // The device fix only replaces the defaults; values already saved for this widget override
        // both.
        if (location != null) {
            paraLat = location.getLatitude();
            paraLon = location.getLongitude();
        }

        SharedPreferences pref = getSharedPreferences("pelrono_prefs", Context.MODE_PRIVATE);
        // Doubles are narrowed to float because preferences store coordinates as floats, matching
        // what the widget service reads.
        paraLat = pref.getFloat("lat_v2_" + mStrWidgetId, (float)paraLat);
        paraLon = pref.getFloat("lon_v2_" + mStrWidgetId, (float)paraLon);
        int paraSpotId = -1;
        paraSpotId = pref.getInt("spotId_v2_" + mStrWidgetId, paraSpotId);
        String paraSpotName = "__HIDE_NAME__";
        // The name is URI-encoded for the query; the hide marker is sent when no name is stored.
        paraSpotName = pref.getString("name_v2_" + mStrWidgetId, paraSpotName);

        // The app's version name goes to the page as "ver", or "-1" if the package lookup fails,
        // as in the widget's API request.
        String strVersionName = "-1";
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            strVersionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }

        // Display Lat & Lon in URL
        mWebView.loadUrl("https://pelrono.com/mobileAndroid.html?mode=app&lat=" + Float.toString((float) paraLat) + "&lon=" + Float.toString((float) paraLon)+
                "&ver=" + strVersionName + "&day=" + String.valueOf(dayNum) + "&spot=" + Integer.toString(paraSpotId) + "&name=" + Uri.encode(paraSpotName));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
}
