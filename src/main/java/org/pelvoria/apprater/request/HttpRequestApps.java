/*
 * Fetches a JSON list of apps over HTTP and turns it into Model objects, keeping the last parsed
 * list in the static moreApps. getMoreApps is the cached entry point: it fetches and parses only
 * while the stored list is null or empty, so an empty or failed result is retried on the next
 * call. sendGetInputStream opens the GET connection and unwraps compressed bodies. getString reads
 * the body to text, and getListModel parses it and replaces moreApps.
 */
package org.pelvoria.apprater.request;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.pelvoria.apprater.model.Model;

public class HttpRequestApps {

    public static final String USER_AGENT = "TPdev2/3.0 ";
    private static final String TAG = "HttpRequestApps";
    private static List<Model> moreApps = new ArrayList<>();

    /**
     * Reads line by line with the platform default charset and appends "\n" after each line. A
     * read error keeps the lines read so far, and the stream is closed either way. A null stream
     * gives "".
     */
    public static String getString(InputStream in) {
        if (in == null) return "";
        BufferedReader rd = new BufferedReader(new InputStreamReader(in));
        String line = "";
        StringBuilder result = new StringBuilder();

        try {
            while ((line = rd.readLine()) != null) {
                result.append(line + "\n");
            }
        } catch (IOException e) {
            Log.e("Error: ", TAG, e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                Log.e("Error: ", TAG, e);
            }
        }
        return result.toString();
    }

    /**
     * Expects an object whose "data" array holds entries with "url", "images" and "id" strings and
     * an optional "name" that defaults to "Test". For example,
     * {"data":[{"id":"1","url":"u","images":"i"}]} yields one Model titled "Test". A missing
     * required key or malformed JSON stops the loop, but the entries parsed so far still replace
     * moreApps.
     */
    public static List<Model> getListModel(String data) {
        List<Model> models = new ArrayList<>();
        try {
            // A body with no "{" is not parsed and gives an empty list.
            if (data != null && !data.isEmpty() && data.indexOf("{") >= 0) {//check json object
                JSONArray apps = new JSONObject(data)
                        .getJSONArray("data");
                for (int i = 0; i < apps.length(); i++)
                {
                    Model model = new Model();
                    JSONObject app = apps.getJSONObject(i);
                    model.setLink(app.getString("url"));
                    model.setLinkImage(app.getString("images"));
                    model.setTitle(app.optString("name","Test"));
                    model.setId(app.getString("id"));
                    models.add(model);
                }
            }
        } catch (Exception e) {
            Log.e("Error: ", TAG, e);
        }
        moreApps = models;
        return moreApps;
    }

    /**
     * Synchronized so that concurrent callers do not fetch and replace the list at the same time.
     */
    public static synchronized List<Model> getMoreApps(String uri) {
        try {
            if (moreApps == null || moreApps.size() == 0) {
                String data = getString(sendGetInputStream(uri));
                moreApps = getListModel(data);
            }
        } catch (Exception e) {
            Log.e("Error: ", TAG, e);
        } finally {
            // Ensures the caller always gets a non-null list.
            if (moreApps == null)
                moreApps = new ArrayList<>();
        }
        return moreApps;
    }

    public static InputStream sendGetInputStream(String url) throws Exception {

        // Returns null without connecting when the URL is missing or names localhost or 127.0.0.1.
        // getString then turns the null into "", and the list comes out empty.
        if (url == null || url.isEmpty() || url.contains("/localhost") || url.contains("/127.0.0.1"))
            return null;
        try {

            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

            // optional default is GET
            con.setRequestMethod("GET");

            //add request header
            con.setRequestProperty("User-Agent", USER_AGENT + System.getProperty("http.agent"));
            con.setRequestProperty("Accept-Encoding", "zip, deflate, sdch");

            String encoding = "";
            try {
                // Reading a response header makes the request, so every request property must be
                // set before this point.
                encoding = con.getContentEncoding();
            } catch (Exception e) {

                e.printStackTrace();
            }
            // Unzips a "gzip" or inflates a "deflate" encoding; any other encoding is returned raw.
            if (encoding != null && encoding.contains("gzip")) {
                return new GZIPInputStream(con.getInputStream());
            }
            if (encoding != null && encoding.contains("deflate")) {
                return new InflaterInputStream(con.getInputStream());
            }
            return con.getInputStream();
        } catch (Exception e) {
            // Connection and stream errors are logged and reported as null, the same as a skipped
            // URL.
            Log.e("Error: ", TAG, e);
            return null;
        }
    }
}
