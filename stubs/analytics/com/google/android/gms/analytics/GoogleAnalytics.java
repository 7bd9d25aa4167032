/*
 * Stand-in for the analytics library, which no registry serves. It keeps every hit on this
 * machine, where a test can read it; nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    /** Every tracker made, in order, and every hit sent through them. */
    public final List<Tracker> trackers = new ArrayList<Tracker>();
    public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    private final Context mContext;

    private GoogleAnalytics(Context context) {
        mContext = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context) {
            sInstance = new GoogleAnalytics(context);
        }
        return sInstance;
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(this, trackingId);
        trackers.add(tracker);
        return tracker;
    }

    /** Reads the tracking id from the tracker settings file (a string named ga_trackingId). */
    public Tracker newTracker(int configResId) {
        String trackingId = null;
        try {
            XmlResourceParser parser = mContext.getResources().getXml(configResId);
            while (parser.next() != XmlResourceParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlResourceParser.START_TAG
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText();
                }
            }
            parser.close();
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable tracker settings " + configResId, e);
        }
        return newTracker(trackingId);
    }

    synchronized void record(Map<String, String> hit) {
        hits.add(hit);
    }
}
