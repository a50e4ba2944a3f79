/*
 * Fetches ringtone, category, keyword, notification and app listings from the server as JSON,
 * parses them with Gson into ObjectJson wrappers, and hands results to callers as lists. Requests
 * go through getSource, which tries the cached HttpRequest.sendGet path first and a direct server
 * fetch if that throws, or through getSourceWithLogging, which bypasses the cache. Categories, top
 * lists, keywords and more-apps are kept in static fields, filled by synchronized getters,
 * refetched while empty and reset by clearCache. When a result comes back empty and
 * RingtonePreferences reports the server as active, bundled lists from DefaultDataManager are used
 * instead. Failures are logged and become empty lists, empty strings, -1 or null rather than
 * exceptions.
 */
package com.pelvoria.popular.ringtones.request;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.pelvoria.popular.ringtones.common.Commons;
import com.pelvoria.popular.ringtones.common.DefaultDataManager;
import com.pelvoria.popular.ringtones.model.App;
import com.pelvoria.popular.ringtones.model.Category;
import com.pelvoria.popular.ringtones.model.Notify;
import com.pelvoria.popular.ringtones.model.ObjectJson;
import com.pelvoria.popular.ringtones.model.OriginStorage;
import com.pelvoria.popular.ringtones.model.Ringtone;
import com.pelvoria.popular.ringtones.reference.RingtonePreferences;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.pelvoria.apprater.request.HttpRequestApps;

public class HttpGetService {

    private static final String TAG = HttpGetService.class.getName();
    /**
     * Cached top-new and top-down lists; null or empty makes the next getter call fetch again.
     */
    private static List<Ringtone> ringtoneTopNew, ringtoneTopDown;
    /**
     * Cached search keywords; starting empty makes the first getKeywords call fetch.
     */
    private static List<String> keywords = new ArrayList<>();
    private static List<Category> listCates;
    private static List<App> moreApps;

    private static String getSource(AbsURL url) {
        return getSource(url, true);
    }

    /**
     * With isUseCache the body comes through HttpRequest.sendGet and its shared cache, otherwise
     * straight from the server. If that attempt throws, one direct uncached fetch follows, and if
     * that also throws the result is an empty string, which callers treat as no data.
     */
    public static String getSource(AbsURL url, boolean isUseCache) {
        try {
            return isUseCache ? HttpRequest.sendGet(url.url()) : HttpRequest.sendGetServer(url.url());
        } catch (Exception e) {
            Commons.LOG(e, TAG, "Exception");
            try {
                return HttpRequest.sendGetServer(url.url());
            } catch (Exception e2) {
                Commons.LOG(e2, TAG, "Exception");
            }
        }
        return "";
    }

    /**
     * Bypasses the cache and passes trace through; a thrown exception leads to one identical
     * retry, and a second failure yields an empty string.
     */
    public static String getSourceWithLogging(AbsURL url, boolean trace) {
        try {
            return HttpRequest.sendGetServer(url.url(), trace);
        } catch (Exception e) {
            Commons.LOG(e, TAG, "Exception");
            try {
                return HttpRequest.sendGetServer(url.url(), trace);
            } catch (Exception e2) {
                Commons.LOG(e2, TAG, "Exception");
            }
        }
        return "";
    }

    /**
     * Percent-encodes trimmed text as UTF-8 and turns the '+' that URLEncoder uses for spaces into
     * %20, so "hip hop " becomes "hip%20hop". A literal plus is already encoded as %2B, so only
     * spaces are affected. If encoding throws, the raw untrimmed input is returned.
     */
    private static String urlEncoder(String string) {
        try {
            return URLEncoder.encode(string.trim(), "UTF-8").replace("+", "%20");
        } catch (Exception e) {
        }
        return string;
    }

