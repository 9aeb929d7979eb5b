/*
 * Checks the rows that the widget's list service builds for one widget against the local forecast
 * stub. Before each test the stub is started and a widget is placed at latitude 44.5, longitude
 * 6.25; after each test the stub is stopped. The tests cover the ten day rows, the per-day cache
 * file, answers that must not be cached, and how cached values are clamped, blended, eased and
 * rounded when offline.
 */
package com.pelrono.pelrono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ForecastServer;

@RunWith(RobolectricTestRunner.class)
public class MyWidgetServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("pelrono_prefs", Context.MODE_PRIVATE);
    private int id;

    @Before
    public void placeWidget() throws Exception {
        ForecastServer.start();
        id = HomeScreen.place(1)[0];
        prefs.edit().putFloat("lat_v2_" + id, 44.5f).putFloat("lon_v2_" + id, 6.25f).apply();
    }

    @After
    public void stopServer() {
        ForecastServer.stop();
    }

    private File cache(int day) {
        // The cache file name is the ISO date that many days from today, an underscore and the
        // widget id, with a .txt suffix, inside the app's files directory.
        return new File(app.getFilesDir(), LocalDate.now().plusDays(day) + "_" + id + ".txt");
    }

    private int layout(int position) {
        return ((RemoteViews) HomeScreen.list(id).getAdapter().getItem(position)).getLayoutId();
    }

    private static int alpha(View row) {
        return ((ImageView) row.findViewById(R.id.appwidget_fufu1)).getImageAlpha();
    }

    /** The expected background: #A00000, #A07000, #00A000 blended at 0, 0.5, 1, then lightened. */
    private static int shade(float fly) {
        // For example, fly 0.25 gives f 0.5 on the first segment, so red is 160 and green 56,
        // lightened to rgb(195, 130, 95). Fly 0.75 gives f 1.5, so red is 80 and green 136,
        // lightened to rgb(145, 180, 95).
        float f = Math.max(0, Math.min(1, fly)) * 2;
        int i = f > 1 ? 1 : 0;
        float red = i == 0 ? 160 : 160 - (f - 1) * 160, green = i == 0 ? f * 112 : 112 + (f - 1) * 48;
        return Color.rgb((int) (95 + 160 / 255.0 * red + .5), (int) (95 + 160 / 255.0 * green + .5), 95);
    }

    @Test
    public void tenRowsShowTheForecastForTheWidgetsPlaceAndSpot() {
        prefs.edit().putInt("spotId_v2_" + id, 12).apply();
        assertEquals(10, HomeScreen.list(id).getAdapter().getCount());
        for (int day = 0; day < 10; day++) {
            LocalDate date = LocalDate.now().plusDays(day);
            String[] values = ForecastServer.values(date.toString(), 44.5f, 6.25f, 12).split(",");
            // With a spot id the answer has three fields: the third, the spot value, is expected
            // as the flyability, and the second as the crossability.
            float fly = Float.parseFloat(values[2]), cross = Float.parseFloat(values[1]);
            View row = HomeScreen.row(id, day);
            assertEquals(date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault()), HomeScreen.text(row, R.id.appwidget_dow1));
            assertEquals(date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), HomeScreen.text(row, R.id.appwidget_date1));
            assertEquals(Math.round(fly * 100) + "%", HomeScreen.text(row, R.id.appwidget_valFlyability1));
            assertEquals(Math.round(cross * 100) + "%", HomeScreen.text(row, R.id.appwidget_valCrossability1));
            assertEquals(shade(fly), HomeScreen.colour(row));
            // The alpha follows 3c^2 - 2c^3 scaled to 255; for c = 0.5 that is 127.5, which rounds
            // to 128.
            assertEquals(Math.round(255f * cross * cross * (3 - 2 * cross)), alpha(row));
        }
    }

    @Test
    public void aGoodAnswerIsCachedAndShownOffline() throws Exception {
        String online = HomeScreen.text(HomeScreen.row(id, 0), R.id.appwidget_valFlyability1);
        // No spot id is stored, so the cached text is the two-field answer that the stub gives for
        // spot -1.
        assertEquals(ForecastServer.values(LocalDate.now().toString(), 44.5f, 6.25f, -1), Files.readString(cache(0).toPath()));

        ForecastServer.stop();
        // With the stub stopped, row 0 still shows the cached value, while the next day's row
        // takes the no-connection layout.
        assertEquals(online, HomeScreen.text(HomeScreen.row(id, 0), R.id.appwidget_valFlyability1));
        assertEquals(R.layout.collection_widget_list_item_no_connection, layout(1));
    }

    @Test
    public void anAnswerWithoutACommaIsNotCached() {
        // Latitude 100 is outside ±90, so the stub answers "error", which has no comma; the row
        // stays blank and no cache file is written.
        prefs.edit().putFloat("lat_v2_" + id, 100f).apply();
        assertEquals("", HomeScreen.text(HomeScreen.row(id, 0), R.id.appwidget_valFlyability1));
        assertFalse(cache(0).exists());
    }

    @Test
    public void offlineRowsClampBlendEaseAndRound() throws Exception {
        ForecastServer.stop();
        String[] cached = {"-0.5,-1", "0.25,0.25", "0.5,0.5", "1.5,2", "0.456,0.454", "high,low"};
        for (int day = 0; day < cached.length; day++)
            Files.writeString(cache(day).toPath(), cached[day]);

        // Clamping -0.5 to 0 gives red 160 and green 0, lightened to 195 and 95. Values 0.25 and
        // 0.5 give green 56 and 112, lightened to 130 and 165. Clamping 1.5 to 1 gives red 0 and
        // green 160. For alpha, 0.25 gives 39.8, which rounds to 40.
        int[] colours = {Color.rgb(195, 95, 95), Color.rgb(195, 130, 95), Color.rgb(195, 165, 95), Color.rgb(95, 195, 95)};
        int[] alphas = {0, 40, 128, 255};
        for (int day = 0; day < 4; day++) {
            View row = HomeScreen.row(id, day);
            assertEquals(colours[day], HomeScreen.colour(row));
            assertEquals(alphas[day], alpha(row));
        }
        // Without a spot id the first field is the flyability.
        View row = HomeScreen.row(id, 4);
        // 0.456 and 0.454 give 46 and 45 percent, so the values are expected to be rounded, not
        // truncated.
        assertEquals("46%", HomeScreen.text(row, R.id.appwidget_valFlyability1));
        assertEquals("45%", HomeScreen.text(row, R.id.appwidget_valCrossability1));
        // A cached answer that is not numbers leaves its row blank.
        assertEquals("", HomeScreen.text(HomeScreen.row(id, 5), R.id.appwidget_valFlyability1));
    }
}
