/*
 * Builds the request URLs for the ringtone backend by joining a base address (server, notification
 * server or storage) with a `String.format` pattern held in a public static field. The per-request
 * values are passed into the pattern, and most patterns also take language/country, the device id
 * and a token. One shared instance is built lazily from stored preferences by `getInstance`, or
 * replaced by `newInstance`. Factory methods return small builder objects whose `url()` formats
 * only when called, reading the static patterns and the shared instance at that moment.
 * `getStorage` chooses between the NCVN, origin and normal storage and records the choice in
 * `storageStatus`.
 */
package com.pelvoria.popular.ringtones.request;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvoria.popular.ringtones.MainApplication;
import com.pelvoria.popular.ringtones.common.Commons;
import com.pelvoria.popular.ringtones.model.CommonInfo;
import com.pelvoria.popular.ringtones.reference.RingtonePreferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class URLBuilder implements Serializable {

    /**
     * Page size for list requests; `SearchURL` turns a page number into an offset with it, so page
     * 3 gives offset 40.
     */
    public  static final int LIMIT = 20;
    public static String DEFAULT_SERVER = "";
    public static String DEFAULT_STORAGE = "";

    public static String DEFAULT_SERVER_NTF = "";
    public static String SERVER_FAILED = "";
    public static String STORAGE_FAILED = "";

    public static String STORAGE_CONF1 = "";
    public static String STORAGE_CONF2 = "";

    /**
     * Each pattern is a format template whose placeholders must match the argument order at its
     * use below; for example, `ringtoneSearchPattern` receives type, key, langCountry, offset,
     * limit, device id and token in that order.
     */
    public static String ringtoneSearchPattern = "";
    public static String ringtoneOfCatePattern = "";
    public static String keywordPattern = "";
    public static String moreAppPattern = "";
    public static String topnewPattern = "";
    public static String topdownPattern = "";
    public static String originStoragePattern = "";
    public static String categoryPattern = "";
    public static String downloadPattern = "";
    public static String notifyPattern = "";
    public static String clickadvertis = "";
    public static String feedbackPattern = "";
    public static String likePattern = "";

    public static String requestRingtone = "";

    private static final long serialVersionUID = 1L;

    /**
     * Shared builder that nested URL classes read through `getInstance`; each `newInstance` call
     * replaces it.
     */
    private static URLBuilder instance;

    private String storageOrigin = "";

    private String storageNCVN = "";

    // comma separated list of path fragments served from the origin storage
    private String folderSupport = "";
    /**
     * Built in the constructor as language plus "_" plus country, so "en" and "US" give "en_US".
     */
    private String langCountry = "";

    /**
     * Overwritten on every `getStorage` call, so it only reflects the most recent lookup.
     */
    private String storageStatus = "";

    /**
     * Only reassigned for a non-empty list; a stale list is harmless because `isSupportPath`
     * checks `folderSupport` first.
     */
    private List<String> folderSupports = new ArrayList<>();

    public static URLBuilder newInstance(CommonInfo commonInfo, String language, String country) {
        instance = new URLBuilder(commonInfo, language, country);
        return instance;
    }

    public static String urlServerInfo = "";
    public static String urlServerInfo2 = "";
    public static String urlDefaultInfo = "";
    public static String urlCountry = "";

    private String server;
    private String serverNtf;
    private String storage;

    /**
     * The storage base gets "/ringstorage/" appended unless it already contains it: storage "S"
     * with country "C" gives "SC/ringstorage/" for a coordinator and "S/ringstorage/" otherwise. A
     * null storage from `commonInfo` throws at `indexOf`.
     */
    private URLBuilder(final CommonInfo commonInfo, String language, String country) {
        server = commonInfo.getServer();
        serverNtf = commonInfo.getServerNtf();

        langCountry = language + "_" + country;

        String storage = commonInfo.getStorage();
        if (storage.indexOf("/ringstorage/") < 0) {
            // phai coordinate
            if (commonInfo.isCoordinator()) {
                this.storage = storage + country + "/ringstorage/";
            } else {
                this.storage = storage + "/ringstorage/";
            }
        } else {
            this.storage = storage;
        }
    }

    /**
     * The second null check inside the lock stops a thread that waited on the lock from rebuilding
     * an instance another thread just created.
     */
    public static URLBuilder getInstance() {
        if (instance == null) {
            synchronized (URLBuilder.class) {
                if (instance == null) {
                    initURLBuilder();
                }
            }
        }

        return instance;
    }

    /**
     * Language comes from the device locale but country from stored preferences, so langCountry
     * mixes the two sources.
     */
    private static void initURLBuilder() {
        RingtonePreferences data = RingtonePreferences.getInstance();

        CommonInfo commonInfo = CommonInfo.newCommonInfo(data);
        String language = Locale.getDefault().getLanguage();
        String country = data.getCountry();

        URLBuilder.newInstance(commonInfo, language, country);
    }

    public Search search() {
        return new Search();
    }

    public Suggestion suggestion() {
        return new Suggestion();
    }

    public Download download() {
        return new Download();
    }

    public NotifyLoader notifies() {
        return new NotifyLoader();
    }

    public RequestUrl getRequestUrl(ModelRequest modelRequest) {
        return new RequestUrl(modelRequest);
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    /**
     * With an empty path, the origin storage is returned only when it is set and no folder list is
     * configured, because "" contains no non-empty fragment.
     */
    public String getStorage() {
        return getStorage("");
    }

    public URLBuilder setStorageOrigin(String storageOrigin) {
        this.storageOrigin = storageOrigin;
        return this;
    }

    public URLBuilder setStorageNCVN(String storageNC) {
        this.storageNCVN = storageNC;
        return this;
    }

    /**
     * Splits on commas, so "a,b" yields the fragments "a" and "b"; the resulting list has a fixed
     * size.
     */
    public void setFolderSupport(String path){
        folderSupport = path;
        if (!TextUtils.isEmpty(path))
            folderSupports = Arrays.asList(folderSupport.split(","));
    }

    /**
     * An empty folder list means every path qualifies; otherwise a path qualifies when it contains
     * any fragment as a substring.
     */
    private boolean isSupportPath(String path){
        if (TextUtils.isEmpty(folderSupport))
            return true;

        for (String p: folderSupports) {
            if (path.contains(p))
                return true;
        }

        return false;
    }

    /**
     * Checks run in priority order: a path containing "nhacchuongvn" goes to `storageNCVN` when
     * set, then a supported path goes to `storageOrigin`, and everything else goes to the normal
     * storage. The status stays "ByOrigin" for the NCVN case too. A null path throws.
     */
    public String getStorage(String path) {

        storageStatus = "ByOrigin";
        if (path.contains("nhacchuongvn")) {
            if (!TextUtils.isEmpty(storageNCVN))
                return storageNCVN;
        }

        if (!TextUtils.isEmpty(storageOrigin) && isSupportPath(path)) {
            return storageOrigin;
        }

        storageStatus = "ByNormal";
        return storage;
    }

    public String getStorageStatus() {
        return storageStatus;
    }

    public String getLangCountry() {
        return langCountry;
    }

    public URLBuilder setLangCountry(String langCountry) {
        this.langCountry = langCountry;
        return this;
    }

    /**
     * Gson serializes only the instance fields, since it skips static ones by default; if it
     * throws, a hand-built summary with server, storage, langCountry and device id is returned
     * instead.
     */
    @Override public String toString() {
        try {
            Gson gson = new Gson();
            return gson.toJson(this, new TypeToken<URLBuilder>() {}.getType());
        } catch (Exception e) {
        }
        StringBuilder builder = new StringBuilder(8);
        builder.append("{\n");
        builder.append(" domain:")
                .append(server)
                .append(",\n");
        builder.append(" storage: ").append(storage).append(",\n");
        builder.append(" langCountry: ").append(langCountry).append(",\n");
        builder.append(" ANDROID_ID: ")
                .append(MainApplication.ANDROID_ID)
                .append("\n");
        builder.append("}");
        return builder.toString();
    }

    public class Suggestion extends UrlMaker<SuggestionURL> {
        @Override public SuggestionURL with(String k) {
            return new SuggestionURL(k);
        }
    }

    public class Search extends UrlMaker<SearchURL> {
        @Override public SearchURL with(String k) {
            return new SearchURL(k);
        }
    }

    /**
     * Common shape for makers that turn one string argument into a URL object.
     */
    public abstract class UrlMaker<K extends AbsURL> {
        public abstract K with(String k);

    }

    public class RequestUrl extends AbsURL {
        private ModelRequest mModelRequest;

        public RequestUrl(ModelRequest modelRequest) {
            this.mModelRequest = modelRequest;
        }

        /**
         * The argument order must match `requestRingtone`: request type, title, singer, email,
         * langCountry, device id, token.
         */
        @Override public String url() {
            URLBuilder urlBuilder = getInstance();
            return urlBuilder.getServer() + String.format(requestRingtone, mModelRequest.getRequestType(),mModelRequest.getTitle(), mModelRequest.getSinger(), mModelRequest.getEmail(), urlBuilder.langCountry, MainApplication.ANDROID_ID, Commons.getToken(null));
        }
    }

    public class SuggestionURL extends AbsURL {
        private final static String TYPE_SUGGESTION = "suggestion";
        /**
         * Suggestions always request offset "0" and, unless `size` is changed, a single result.
         */
        private int size = 1;
        private String key = "";

        public SuggestionURL(String k) {
            key = k;
        }

        public SuggestionURL size(int size) {
            this.size = size;
            return this;
        }

        @Override public String url() {
            URLBuilder urlBuilder = getInstance();
            return urlBuilder.server + String.format(ringtoneSearchPattern, TYPE_SUGGESTION,
                    key, urlBuilder.langCountry, "0", String.valueOf(size), MainApplication.ANDROID_ID, Commons.getToken(null));
        }
    }

    public RingOfCategory ringtoneOfCategory() {
        return new RingOfCategory();
    }

    /**
     * Category lists reuse `SearchURL` through its int constructor, leaving the key empty.
     */
    public class RingOfCategory {
        public SearchURL with(int catId) {
            return new SearchURL(catId);
        }
    }

    public class SearchURL extends AbsURL {
        private final static String TYPE_SEARCH = "ringtones";
        private int page = 1;
        private int categoryId = -1;
        private String key = "";

        public SearchURL(int id) {
            categoryId = id;
        }

        public SearchURL(String k) {
            key = k;
        }

        public SearchURL page(int page) {
            this.page = page;
            return this;
        }

        /**
         * A positive category id selects the category pattern; an id of 0 or below falls through
         * to the search pattern with whatever key is set. Page 1 gives offset 0, page 2 gives 20.
         */
        @Override public String url() {
            int offset = (page - 1) * LIMIT;
            URLBuilder urlBuilder = getInstance();
            if (categoryId > 0) {
                return urlBuilder.server + String.format(ringtoneOfCatePattern, String.valueOf(categoryId),
                        urlBuilder.langCountry, String.valueOf(offset), String.valueOf(LIMIT),
                        MainApplication.ANDROID_ID, Commons.getToken(null));
            }
            return urlBuilder.server + String.format(ringtoneSearchPattern, TYPE_SEARCH,
                    key, urlBuilder.langCountry, String.valueOf(offset), String.valueOf(LIMIT),
                    MainApplication.ANDROID_ID, Commons.getToken(null));
        }
    }

    public class DownloadURL extends AbsURL {
        private String path = "";
        private String downId = null;

        public DownloadURL() {
            this.path = null;
        }

        public DownloadURL(String path) {
            this.path = path;
        }

        public DownloadURL downId(String downId) {
            this.downId = downId;
            return this;
        }

        /**
         * A non-empty path wins and is appended to the storage chosen by the builder that created
         * this object; otherwise a non-empty `downId` builds a server callback URL through the
         * shared instance. With neither set, the result is null.
         */
        @Override public String url() {
            String url = null;
            if (path != null && !path.isEmpty()) {
                url = URLBuilder.this.getStorage(path) + path;
            } else if (downId != null && !downId.isEmpty()) {
                URLBuilder urlBuilder = getInstance();
                url = urlBuilder.server + String.format(downloadPattern, downId, urlBuilder.langCountry, MainApplication.ANDROID_ID, Commons.getToken(null));
            }
            return url;
        }
    }

    public class FeedbackURL extends AbsURL {
        private String content = "";

        public FeedbackURL(String cont) {
            content = cont;
        }

        @Override public String url() {
            URLBuilder urlBuilder = getInstance();
            return urlBuilder.server + String.format(feedbackPattern, content, urlBuilder.langCountry, MainApplication.ANDROID_ID, Commons.getToken(null));
        }
    }

    public class SendCountLikeURL extends AbsURL {

        private String id = "";

        /**
         * Private, so instances come only from `sendCountLike`.
         */
        private SendCountLikeURL(String id) {
            this.id = id;
        }

        @Override public String url() {
            URLBuilder urlBuilder = getInstance();
            return urlBuilder.server + String.format(likePattern, id, urlBuilder.langCountry, MainApplication.ANDROID_ID, Commons.getToken(null));
        }
    }

    public class Download extends UrlMaker<DownloadURL>
    {
        @Override public DownloadURL with(String path)
        {
            return new DownloadURL(path);
        }

        public DownloadURL callbackWith(String downId) {
            return new DownloadURL().downId(downId);
        }
    }

    public AbsURL feedback(String content) {
        return new FeedbackURL(content);
    }

    public AbsURL sendCountLike(String id) {
        return new SendCountLikeURL(id);
    }

    /**
     * The pattern must take exactly langCountry, device id and token in that order.
     */
    private class SimpleToURL extends AbsURL {
        public String urlPattern;

        public SimpleToURL(String urlPattern) {
            this.urlPattern = urlPattern;
        }

        @Override public String url() {
            URLBuilder urlBuilder = getInstance();
            return urlBuilder.server + String.format(urlPattern, urlBuilder.langCountry, MainApplication.ANDROID_ID, Commons.getToken(null));
        }
    }

    public AbsURL keywords() {
        return new SimpleToURL(keywordPattern);
    }

    public AbsURL moreApps() {
        return new SimpleToURL(moreAppPattern);
    }

    public AbsURL topnew() {
        return new SimpleToURL(topnewPattern);
    }

    public AbsURL topdown() {
        return new SimpleToURL(topdownPattern);
    }

    public AbsURL categories() {
        return new SimpleToURL(categoryPattern);
    }

    // clickadvertis
    public AbsURL clickadvertis(final String advid) {
        // The override puts the advert id before the three usual arguments, so `clickadvertis`
        // needs four placeholders.
        return new SimpleToURL(clickadvertis) {
            @Override public String url() {
                URLBuilder urlBuilder = getInstance();
                return urlBuilder.server
                        + String.format(urlPattern, advid, urlBuilder.langCountry, MainApplication.ANDROID_ID, Commons.getToken(null));
            }
        };
    }

    private class OriginStorageURL extends AbsURL {
        @Override public String url() {
            URLBuilder urlBuilder = getInstance();
            // No server prefix is added, so this pattern must hold a complete URL with one
            // placeholder for langCountry.
            return String.format(originStoragePattern, urlBuilder.langCountry);
        }
    }

    public String originStorage() {
        return new OriginStorageURL().url();
    }

    /**
     * Builds URLs for the notification service.
     */
    public class NotifyLoader {
        /**
         * A single `NotifyURL` is created up front; `end()` returns that same object, so further
         * chained calls on the loader still change it.
         */
        NotifyURL notifyURL = null;

        public NotifyLoader() {
            notifyURL = new NotifyURL();
        }

        public NotifyLoader from(String from) {
            notifyURL.setFrom(from);
            return this;
        }

        public NotifyLoader to(String to) {
            notifyURL.setTo(to);
            return this;
        }

        public NotifyLoader sent(String sent) {
            notifyURL.setSent(sent);
            return this;
        }

        /**
         * Package-private, so code outside this package keeps the default type "none".
         */
        NotifyLoader type(String type) {
            notifyURL.setType(type);
            return this;
        }

        public NotifyURL end() {
            return notifyURL;
        }
    }

    public class NotifyURL extends AbsURL {
        private String from;
        private String to;
        /**
         * `from`, `to` and `sentid` stay null until set, and `String.format` writes them as
         * "null".
         */
        private String type = "none";
        private String sentid;

        @Override public String url() {
            URLBuilder urlBuilder = getInstance();
            return urlBuilder.serverNtf
                    + String.format(notifyPattern, urlBuilder.langCountry, from, to, type, sentid, MainApplication.ANDROID_ID, Commons.getToken(null));
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public void setTo(String to) {
            this.to = to;
        }

        public void setSent(String sent) {
            // An empty id becomes "0"; a null id throws.
            this.sentid = sent.isEmpty() ? "0" : sent;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