    public synchronized static List<Category> getCategories(Context context) {

        // A fresh empty list is assigned before fetching, so a failed request leaves an empty
        // cache and the next call tries again.
        if (listCates == null || listCates.isEmpty()) {
            listCates = new ArrayList<>();
            try {
                String source = getSource(URLBuilder.getInstance().categories(), true);
                if (source != null && !source.isEmpty()) {
                    // The reply is an ObjectJson envelope whose data array becomes the category
                    // list.
                    listCates = ((ObjectJson<Category>) new Gson().fromJson(source, ObjectJson.getType(Category.class))).getData();
                }
            } catch (Exception e) {
                Commons.LOG(e, TAG, "Exception");
            }
            // Defaults are stored in the cache, so later calls reuse them without refetching while
            // they are non-empty.
            if (isGetFromDefault(listCates)) {
                listCates = DefaultDataManager.loadDefaultCategories();
            }
        }
        // A new list is returned, so adding or removing entries does not touch the cache.
        return new ArrayList<>(listCates);
    }

    public static List<Ringtone> ringtoneCategory(int cateId, int page) {
        AbsURL urlBuilder = URLBuilder.getInstance()
                .ringtoneOfCategory()
                .with(cateId)
                .page(page);
        List<Ringtone> list = getRingtones(urlBuilder);
        list = Commons.processSetDownloadRingtone(list);
        return list;
    }

    /**
     * The search term is trimmed and encoded with %20 for spaces; a null keyword throws
     * NullPointerException here instead of giving an empty list.
     */
    public static List<Ringtone> searchRingtone(String keyword, int page) {
        return getRingtones(URLBuilder.getInstance()
                .search()
                .with(urlEncoder(keyword.trim()))
                .page(page));
    }

    /**
     * Shared parser for ringtone listings: it uses the cached getSource path, marks each parsed
     * item with online(true), and on any exception logs it and returns whatever was collected so
     * far, possibly nothing.
     */
    private static List<Ringtone> getRingtones(AbsURL urlBuilder) {
        List<Ringtone> listModel = new ArrayList<>();
        try {
            String source = getSource(urlBuilder);
            if (source != null && !source.isEmpty()) {
                ObjectJson<Ringtone> obj = new Gson().fromJson(source, ObjectJson.getType(Ringtone.class));
                for (Ringtone ringtone : obj.getData()) {
                    listModel.add(ringtone.online(true));
                }
            }
        } catch (Exception e) {
            Commons.LOG(e, TAG, "Exception");
        }
        return listModel;
    }

    public synchronized static List<Ringtone> topnewRingtone() {
        // When the fetch is empty and defaults apply, the defaults are returned but not cached, so
        // ringtoneTopNew stays empty and the next call fetches again.
        if (isEmptyList(ringtoneTopNew)) {
            ringtoneTopNew = getRingtones(URLBuilder.getInstance().topnew());
            if (isGetFromDefault(ringtoneTopNew)) {
                return DefaultDataManager.loadDefaultRingtonesTopnew();
            }
        }
        return makeClone(ringtoneTopNew);
    }

    public synchronized static List<Ringtone> topdownRingtone() {

        // Same caching as topnewRingtone: defaults are returned uncached and an empty cache
        // triggers a new fetch on the next call.
        if (isEmptyList(ringtoneTopDown)) {
            ringtoneTopDown = getRingtones(URLBuilder.getInstance().topdown());
            if (isGetFromDefault(ringtoneTopDown)) {
                return DefaultDataManager.loadDefaultRingtonesTopDown();
            }
        }
        return makeClone(ringtoneTopDown);
    }

    /**
     * Server search results; on the first page falls back to the default ringtones when nothing was found.
     */
    public synchronized static List<Ringtone> topdownInTheWorld(int page) {

        List<Ringtone> list = searchRingtone("down in the world", page);
        if (page == 1) {
            if (isGetFromDefault(list)) {
                // Passing the defaults through a HashSet drops entries equal to each other and
                // gives them no fixed order before they are appended.
                HashSet<Ringtone> hashSet = new HashSet<>(DefaultDataManager.loadDefaultRingtonesTopDown());
                list.addAll(hashSet);
            }
        }
        return list;
    }

