/*
 * Performs HTTP GET requests and returns bodies as strings or streams. sendGet answers from a
 * small in-memory cache and fills it through sendGetServer, which checks connectivity, opens a
 * connection and reads the stream from sendGetInputStream. That method sets headers and timeouts,
 * unwraps gzip or deflate bodies, and when a first attempt fails in certain ways, rebuilds the
 * address through getFailedDomain and tries once more against a fallback host. Shared state is the
 * cacheData map, guarded by its own lock, the URLBuilder.STORAGE_FAILED host that getFailedDomain
 * switches, and the InternetMonitor failure counter.
 */
package com.pelvoria.popular.ringtones.request;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.pelvoria.popular.ringtones.MainApplication;
import com.pelvoria.popular.ringtones.R;
import com.pelvoria.popular.ringtones.common.Commons;
import com.pelvoria.popular.ringtones.common.InternetChecker;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class HttpRequest {

    /**
     * Trimming starts once more than 20 entries exist: at 21, ten are removed before the new key
     * goes in, leaving 12.
     */
    private static final int CACHE_SIZE = 20;
    /**
     * Maps the hash of a trimmed address to its body; an empty string marks a fetch still in
     * progress.
     */
    private static final SparseArray<String> cacheData = new SparseArray<>();

    static {
        // Process-wide setting: every HttpURLConnection follows redirects by default from here on.
        HttpURLConnection.setFollowRedirects(true);
    }

    public static String sendGet(final String url) {
        return getCache(url);
    }

    public static String sendGetServer(String url) {
        HttpURLConnection connection = null;
        if (!TextUtils.isEmpty(url)
                && !url.contains("/localhost")
                && !url.contains("/127.0.0.1")) {
            if (!InternetChecker.isNetworkConnected(MainApplication.getInstance().getApplicationContext())) {
                return "";
            }
            try {
                URL mUrl = new URL(url);
                connection = (HttpURLConnection) mUrl.openConnection();

                // The three-argument overload starts with failover allowed.
                InputStream is = sendGetInputStream(url, connection, true);
                if (is != null) {
                    return Commons.getString(is);
                }
            } catch (Exception e) {
                Commons.LOG(e, "error:");
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        return "";
    }

    /**
     * trace is passed on to the failover call. Timeouts and failover behave as in the one-argument
     * overload.
     */
    public static String sendGetServer(String url, boolean trace) {
        HttpURLConnection connection = null;
        if (!TextUtils.isEmpty(url)
                && !url.contains("/localhost")
                && !url.contains("/127.0.0.1")) {
            if (!InternetChecker.isNetworkConnected(MainApplication.getInstance().getApplicationContext())) {
                return "";
            }
            try {
                URL mUrl = new URL(url);
                connection = (HttpURLConnection) mUrl.openConnection();

                InputStream is = sendGetInputStream(url, connection, trace);
                if (is != null) {
                    return Commons.getString(is);
                }
            } catch (Exception e) {
                Commons.LOG(e, "error:");
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return "";
    }

    /**
     * Opens its own connection, which is not disconnected here; the caller reads and closes the
     * returned stream, which is null when the request fails.
     */
    public static InputStream sendGetInputStream(String url) throws Exception {
        return sendGetInputStream(url, null, true);
    }

    private static InputStream sendGetInputStream(String url, HttpURLConnection connection, boolean trace) throws Exception {
        return sendGetInputStream(url, connection, true, trace);
    }

    /**
     * tryAction marks a first attempt: it selects the shorter timeout for non-mp3 addresses and
     * permits one failover. The failover call passes false, so it can never fail over again.
     */
    private static InputStream sendGetInputStream(String url, HttpURLConnection urlConnection, boolean tryAction, boolean trace)
            throws Exception {

        if (!TextUtils.isEmpty(url)
                && !url.contains("/localhost")
                && !url.contains("/127.0.0.1")) {

            // Any address containing "mp3" anywhere is treated as an audio file.
            boolean mp3 = url.contains("mp3");
            try {
                if (urlConnection == null) {
                    URL obj = new URL(url);
                    urlConnection = (HttpURLConnection) obj.openConnection();
                }

                int timeout;
                int DEFAULT_TIME_OUT = 60 * 1000;
                int TIME_OUT_CHECK_SERVER = 15 * 1000;
                // First attempts at non-mp3 addresses get 15 s to connect; mp3 downloads and
                // failover attempts get 60 s. Only the connect timeout is set.
                if (!mp3 && tryAction) {
                    timeout = TIME_OUT_CHECK_SERVER;
                } else {
                    timeout = DEFAULT_TIME_OUT;
                }

                urlConnection.setRequestMethod("GET");

                // add request header
                urlConnection.setRequestProperty("User-Agent", "TPdev2/3.0 " + System.getProperty("http.agent"));
                // Compressed replies are unwrapped below according to Content-Encoding.
                urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate, sdch");
                urlConnection.setConnectTimeout(timeout);
                urlConnection.connect();

                // If reading the encoding or wrapping the stream throws, for example on a bad gzip
                // header, the raw stream is returned instead.
                try {
                    String encoding = urlConnection.getContentEncoding();
                    if (encoding != null && encoding.contains("gzip")) {
                        return new GZIPInputStream(urlConnection.getInputStream());
                    }
                    if (encoding != null && encoding.contains("deflate")) {
                        return new InflaterInputStream(urlConnection.getInputStream());
                    }
                } catch (Exception e) {
                }

                return urlConnection.getInputStream();
            } catch (Exception e) {
                // String.valueOf turns a null message into "null", so the checks below never see
                // null.
                String msg = String.valueOf(e.getMessage());
                // A refused connection means the host is down, not the network: it fails over.
                boolean networkIsNotReachable =
                        e instanceof SocketException && !(e instanceof ConnectException) || msg.contains("Network is unreachable")
                ;
                // The condition groups as (SocketException but not ConnectException) or an
                // "unreachable" message; such failures are counted and return null without
                // failover.
                if (networkIsNotReachable) {
                    InternetMonitor.getInstance().counter();
                    return null;
                } else if (tryAction && (mp3 || url.contains("/rest/"))) {

                    // Trường hợp không kết nối đc url host name
                    // counter lại số lần kiểm tra internet
                    if (msg.contains("No address associated")) {
                        InternetMonitor.getInstance().counter();
                    }
                    // The failed connection is released before the fallback opens a new one.
                    if (urlConnection != null) {
                        try {
                            urlConnection.disconnect();
                        } catch (Exception e1) {
                            Commons.LOG(e1, "error:");
                        }
                    }
                    // Failover happens only on a first attempt at an mp3 or /rest/ address. An
                    // empty rebuilt address means there is no fallback, so the error is logged and
                    // null returned.
                    String failedDomain = getFailedDomain(url);
                    if (!TextUtils.isEmpty(failedDomain)) {
                        // The fallback gets a fresh connection and tryAction false, so its own
                        // failure ends with null.
                        return sendGetInputStream(failedDomain, null, false, trace);
                    }
                }
                Commons.LOG(e, "error:");
            }
        }
        return null;
    }

    /**
     * Rebuilds a failed address for a fallback host; returns an empty string when the address is
     * neither mp3 nor /rest/.
     */
    private static String getFailedDomain(String url) {
        String failedDomain = "";
        if (url.contains("mp3")) {

            // When the failing address already uses the fallback storage host, STORAGE_FAILED
            // switches between STORAGE_CONF1 and STORAGE_CONF2; this static change affects every
            // later failover.
            if (url.contains(URLBuilder.STORAGE_FAILED)) {
                if (URLBuilder.STORAGE_FAILED.equalsIgnoreCase(URLBuilder.STORAGE_CONF1)) {
                    URLBuilder.STORAGE_FAILED = URLBuilder.STORAGE_CONF2;
                } else {
                    URLBuilder.STORAGE_FAILED = URLBuilder.STORAGE_CONF1;
                }
            }

            url = url.replace("/ringtonestorage/", "/ringstorage/");
            // The greedy pattern replaces everything from "http" through the last "/ringstorage/"
            // with the fallback host, so an address ending in /ringstorage/x.mp3 becomes
            // STORAGE_FAILED followed by x.mp3.
            failedDomain = url.replaceFirst("(http.*)/ringstorage/", URLBuilder.STORAGE_FAILED);
        } else if (url.contains("/rest/")) {
            // Same rewrite for API calls with an error flag appended: an address ending in
            // /rest/list?p=1 becomes SERVER_FAILED followed by list?p=1&error=true.
            failedDomain = url.replaceFirst("(http.*)/rest/", URLBuilder.SERVER_FAILED) + "&error=true";
        }
        return failedDomain;
    }

    private static String getCache(String url) {
        int key;
        String cacheKey = url;
        // The key drops everything from "mobileid=" onward, only when it is not at index 0, and
        // removes the server prefix before hashing, so addresses differing only in mobileid share
        // one entry.
        if (url.indexOf("mobileid=") > 0) {
            cacheKey = url.substring(0, url.indexOf("mobileid="));
        }
        cacheKey = cacheKey.replace(URLBuilder.getInstance().getServer(), "");
        key = cacheKey.hashCode();

        // Network threads share the cache, so it is only touched while holding its lock; the
        // fetch itself runs outside it.
        synchronized (cacheData) {
            // A placeholder left by a fetch in progress gives concurrent callers an empty string
            // at once instead of making them wait.
            if (cacheData.indexOfKey(key) >= 0) {
                return cacheData.get(key);
            }

            // SparseArray keeps keys sorted, so removeAtRange drops the 10 smallest hash keys, not
            // the oldest entries; before KitKat, where that method does not exist, the whole cache
            // is cleared.
            if (cacheData.size() > CACHE_SIZE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    cacheData.removeAtRange(0, 10);
                } else {
                    cacheData.clear();
                }
            }

            cacheData.put(key, "");
        }
        String source = sendGetServer(url);
        synchronized (cacheData) {
            // An empty result removes the placeholder, so the next call tries the server again.
            if (!TextUtils.isEmpty(source)) {
                cacheData.put(key, source);
            } else {
                cacheData.remove(key);
            }
        }
        return source;
    }

    /**
     * Empties this cache and the lists held by HttpGetService, then asks the VM to collect
     * garbage.
     */
    public static void cleanCache() {
        synchronized (cacheData) {
            cacheData.clear();
        }
        HttpGetService.clearCache();
        System.gc();
    }

    /**
     * Counts network failures in two-minute windows and shows a toast on every tenth failure
     * within a window.
     */
    private static class InternetMonitor {
        private static InternetMonitor instance;
        int count = 0;
        long time = 0;

        private InternetMonitor() {
            time = System.currentTimeMillis();
            count = 0;
        }

        public static InternetMonitor getInstance() {
            if (instance == null)
                instance = new InternetMonitor();
            return instance;
        }

        public void counter() {
            // A window older than 120000 ms, two minutes, is restarted before counting.
            if (System.currentTimeMillis() - time > 120000) {
                time = System.currentTimeMillis();
                count = 0;
            }
            ++count;
            // The tenth failure resets the window, so ten more are needed for the next toast. The
            // toast is posted to the main looper because Toast must be shown from the main thread
            // and counter runs on the calling thread.
            if (count == 10) {
                time = System.currentTimeMillis();
                count = 0;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast
                                .makeText(
                                        MainApplication.getInstance().getApplicationContext(),
                                        R.string.msg_toast_checking_network,
                                        Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
}
