/*
 * Draws each home-screen widget instance: the optional spot name header, and a list backed by
 * MyWidgetService with a tap template that opens WidgetConfigActivity. Settings live in the shared
 * "pelrono_prefs" store under keys suffixed with the widget id. Before use, older keys suffixed
 * with a slot number 0 to 11 are moved onto the current widget id. After the loop, all list data
 * is marked changed, which makes the service fetch rows again. Option changes and deletions re-run
 * the update when the widget count differs from the last count seen.
 */
package com.pelrono.pelrono;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

public class NewAppWidget extends AppWidgetProvider {
	
	/**
	 * Compared against the live widget count in onReceive, so a full update runs only when that
	 * count differs from this stored value.
	 */
	int mLastNbWidgets = 0;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		for (int widgetId : appWidgetIds) {
			// Construct the RemoteViews object
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.new_app_widget);

			String strSpotName = "";

			// Set up the intent that starts the MyWidgetService, which will
			// provide the views for the collection
			Intent intent = new Intent(context, MyWidgetService.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("widgetId", widgetId);
			
			// Intent equality ignores extras, so this per-widget data URI keeps the list intents
			// of different widgets distinct. Each widget then gets its own factory and its own
			// widget id.
			intent.setData(Uri.withAppendedPath(Uri.parse("abc://widget/id/"), String.valueOf(widgetId)));
			 
			// Set the remote adapter to be used for list items
			remoteViews.setRemoteAdapter(R.id.widgetListView, intent);

			SharedPreferences pref = context.getSharedPreferences("pelrono_prefs", Context.MODE_PRIVATE);

			// If "lat_v2_X" is not set, it might be a previous generation widget
			boolean bConvert = false;
			if (!pref.contains("lat_v2_" + Integer.toString(widgetId))) {
				// The first old slot found is moved to this widget and its old keys are deleted,
				// so each old slot is claimed by at most one widget.
				for (int i=0; i<12; i++) {
					// If "lat_X" is set, it's an old widget
					if (pref.contains("lat_" + Integer.toString(i))) {
						float paraLat = 45.31221f;
						float paraLon = 5.8630924f;
						int paraSpotId = -1;
						paraLat = pref.getFloat("lat_" + Integer.toString(i), paraLat);
						paraLon = pref.getFloat("lon_" + Integer.toString(i), paraLon);
						paraSpotId = pref.getInt("spotId_" + Integer.toString(i), paraSpotId);
						// Old entries without a name default to "__HIDE_NAME__", the marker that
						// hides the name header below.
						String paraSpotName = pref.getString("name_" + Integer.toString(i), "__HIDE_NAME__");
						SharedPreferences.Editor prefEditor = pref.edit();
						prefEditor.remove("lat_" + Integer.toString(i)); // remove old ones
						prefEditor.remove("lon_" + Integer.toString(i));
						prefEditor.remove("spotId_" + Integer.toString(i));
						prefEditor.remove("name_" + Integer.toString(i));
						prefEditor.putFloat("lat_v2_" + Integer.toString(widgetId), paraLat);
						prefEditor.putFloat("lon_v2_" + Integer.toString(widgetId), paraLon);
						prefEditor.putInt("spotId_v2_" + Integer.toString(widgetId), paraSpotId);
						prefEditor.putString("name_v2_" + Integer.toString(widgetId), paraSpotName);
						// apply() writes asynchronously, but the in-memory preferences already
						// hold the new values, so the list factory reads them at once.
						prefEditor.apply();
						strSpotName = paraSpotName;
						bConvert = true;
						break;
					}
				}
			}

			// Without a migration the name comes from the widget's own key, defaulting to the hide
			// marker.
			if (!bConvert)
				strSpotName = pref.getString("name_v2_" + Integer.toString(widgetId), "__HIDE_NAME__");

			remoteViews.setTextViewText(R.id.widgetSpotName, strSpotName);

			// Hide when necessary
			if (strSpotName.equals("__HIDE_NAME__")) {
				// The spacer is hidden with the name, so no empty gap is left where the header
				// was.
				remoteViews.setViewVisibility(R.id.widgetSpotName, View.GONE);
				remoteViews.setViewVisibility(R.id.widgetSpotNameSpacer, View.GONE);
			}
			else {
				remoteViews.setViewVisibility(R.id.widgetSpotName, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.widgetSpotNameSpacer, View.VISIBLE);
			}

			// Create an Intent to launch WidgetConfigActivity
			Intent clickIntentTemplate = new Intent(context, WidgetConfigActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("widgetId", widgetId);
			// The template must be mutable so each row's fill-in extras, "dayNum" and "widgetId2",
			// can be merged in when the row is tapped.
			PendingIntent clickPendingIntentTemplate = PendingIntent.getActivity(context, 0, clickIntentTemplate, PendingIntent.FLAG_MUTABLE);

			// Set the PendingIntent template for the intents triggered from
			// WidgetListView
			remoteViews.setPendingIntentTemplate(R.id.widgetListView,
					clickPendingIntentTemplate);

			// Instruct the widget manager to update the widget
			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}

		// Runs once for all ids after their views are set. It makes each list's factory rebuild
		// its ten rows through getViewAt.
		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widgetListView);
    }


	@Override
	public void onEnabled(Context context) {
	}


	@Override
	public void onDisabled(Context context) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

        // The base class handles the standard actions first. These two are checked here as well
        // because adding, resizing or removing widgets can change which ids need redrawing.
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED) || 
        	intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
            int ids[] = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, NewAppWidget.class));
            
            int nb = ids.length;
            
            // Every current widget is redrawn, not only the one that changed.
            if (mLastNbWidgets != nb) {
            	mLastNbWidgets = nb;
            	
				onUpdate(context, AppWidgetManager.getInstance(context), ids);
            }
        }
	}
    
    
}
