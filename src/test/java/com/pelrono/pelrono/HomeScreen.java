package com.pelrono.pelrono;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen's part, as a launcher plays it: places widgets, shows their rows, taps a row and
 * opens the screen it starts; and the configuration page's calls to its Android interface.
 */
class HomeScreen {
    /**
     * Every helper goes through this, so each lookup sees the views recreated by the latest
     * update.
     */
    static ShadowAppWidgetManager widgets() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // A list adapter is only set when the widget's views are applied afresh under a host view.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        return widgets;
    }

    /**
     * Places count widgets of NewAppWidget with its layout and returns their ids.
     */
    static int[] place(int count) {
        return widgets().createWidgets(NewAppWidget.class, R.layout.new_app_widget, count);
    }

    static ListView list(int widgetId) {
        // Fetched afresh on each call: views are recreated on update, so a list kept from before
        // an update does not show it.
        return widgets().getViewFor(widgetId).findViewById(R.id.widgetListView);
    }

    /** A row as the widget's list shows it, from the service bound to the widget's adapter intent. */
    static View row(int widgetId, int position) {
        ListView list = list(widgetId);
        // A null convert view makes the adapter build a new row view.
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a row: its fill-in intent is merged into the list's click template and sent. */
    static Intent tap(int widgetId, int position) throws PendingIntent.CanceledException {
        ListView list = list(widgetId);
        RemoteViews rowViews = (RemoteViews) list.getAdapter().getItem(position);
        // With this flag, apply() stores the row's fill-in response as a tag on the row instead of
        // setting a click handler; the lookup below reads that tag.
        rowViews.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View row = rowViews.apply(list.getContext(), list);
        RemoteViews.RemoteResponse response = (RemoteViews.RemoteResponse) row.getTag(com.android.internal.R.id.fillInIntent);
        ((PendingIntent) list.getTag()).send(list.getContext(), 0, response.getLaunchOptions(row).first);
        // Takes the next queued activity start, or null when the send started none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the configuration screen for an intent and returns its web view. */
    static WebView open(Intent intent) {
        // setup() carries the activity through its start-up callbacks, so it is visible on return.
        return Robolectric.buildActivity(WidgetConfigActivity.class, intent).setup().get().findViewById(R.id.configWebView);
    }

    /** The interface that the page's script calls as "Android". */
    static WidgetConfigActivity.WebAppInterface page(WebView webView) {
        // Null when the activity registered nothing under that name.
        return (WidgetConfigActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    /** The spot name the widget shows, or "(hidden)" when name and spacer are hidden. */
    static String spotName(int widgetId) {
        View widget = widgets().getViewFor(widgetId);
        // Either view being GONE or INVISIBLE gives "(hidden)", not only both.
        return widget.findViewById(R.id.widgetSpotName).getVisibility() == View.VISIBLE
                && widget.findViewById(R.id.widgetSpotNameSpacer).getVisibility() == View.VISIBLE
                ? text(widget, R.id.widgetSpotName) : "(hidden)";
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A forecast row's background colour. */
    static int colour(View row) {
        // Throws ClassCastException if the background is not a plain colour drawable.
        return ((ColorDrawable) row.findViewById(R.id.appwidget_color1).getBackground()).getColor();
    }
}
