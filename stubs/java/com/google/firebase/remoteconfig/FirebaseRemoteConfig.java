/*
 * Keeps three value sets: defaults from an XML resource, values downloaded by fetch(), and the
 * activated set. getString reads the active set before the defaults. Unlike Firebase, getInfo
 * reports only the last fetch status and no fetch time or settings.
 */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.app.Application;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config (the served firebase-config lacks setDefaults(int) and
 * activateFetched()). Defaults come from an XML defaults map; fetch() reads the values as one JSON
 * object from REMOTE_CONFIG_URL over http (the stand-in backend) on a thread of its own, and fails
 * without a network.
 */
public class FirebaseRemoteConfig {
    public static final int LAST_FETCH_STATUS_SUCCESS = -1;
    public static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
    public static final int LAST_FETCH_STATUS_FAILURE = 1;
    public static final String REMOTE_CONFIG_URL = "http://remote-config.example/config?app=";

    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private volatile int lastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET;
    private final Application application = ActivityThread.currentApplication();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public synchronized void setDefaults(int xmlResId) {
        try {
            XmlResourceParser parser = application.getResources().getXml(xmlResId);
            String tag = null, key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag) && key != null) {
                    defaults.put(key, parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
            parser.close();
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad defaults map " + xmlResId, e);
        }
    }

    /**
     * Every call downloads the values again. Unlike Firebase, which by default serves cached
     * values for 12 hours, there is no cache expiration, so no fetch ever ends throttled.
     */
    public Task<Void> fetch() {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    NetworkInfo network = application.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
                    if (network == null || !network.isConnected()) {
                        throw new IOException("No network");
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(REMOTE_CONFIG_URL
                            + application.getPackageName()).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                    in.close();
                    JSONObject values = new JSONObject(body.toString("UTF-8"));
                    Map<String, String> result = new HashMap<>();
                    for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        result.put(key, values.getString(key));
                    }
                    synchronized (FirebaseRemoteConfig.this) {
                        fetched = result;
                    }
                    lastFetchStatus = LAST_FETCH_STATUS_SUCCESS;
                    source.setResult(null);
                } catch (Exception e) {
                    lastFetchStatus = LAST_FETCH_STATUS_FAILURE;
                    source.setException(e);
                }
            }
        }, "RemoteConfigFetch").start();
        return source.getTask();
    }

    /**
     * Makes the last fetched values current; false when there is nothing new.
     */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        return defaults.containsKey(key) ? defaults.get(key) : "";
    }

    public Info getInfo() {
        return new Info();
    }

    public class Info {
        public int getLastFetchStatus() {
            return lastFetchStatus;
        }
    }
}
