/*
 * An Application subclass that hands out Google Analytics trackers, created when first asked for
 * and then cached. getDefaultTracker keeps one tracker built from the global_tracker XML config.
 * getTracker keeps one tracker for each TrackerName. Both methods are synchronized on the
 * application object, so concurrent callers get the same cached instance.
 */
package com.almera.foodapp;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AnalyticsTracker extends Application {
    private Tracker mTracker;
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        E_COMMERCE_TRACKER
    }
    /**
     * Filled lazily by getTracker, so each name gets at most one tracker.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    private static final String PROPERTY_ID = "UA-XXXXXXXX-X";

    synchronized public Tracker getDefaultTracker() {
        // A separate object from the GLOBAL_TRACKER entry, although both use the same XML config.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;

            // APP_TRACKER is built from the property id string, GLOBAL_TRACKER from XML, and any
            // other name falls through to the e-commerce XML config.
            if(trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(PROPERTY_ID);
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                 t = analytics.newTracker(R.xml.ecommerce_tracker);
            }

            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }
}
