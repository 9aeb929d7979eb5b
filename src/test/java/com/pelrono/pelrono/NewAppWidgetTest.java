/*
 * Checks the widget provider: what an update binds for each widget, how newly placed widgets take
 * over settings stored under the older unversioned keys, and when a broadcast rebuilds every
 * widget. Preferences are written to the shared "pelrono_prefs" file before the provider runs.
 * Results are read back from the views that the widget manager shadow renders.
 */
package com.pelrono.pelrono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RemoteViewsAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewAppWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("pelrono_prefs", Context.MODE_PRIVATE);

    @Test
    public void updateBindsEachListToItsWidgetAndShowsItsName() {
        int[] ids = HomeScreen.place(2);
        prefs.edit().putString("name_v2_" + ids[0], "Col du Coq").apply();
        // Only the first widget has a stored name, so the second is expected to hide its name and
        // spacer.
        new NewAppWidget().onUpdate(app, AppWidgetManager.getInstance(app), ids);

        assertEquals("Col du Coq", HomeScreen.spotName(ids[0]));
        assertEquals("(hidden)", HomeScreen.spotName(ids[1]));
        for (int id : ids) {
            ListView list = HomeScreen.list(id);
            Intent adapter = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
            assertEquals(MyWidgetService.class.getName(), adapter.getComponent().getClassName());
            assertEquals(id, adapter.getIntExtra("widgetId", -1));
            // Intent.filterEquals ignores extras, so only the per-widget data URI makes the two
            // adapter intents compare unequal.
            assertEquals("abc://widget/id/" + id, adapter.getData().toString());
            // The list's tag holds the click template that row taps are merged into, and it
            // targets the configuration screen.
            Intent template = shadowOf((PendingIntent) list.getTag()).getSavedIntent();
            assertEquals(WidgetConfigActivity.class.getName(), template.getComponent().getClassName());
        }
    }

    @Test
    public void eachWidgetTakesOverTheFirstOldSlotLeft() {
        // Old slots 5 and 3 are written without the _v2_ prefix, and slot 3 has no spot id.
        prefs.edit().putFloat("lat_5", 44.5f).putFloat("lon_5", 6.25f).putInt("spotId_5", 7).putString("name_5", "Old five")
                .putFloat("lat_3", 43f).putFloat("lon_3", 5f).putString("name_3", "Old three").apply();
        int[] ids = HomeScreen.place(2);

        // The lower slot, 3, goes to the first new widget and slot 5 to the second; a slot with no
        // spot id is carried over as -1.
        assertEquals("Old three", HomeScreen.spotName(ids[0]));
        assertEquals(43f, prefs.getFloat("lat_v2_" + ids[0], 0), 0);
        assertEquals(-1, prefs.getInt("spotId_v2_" + ids[0], 0));
        assertEquals("Old five", HomeScreen.spotName(ids[1]));
        assertEquals(6.25f, prefs.getFloat("lon_v2_" + ids[1], 0), 0);
        assertEquals(7, prefs.getInt("spotId_v2_" + ids[1], 0));
        // Every old key of both slots is expected to be removed once its slot has been taken over.
        for (String key : new String[] {"lat_", "lon_", "spotId_", "name_"})
            assertFalse(prefs.contains(key + 3) || prefs.contains(key + 5));
    }

    @Test
    public void aNewWidgetCountRebuildsAllWidgets() {
        int[] ids = HomeScreen.place(2);
        prefs.edit().putString("name_v2_" + ids[1], "Renamed").apply();
        // A deleted broadcast after placing two widgets rebuilds them, so the rename made after
        // placement is shown.
        deliver(AppWidgetManager.ACTION_APPWIDGET_DELETED);
        assertEquals("Renamed", HomeScreen.spotName(ids[1]));

        // Placing a third widget changes the count, so the next options-changed broadcast rebuilds
        // all widgets, including the first.
        int third = HomeScreen.place(1)[0];
        prefs.edit().putString("name_v2_" + ids[0], "Renamed too").apply();
        deliver(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED);
        assertEquals("Renamed too", HomeScreen.spotName(ids[0]));

        // The same count again rebuilds nothing.
        prefs.edit().putString("name_v2_" + third, "Not shown").apply();
        deliver(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED);
        assertEquals("(hidden)", HomeScreen.spotName(third));
    }

    private void deliver(String action) {
        app.sendBroadcast(new Intent(action).setComponent(new ComponentName(app, NewAppWidget.class)));
        // Idling the main looper runs the receiver before the assertions read the views.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
