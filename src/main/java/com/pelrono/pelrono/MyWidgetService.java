/*
 * Fills each row of a home-screen widget's list with one day's forecast values, one row per day
 * starting today. For each row the inner factory reads the widget's settings from the
 * "pelrono_prefs" store and builds a request signed with an MD5-derived check value. It downloads
 * the result synchronously and caches good responses in a private file named by date and widget
 * id, falling back to that file when the download fails. It then colours and labels the row from
 * the comma-separated values. The string "err" is the shared failure sentinel between the
 * download, the cache read and the parser.
 */
package com.pelrono.pelrono;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MyWidgetService extends RemoteViewsService {
	
	/**
	 * Clamps val into the first and last stop, then finds the first pair of stops that brackets it
	 * and blends their RGB linearly. The result is lifted into a lighter band. Example with stops
	 * 0, 0.5, 1 and val 0.25: frac is 0.5 between #A00000 and #A07000, giving (160, 56, 0). That
	 * becomes (195, 130, 95) after the 95 + 160/255 scaling and rounding. Alpha is dropped, so
	 * Color.rgb returns an opaque colour.
	 */
	private int valToColor(float val, float colorStops[], int colors[])
    {
    	if (val < colorStops[0]) {
    		val = colorStops[0];
    	}
    	if (val > colorStops[colorStops.length-1]) {
    		val = colorStops[colorStops.length-1];
    	}
    	
    	for (int i=0; i<colorStops.length-1; i++) {
    		if (val <= colorStops[i+1]) {
    			int r1 = Color.red(colors[i]);
    			int r2 = Color.red(colors[i+1]);
    			
    			int g1 = Color.green(colors[i]);
    			int g2 = Color.green(colors[i+1]);
    			
    			int b1 = Color.blue(colors[i]);
    			int b2 = Color.blue(colors[i+1]);
    			
    			float frac = (val-colorStops[i])/(colorStops[i+1]-colorStops[i]);
    			
    			double r = r1 + frac * (r2-r1);
    			double g = g1 + frac * (g2-g1);
    			double b = b1 + frac * (b2-b1);
    			
    			// Map 0..255 to the lighter range 95..255
    			r = 95.0 + 160/255.0 * r;
    			g = 95.0 + 160/255.0 * g;
    			b = 95.0 + 160/255.0 * b;

    			return Color.rgb((int)(r+.5), (int)(g+.5), (int)(b+.5));
    		}
    	}
                
        // With two or more ascending stops the clamp makes the last pair match, so this 0 is
        // reached only when fewer than two stops are given.
        return 0;
    }
	
    /**
     * Lines are concatenated without separators, so a multi-line body arrives as one string. Any
     * bad URL or I/O failure yields "err", which callers cannot tell apart from a body that is
     * literally "err".
     */
    String downloadUrlSynchronous(String myurl) {
    	StringBuilder result = new StringBuilder();

    	try {
	        URL url = new URL(myurl);
	
	        try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
	            String line;
	            while ((line = in.readLine()) != null)
	            	result.append(line);
	        }
        } catch (MalformedURLException e) {
            return "err";
        } catch (IOException e) {
            return "err";
        }

        return result.toString();
    }

    protected String parsePercentageVal(float p)
    {
        // Rounds to the nearest whole percent, e.g. 0.456 gives 46.1, truncated to 46, shown as
        // "46%".
        return Integer.toString((int)(100.0f*p+0.5f))+"%";
    }
   
    private boolean checkResult(String inputString)
    {
        // String.split drops trailing empty fields, so "0.5," has one part and is rejected, while
        // "0.5,0.3" passes; only this test decides whether a response is cached.
        String[] inputParts = inputString.split(",");
        if (inputParts.length < 2)
            return false;
		else
			return true;
    }

    private float smoothstep(float x, float xStart, float xEnd) {
        // Maps x to 0..1 across the range, clamps it, then applies the cubic 3t² − 2t³. For
        // example, x = 0.25 gives 0.15625, which the caller turns into alpha round(39.84) = 40.
        float t = Math.max(0.0f, Math.min(1.0f, (x - xStart) / (xEnd - xStart)));
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Expects comma-separated floats. Spot ids of 0 or more read the last field, otherwise field
     * 0. A non-numeric field leaves the row unfilled, as a response without a comma does. The day
     * name uses the default locale.
     */
    protected void parseDownloadedData(RemoteViews rv, Date date, int locId, String myData)
    {
        if (myData.equals("err"))
            return;
                
        String[] inputParts = myData.split(",");

        if (inputParts.length < 2)
            return;

        float valFly = 0.0f;
        float valFuFu = 0.0f;
        try {
            if (locId >= 0) {
                // When only two fields arrive, the last field is field 1, so both values come from
                // it: "0.8,0.3" with a spot id of 5 gives 0.3 for both.
                valFly = Float.parseFloat(inputParts[inputParts.length-1]);
            } else {
                valFly = Float.parseFloat(inputParts[0]);
            }

            valFuFu = Float.parseFloat(inputParts[1]);
        } catch (NumberFormatException e) {
            return;
        }
        
        SimpleDateFormat sdf1 = new SimpleDateFormat("EEEE");
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");

        rv.setTextViewText(R.id.appwidget_dow1, sdf1.format(date));
        rv.setTextViewText(R.id.appwidget_date1, sdf2.format(date));

        // Low values shade red, mid values amber, high values green, blended by valToColor.
        float valCol[] = { 0.0f, 0.5f, 1.0f };
        int iCol[] = { Color.parseColor("#A00000"),
        		   	   Color.parseColor("#A07000"),
        		   	   Color.parseColor("#00A000") };
        rv.setInt(R.id.appwidget_color1, "setBackgroundColor", valToColor(valFly, valCol, iCol));

        rv.setInt(R.id.appwidget_fufu1, "setAlpha", Math.round(255f * smoothstep(valFuFu, 0.0f, 1.0f)));

        rv.setTextViewText(R.id.appwidget_valFlyability1, parsePercentageVal(valFly));
        rv.setTextViewText(R.id.appwidget_valCrossability1, parsePercentageVal(valFuFu));
    }
    
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// A new factory is built per request, and it takes the widget id from the intent extras
		// set by NewAppWidget.
		return (new MyWidgetItemFactory(getApplicationContext(), intent));
	}
	
	class MyWidgetItemFactory implements RemoteViewsFactory
	{
		private Context mContext;
		/**
		 * Stays -1 only if the intent has no extras; if extras exist but lack "widgetId",
		 * Bundle.getInt yields 0.
		 */
		private int mWidgetId;
		
		/**
		 * MODE_PRIVATE replaces any earlier file of the same name, so each date and widget pair
		 * keeps only its latest good response. Write failures are swallowed and just leave the
		 * cache as it was.
		 */
		private void writeToFile(String filename, String data) {
			try {
		    	OutputStreamWriter outputStreamWriter = new OutputStreamWriter(mContext.openFileOutput(filename, Context.MODE_PRIVATE));
		    	outputStreamWriter.write(data);
		    	outputStreamWriter.close();
			} 
		    catch (IOException e) {}
		}
		
		private String readFromFile(String filename) {
			String ret = "";

		    try {
		    	// A missing file throws FileNotFoundException, an IOException, so a day never
		    	// cached reads as "err" and gets the no-connection layout.
		    	FileInputStream inputStream = openFileInput(filename);

		    	int c;
		    	while ((c = inputStream.read()) != -1) {
		    		ret += Character.toString((char)c);
		    	}
		    	inputStream.close();
		    	return ret;
		    }
		    catch (IOException e) {}

		    return "err";
		}
		
	     public MyWidgetItemFactory(Context context, Intent intent) {
	        mContext = context;
	        mWidgetId = -1;
	        Bundle extras = intent.getExtras();
	        if (extras != null) 
	            mWidgetId = extras.getInt("widgetId");
	     }

		@Override public void onCreate() { }
		@Override public void onDataSetChanged() { }
		@Override public void onDestroy() { }
		/**
		 * Ten rows: position 0 is today and each later position is one more day ahead.
		 */
		@Override public int getCount() { return 10; }
		@Override public RemoteViews getLoadingView() { return null; }
		/**
		 * Two layouts can be returned by getViewAt: the data row and the no-connection row.
		 */
		@Override public int getViewTypeCount() { return 2; }
		@Override public long getItemId(int position) { return position; }
		@Override public boolean hasStableIds() { return (true); }

		/**
		 * The hex string is zero-padded to twice the digest length, 32 characters for MD5, so
		 * leading zero bytes are kept. The fixed "NoSuchAlgorithmException" text is returned if
		 * MD5 is unavailable.
		 */
		private String md5(String message) {
			String MD5 = "NoSuchAlgorithmException";
			try {
				MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
				digest.update(message.getBytes(Charset.forName("US-ASCII")),0,message.length());
				byte[] magnitude = digest.digest();
				BigInteger bi = new BigInteger(1, magnitude);
				MD5 = String.format("%0" + (magnitude.length << 1) + "x", bi);
			} catch (NoSuchAlgorithmException e) {
				MD5 = "NoSuchAlgorithmException";
			}
			return MD5;
		}

		// Check string built from every fourth character of the MD5, read from the end
		private String apiCheckKey(String message) {
			// The sentinel is passed through unchanged, so the request then carries it as its
			// check value.
			String s = md5(message);
			if (s.equals("NoSuchAlgorithmException"))
				return s;
			String ret = "";
			// For the 32-character digest this takes 8 characters, at indexes 31, 27, 23 down to
			// 3.
			for (int i=0; i<s.length()/4; i++) {
				ret += s.charAt(s.length()-1-i*4);
			}
			return ret;
		}
		
		@Override
		public RemoteViews getViewAt(int position) {
			if (position == AdapterView.INVALID_POSITION)
				return null;

			String message;
			String latestData;

			GregorianCalendar myCal = new GregorianCalendar();
			// Shifts the current local date by position days, so position 3 means three days from
			// today.
			myCal.add(Calendar.DATE, position);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String paraDate = sdf.format(myCal.getTime());
			
			RemoteViews dayCardView;

			// Default lat and lon
			float paraLat = 45.31221f;
			float paraLon = 5.8630924f;
			int paraSpotId = -1;

			// get the lat and lon from the preferences
			SharedPreferences pref = mContext.getSharedPreferences("pelrono_prefs", Context.MODE_PRIVATE);
			// Keys carry the widget id, e.g. "lat_v2_42". The same keys are written by
			// WidgetConfigActivity and migrated by NewAppWidget; the built-in coordinates and a
			// spot id of -1 apply until one is stored.
			paraLat = pref.getFloat("lat_v2_" + Integer.toString(mWidgetId), paraLat);
			paraLon = pref.getFloat("lon_v2_" + Integer.toString(mWidgetId), paraLon);
			paraSpotId = pref.getInt("spotId_v2_" + Integer.toString(mWidgetId), paraSpotId);

			String strVersionName = "-1";
			try {
				PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				strVersionName = pinfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				
			}

			// The check value covers exactly this query string, so any parameter added here before
			// "&check" also changes the key.
			message = "date=" + paraDate + "&lat=" + Float.toString(paraLat) + "&lon=" + Float.toString(paraLon) + "&ver=" + strVersionName
					+ "&spot=" + Integer.toString(paraSpotId);
			String url = "https://pelrono.com/apps/api/get.php?" + message + "&check=" + apiCheckKey(message);

			latestData = downloadUrlSynchronous(url);

			// The cache is keyed by the requested day's date, so each day of each widget has its
			// own fallback file.
			String filename = paraDate + "_" + Integer.toString(mWidgetId) + ".txt";
			
			// A successful download that fails checkResult is neither cached nor replaced by the
			// cache. It still selects the data layout, but parseDownloadedData leaves that row
			// unfilled.
			if (!latestData.equals("err")) {
				if (checkResult(latestData))
					writeToFile(filename, latestData);
			}
			else {
				latestData = readFromFile(filename);
			}
			
			// If no connection, update with the most recently downloaded data
			if (!latestData.equals("err")) {
				// The data layout is chosen whenever some text other than "err" is available,
				// fresh or cached.
				dayCardView = new RemoteViews(mContext.getPackageName(), R.layout.collection_widget_list_item);

				parseDownloadedData(dayCardView, myCal.getTime(), paraSpotId, latestData);
			}
			else {
				dayCardView = new RemoteViews(mContext.getPackageName(), R.layout.collection_widget_list_item_no_connection);
			}
			
			// These extras are merged into the PendingIntent template set in NewAppWidget. That
			// opens WidgetConfigActivity, which reads "dayNum" and "widgetId2".
			Intent fillInIntent = new Intent();
			fillInIntent.putExtra("dayNum", position);
			fillInIntent.putExtra("widgetId2", mWidgetId);
			
			dayCardView.setOnClickFillInIntent(R.id.appwidget_day, fillInIntent);

			return dayCardView;
		}
		
	}
}
