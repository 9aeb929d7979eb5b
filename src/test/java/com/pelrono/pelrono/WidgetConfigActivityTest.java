/*
 * Checks the configuration screen: which page URL it loads, either from a tapped row's intent or
 * from a location reading, and what the page's Android interface calls store and redraw. The
 * screen is opened with an intent that carries a day number and the widget id under the key
 * "widgetId2". Work posted by the interface calls is finished by idling the main looper before any
 * assertion.
 */
package com.pelrono.pelrono;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import stubs.ForecastServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigActivityTest {
    /**
     * Every loaded URL starts with this prefix, followed by the lat, lon, ver, day, spot and name
     * parameters in that order.
     */
    private static final String PAGE = "https://pelrono.com/mobileAndroid.html?mode=app&";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("pelrono_prefs", Context.MODE_PRIVATE);

    private static WebView open(int widgetId) {
        return HomeScreen.open(new Intent().putExtra("dayNum", 0).putExtra("widgetId2", widgetId));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTappedRowOpensThePageForItsWidgetAndDay() throws Exception {
        int id = HomeScreen.place(1)[0];
        prefs.edit().putFloat("lat_v2_" + id, 44.5f).putFloat("lon_v2_" + id, 6.25f).putInt("spotId_v2_" + id, 12)
                .putString("name_v2_" + id, "Col").apply();
        // Row position 3 puts day 3 into the intent; the URL receives it as day=3, along with the
        // widget's stored place, spot and name.
        Intent tap = HomeScreen.tap(id, 3);

        assertEquals(WidgetConfigActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(PAGE + "lat=44.5&lon=6.25&ver=1.1.5&day=3&spot=12&name=Col", shadowOf(HomeScreen.open(tap)).getLastLoadedUrl());
    }

    @Test
    public void withNothingStoredThePageGetsTheBestPermittedFixElseTheDefault() {
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        // Both providers are enabled with a last known location: the GPS reading has 50 m accuracy
        // and the network reading 10 m.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            boolean gps = provider.equals(LocationManager.GPS_PROVIDER);
            fix.setLatitude(gps ? 1.5 : 43.25);
            fix.setLongitude(gps ? 2.5 : 5.75);
            fix.setAccuracy(gps ? 50 : 10);
            locations.setProviderEnabled(provider, true);
            locations.setLastKnownLocation(provider, fix);
        }
        // Widget 7 has nothing stored and no location permission has been granted, so the default
        // place is loaded with spot -1 and the name hidden.
        assertEquals(PAGE + "lat=45.31221&lon=5.8630924&ver=1.1.5&day=0&spot=-1&name=__HIDE_NAME__",
                shadowOf(open(7)).getLastLoadedUrl());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With coarse location granted, the network reading, which has the smaller accuracy
        // radius, is the one used.
        assertEquals(PAGE + "lat=43.25&lon=5.75&ver=1.1.5&day=0&spot=-1&name=__HIDE_NAME__",
                shadowOf(open(7)).getLastLoadedUrl());
    }

    @Test
    public void thePageNamesTheSpotOnTheWidget() {
        int id = HomeScreen.place(1)[0];
        HomeScreen.page(open(id)).setName("Col du Coq");
        idle();

        // The name is stored under the widget's own key and is also redrawn on the widget.
        assertEquals("Col du Coq", prefs.getString("name_v2_" + id, null));
        assertEquals("Col du Coq", HomeScreen.spotName(id));
    }

    @Test
    public void thePageSetsThePlaceAndTheRowsReload() throws Exception {
        ForecastServer.start();
        try {
            int id = HomeScreen.place(1)[0];
            WidgetConfigActivity.WebAppInterface page = HomeScreen.page(open(id));
            // Three fields set latitude, longitude and spot id, and the first row then shows the
            // stub's flyability for spot 4.
            page.setLatLon("10.5,20.25,4");
            idle();
            String[] values = ForecastServer.values(LocalDate.now().toString(), 10.5f, 20.25f, 4).split(",");
            assertEquals(Math.round(Float.parseFloat(values[2]) * 100) + "%",
                    HomeScreen.text(HomeScreen.row(id, 0), R.id.appwidget_valFlyability1));

            page.setLatLon("11,21");
            idle();
            // Two fields replace only the place, so the spot id stays 4.
            assertEquals(11f, prefs.getFloat("lat_v2_" + id, 0), 0);
            assertEquals(21f, prefs.getFloat("lon_v2_" + id, 0), 0);
            assertEquals(4, prefs.getInt("spotId_v2_" + id, 0));

            page.setLatLon("12");
            page.setLatLon("12,22,5,6");
            idle();
            // One field or four are ignored, so the place and spot keep their earlier values.
            assertEquals(11f, prefs.getFloat("lat_v2_" + id, 0), 0);
            assertEquals(4, prefs.getInt("spotId_v2_" + id, 0));
        } finally {
            ForecastServer.stop();
        }
    }
}
