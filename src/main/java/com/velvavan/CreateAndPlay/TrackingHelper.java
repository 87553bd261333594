package com.velvavan.CreateAndPlay;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/*
 * Tracking of events and timed sessions. The analytics service behind it is not part of this project:
 * each hit goes to the log under the tag "TrackingHelper" in place of that service.
 */
public class TrackingHelper {

	private static final String TAG = "TrackingHelper";

	// When each event's timed action started, by event
	private static final Map<String, Long> startTimes = new HashMap<String, Long>();

	public static void trackEventFor(String category, String action, String label)
	{
		Log.i(TAG, category + " " + action + " " + label);
	}

	public static void trackingTimeActionStart(String event, String action)
	{
		startTimes.put(event, SystemClock.elapsedRealtime());
		Log.i(TAG, event + " " + action);
	}

	public static void trackingTimeActionEnd(String event, String action)
	{
		Long start = startTimes.remove(event);
		if (start == null)
			Log.i(TAG, event + " " + action);
		else
			Log.i(TAG, event + " " + action + " " + (SystemClock.elapsedRealtime() - start) / 1000);
	}
}