    /**
     * Same as topdownInTheWorld with a different search phrase and the top-new defaults.
     */
    public synchronized static List<Ringtone> topNewInTheWorld(int page) {
        List<Ringtone> list = searchRingtone("New In The World", page);
        if (page == 1) {
            if (isGetFromDefault(list)) {
                HashSet<Ringtone> hashSet = new HashSet<>(DefaultDataManager.loadDefaultRingtonesTopnew());
                list.addAll(hashSet);
            }
        }
        return list;
    }

    /**
     * Unlike searchRingtone, the keyword is encoded with plain URLEncoder, so spaces are sent as
     * '+'; num is passed as the size parameter. Items are returned as parsed, without
     * online(true).
     */
    public static List<Ringtone> getSuggestion(String keyword, int num) {
        List<Ringtone> list = new ArrayList<>();
        String source;
        try {
            source = getSource(URLBuilder.getInstance()
                    .suggestion()
                    .with(URLEncoder.encode(keyword.trim(), "UTF-8"))
                    .size(num));

            if (source != null && source.length() > 0) {
                ObjectJson<Ringtone> objectJson = new Gson().fromJson(source, ObjectJson.getType(Ringtone.class));
                list.addAll(objectJson.getData());
            }
        } catch (Exception ex) {
            Commons.LOG(ex, "getSuggestion", "Exception");
        }
        return list;
    }

    public static List<Notify> getNotifies(String type, Set<String> ids) {
        List<Notify> list = new ArrayList<>();
        String source;
        try {

            // The window runs from the first to the last app open stored in preferences; a missing
            // value becomes the current time, and both are sent as millisecond strings.
            String fromTime = String.valueOf(RingtonePreferences.getInstance().getLong(RingtonePreferences.ReferenceKey.FIRST_OPEN_TIME, System.currentTimeMillis()));
            String toTime = String.valueOf(RingtonePreferences.getInstance().getLong(RingtonePreferences.ReferenceKey.LAST_OPEN_TIME, System.currentTimeMillis()));

            // The given ids are joined with commas into the sent parameter.
            AbsURL url = URLBuilder.getInstance()
                    .notifies()
                    .from(fromTime).to(toTime)
                    .type(type)
                    .sent(Commons.join(",", ids))
                    .end();

            // Fetched without the cache, so every call reaches the server.
            source = getSourceWithLogging(url, false);
            if (source != null && source.length() > 0) {
                ObjectJson<Notify> objectJson = new Gson().fromJson(source, ObjectJson.getType(Notify.class));
                // Results are also filtered here: with ids {"3"} and a reply holding notifies 3
                // and 5, only 5 is returned. An empty set skips filtering.
                if (!ids.isEmpty()) {
                    for (Notify noti : objectJson.getData()) {
                        if (!ids.contains(noti.getId()))
                            list.add(noti);
                    }
                } else list.addAll(objectJson.getData());
            }
        } catch (Exception ex) {
            Commons.LOG(ex, "getNotifies", "Exception");
        }
        return list;
    }

    public static synchronized List<String> getKeywords() {

        // A non-empty cache is returned as the same list object, whereas the final return below
        // hands out a copy.
        if (!isEmptyList(keywords)) {
            return keywords;
        }
        keywords = new ArrayList<>();

        String source;
        try {
            source = getSource(URLBuilder.getInstance().keywords());
            if (!TextUtils.isEmpty(source)) {
                // Each data entry is parsed as a generic map; only the "keyword" field of the
                // first entry is read, as one comma-separated line.
                ObjectJson<LinkedTreeMap> objectJson = new Gson().fromJson(source, ObjectJson.getType(LinkedTreeMap.class));

                if (objectJson.getData().size() > 0) {
                    String keywordLine = (String) objectJson.getData().get(0).get("keyword");
                    // Pieces are trimmed but kept even when empty: "pop, rock,,jazz" gives pop,
                    // rock, an empty string and jazz.
                    String[] arr = keywordLine.split(",");
                    for (String str : arr) {
                        str = str.trim();
                        keywords.add(str);
                    }
                }
            }
        } catch (Exception e) {
            Commons.LOG(e, "getKeywords", "Exception: " + URLBuilder.getInstance().keywords());
        }
        // Defaults are returned without being stored, so an empty cache triggers a new fetch on
        // the next call.
        if (isGetFromDefault(keywords)) {
            return DefaultDataManager.loadDefaultKeywords();
        }
        return new ArrayList<String>(keywords);
    }

