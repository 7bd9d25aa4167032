package com.almera.foodapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one image over HTTP. Images given a folder and a name (menu photos) are kept in
 * BitmapCache, so each is fetched once per process.
 */
public class FileDownload {

    private static final int TIMEOUT = 10000;

    // BitmapCache needs initializeCache before its first lookup, and nothing else calls it.
    private static boolean sCacheReady = false;

    private String mUrl;

    /**
     * The context is part of the callers' signature; a download needs none.
     */
    public FileDownload(String url, Context context) {
        mUrl = url;
    }

    /**
     * The image at the address, or null on any failure (bad address, no connection, a status
     * other than 200, undecodable data). With folder and name, a cached copy is returned first
     * and a new one is cached under "folder/name".
     */
    public Bitmap getImage(String folder, String name) {
        String key = (folder != null && name != null) ? folder + "/" + name : null;
        BitmapCache cache = sGetCache();

        if (key != null) {
            Bitmap cached = cache.getImageFromWarehouse(key);
            if (cached != null) {
                return cached;
            }
        }

        Bitmap image = mDownload();
        // A null image is not cached, so a missing photo is asked for again next time.
        if (key != null) {
            cache.addImageToWarehouse(key, image);
        }
        return image;
    }

    private static synchronized BitmapCache sGetCache() {
        BitmapCache cache = BitmapCache.getInstance();
        if (!sCacheReady) {
            cache.initializeCache();
            sCacheReady = true;
        }
        return cache;
    }

    private Bitmap mDownload() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoInput(true);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream input = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
