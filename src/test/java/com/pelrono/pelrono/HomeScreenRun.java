/*
 * Prints, rather than asserts, what a launcher would show. It starts the local forecast stub,
 * places two widgets and prints each one's spot name and rows. It then taps the first widget's
 * third row to open the configuration screen, drives that page's Android interface to set a place
 * and a name, and prints the first widget again. The stub is stopped in the finally block, so a
 * failed step does not leave its port bound.
 */
package com.pelrono.pelrono;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ForecastServer;

/**
 * The start: Robolectric plays the home screen and the configuration page. Two widgets are placed,
 * their rows shown, a row tapped, and the page sets a place and a name. Run with
 * mvn -q test -Dtest=HomeScreenRun
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenRun {
    @Test
    public void run() throws Exception {
        ForecastServer.start();
        try {
            int[] ids = HomeScreen.place(2);
            for (int id : ids)
                show(id);

            // Position 2 is the third row, and the intent this tap started is the one handed to
            // the configuration screen.
            Intent tap = HomeScreen.tap(ids[0], 2);
            WebView page = HomeScreen.open(tap);
            System.out.println("Tapped widget " + ids[0] + ", row 2: the configuration screen loads " + shadowOf(page).getLastLoadedUrl());

            WidgetConfigActivity.WebAppInterface android = HomeScreen.page(page);
            System.out.println("The page calls Android.setLatLon(\"44.5,6.25,3\") and Android.setName(\"Col du Coq\")");
            android.setLatLon("44.5,6.25,3");
            // Idling the main looper runs whatever the interface call posted, so the widget is
            // updated before the next call and before it is printed.
            shadowOf(Looper.getMainLooper()).idle();
            android.setName("Col du Coq");
            shadowOf(Looper.getMainLooper()).idle();
            show(ids[0]);
        } finally {
            ForecastServer.stop();
        }
    }

    private static void show(int id) {
        System.out.println("Widget " + id + ": " + HomeScreen.spotName(id));
        int rows = HomeScreen.list(id).getAdapter().getCount();
        for (int day = 0; day < rows; day++) {
            View row = HomeScreen.row(id, day);
            // A row without the day-of-week view has a different layout, so the text of its first
            // child is printed instead.
            if (row.findViewById(R.id.appwidget_dow1) == null) {
                System.out.println("  " + ((TextView) ((ViewGroup) row).getChildAt(0)).getText());
                continue;
            }
            // Masking with 0xFFFFFF drops the alpha byte, so the colour prints as six hex digits.
            System.out.printf("  %-9s %s  flyability %4s  crossability %4s  colour #%06X%n",
                    HomeScreen.text(row, R.id.appwidget_dow1), HomeScreen.text(row, R.id.appwidget_date1),
                    HomeScreen.text(row, R.id.appwidget_valFlyability1), HomeScreen.text(row, R.id.appwidget_valCrossability1),
                    HomeScreen.colour(row) & 0xFFFFFF);
        }
    }
}