    /**
     * Returns elapsed milliseconds for connecting and reading the whole body through the same
     * connection, with its timeouts, or -1 on any failure.
     */
    public static long timeToGetFile(String fileLink) {
        HttpURLConnection urlConnection = null;
        try {
            long startTime = System.currentTimeMillis();
            // Create a URL for the desired page
            URL url = new URL(fileLink);
            urlConnection = (HttpURLConnection) url.openConnection();
            // A read timeout of 1 s and a connect timeout of 2 s; exceeding either throws, which
            // yields -1.
            urlConnection.setReadTimeout(1000 /* milliseconds */);
            urlConnection.setConnectTimeout(2000 /* milliseconds */);
            urlConnection.connect();

            Commons.LOG(fileLink + " status: " + Commons.getString(urlConnection.getInputStream()));
            return System.currentTimeMillis() - startTime;
        } catch (Exception e) {
            Commons.LOG(e, "timeToGetFile");
        } finally {
            // The connection is released after success and failure alike.
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return -1;
    }

    public static void sendFeedback(String feedback) {
        // The feedback text is encoded and sent uncached; the reply is discarded and failures are
        // only logged.
        getSourceWithLogging(URLBuilder.getInstance().feedback(urlEncoder(feedback)), false);
    }

    public static void sendFavorite(String name) {
        // Same send-and-discard pattern as sendFeedback, counting a like for name.
        getSourceWithLogging(URLBuilder.getInstance().sendCountLike(urlEncoder(name)), false);
    }

    public static synchronized List<App> getMoreApps() {
        try {
            // Refills only while the cache is null or empty; a new list is assigned before
            // fetching, so a failed fetch leaves it empty for a retry.
            if (moreApps == null || moreApps.size() == 0) {
                moreApps = new ArrayList<>();

                String source = getSource(URLBuilder.getInstance().moreApps());
                if (source != null && source.length() > 0) {
                    ObjectJson<App> objectJson = new Gson().fromJson(source, ObjectJson.getType(App.class));
                    moreApps.addAll(objectJson.getData());
                    // The same raw JSON is also handed to HttpRequestApps.getListModel; its return
                    // value is not used here.
                    HttpRequestApps.getListModel(source);
                }
            }
        } catch (Exception e) {
            Commons.LOG(e, "getMoreApps", "Exception: " + URLBuilder.getInstance().moreApps().url());
        }
        return new ArrayList<App>(moreApps);
    }

    public static OriginStorage getOriginStorage() {
        OriginStorage originStorage = null;
        try {
            // Not cached: the two-argument sendGetServer goes to the server with trace off. The
            // result is null when the reply is empty or parsing throws.
            String source = HttpRequest.sendGetServer(URLBuilder.getInstance().originStorage(), false);
            if (source != null && source.length() > 0) {
                originStorage = new Gson().fromJson(source, OriginStorage.getType());
            }
        } catch (Exception e) {
            Commons.LOG(e, "getOriginStorage");
        }
        return originStorage;
    }

    public static void clearCache() {
        // Lists are reset to empty rather than null; the getters treat both the same and refetch.
        keywords = new ArrayList<>();
        ringtoneTopDown = new ArrayList<>();
        ringtoneTopNew = new ArrayList<>();
        listCates = new ArrayList<>();
        moreApps = new ArrayList<>();
    }

    private static boolean isEmptyList(List list) {
        return list == null || list.isEmpty();
    }

    /**
     * True only when the list is empty and RingtonePreferences reports the server as active; an
     * empty list with an inactive server is kept as it is.
     */
    private static boolean isGetFromDefault(List list) {
        return isEmptyList(list) && RingtonePreferences.getInstance().isActiveServer();
    }

    /**
     * Shallow copy: the Ringtone objects themselves are shared with the cache.
     */
    private static List<Ringtone> makeClone(List<Ringtone> list) {
        return new ArrayList<Ringtone>(list);
    }

}
