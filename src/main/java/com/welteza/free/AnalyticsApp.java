/*
 * Hands out Google Analytics trackers, building each from the XML config for its type on first
 * request; synchronization keeps it to one tracker per type across threads.
 */
package com.welteza.free;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AnalyticsApp extends Application {
	/**
	 * Raw map from TrackerType to Tracker, which is why the value is cast on return.
	 */
	HashMap trackers= new HashMap();
	// Creates each tracker once and caches it by type.
	public synchronized Tracker getTracker(TrackerType trackerId) {
	    if (!trackers.containsKey(trackerId)) {
	        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);  
	        Tracker tracker;
	        // Any type other than APP_TRACKER or GLOBAL_TRACKER gets the ecommerce config.
	        if (trackerId == TrackerType.APP_TRACKER)
	         tracker = analytics.newTracker(R.xml.app_tracker);
	        else 
	         if (trackerId == TrackerType.GLOBAL_TRACKER)
	     	  tracker = analytics.newTracker(R.xml.global_tracker);
	        else
	      	  tracker = analytics.newTracker(R.xml.ecommerce_tracker);
	        
	        // Set only at creation, so cached trackers are returned as they are.
	        tracker.enableAdvertisingIdCollection(true);
	        trackers.put(trackerId, tracker);

	    }
	    return (Tracker) trackers.get(trackerId);
	}
	@Override
	public void onCreate() {
	    super.onCreate();
	}

}
