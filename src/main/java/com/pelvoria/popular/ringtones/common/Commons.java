/*
 * Static helpers shared across the ringtone app, covering several areas. It keeps process-wide
 * caches of online default, bundled offline, favorite and downloaded ringtones, each filled on
 * first read. It copies and caches files on external storage or in the app cache, sets
 * URLBuilder's endpoints and builds request tokens, and picks the fastest storage and API hosts.
 * Download state flows from preferences through dataDownloaded into other lists via
 * processSetDownloadRingtone. processBestStorage returns at once unless commonInfo is set.
 * destroyData and the remote-config callback null the caches so the next read reloads them.
 */
package com.pelvoria.popular.ringtones.common;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.pelvoria.popular.ringtones.MainApplication;
import com.pelvoria.popular.ringtones.R;
import com.pelvoria.popular.ringtones.listener.RingActionListener;
import com.pelvoria.popular.ringtones.model.CommonInfo;
import com.pelvoria.popular.ringtones.model.Ringtone;
import com.pelvoria.popular.ringtones.reference.RingtonePreferences;
import com.pelvoria.popular.ringtones.request.HttpGetService;
import com.pelvoria.popular.ringtones.request.HttpRequest;
import com.pelvoria.popular.ringtones.request.URLBuilder;
import com.pelvoria.popular.ringtones.ringenum.SET_TYPE;
import com.pelvoria.popular.ringtones.service.NotificationJobService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Commons {
    /**
     * Codes are lowercase and wrapped in commas so a lookup of ",cc," matches only a whole
     * two-letter code, never part of one.
     */
    public static final String EU_REGION = ",al,ad,at,by,be,ba,bg,hr,cy,cz,dk,ee,fo,fi,fr,de,gi,gr,hu,is,ie,im,it,rs,lv,li,lt,lu,mk,mt,md,mc,me,nl,no,pl,pt,ro,ru,sm,rs,sk,si,es,se,ch,ua,gb,va,rs,kr,ja,ml,so,ng,ci,uz,au,ye,mr,bf,ly,sn,";
    /**
     * Same comma-wrapped format as EU_REGION; getServers uses it to fall back to the "ASI" entry
     * of a server string.
     */
    public static final String ASIA_REGION = ",af,am,az,bh,bd,bt,bn,kh,cn,cx,cc,io,ge,hk,id,ir,iq,il,jo,kz,kw,kg,la,lb,mo,my,mv,mn,mm,np,kp,om,ps,ph,qa,sa,sg,lk,sy,tw,tj,th,tr,tm,ae,vn,";
    private static final String DIR_TXT = "txt";
    private static final String FILE_DATA_FAVORITE_JSON = "data_favorite.json";
    private static final String DATA_FILE = "infodata.json";

    /**
     * Cached sorted online defaults; null means not loaded yet, and an empty list stays cached
     * until something sets this back to null.
     */
    public static List<Ringtone> defaultOnlineRingtones;
    /**
     * Offline defaults and favorites are reloaded whenever they are null or empty, unlike the
     * online list.
     */
    private static List<Ringtone> defaultOfflineRingtones, favoriteRingtones;
    /**
     * Downloaded ringtones with existing files, newest index first; null forces a rebuild from
     * preferences in dataDownloaded.
     */
    public static List<Ringtone> listDownloads;
    public static CommonInfo commonInfo;
    /**
     * Starts at 1; resetPlayCounter returns it to 1 and upPlayCounter increments it with no upper
     * bound.
     */
    private static int playCounter = 1;
    private static final Pattern EMAIL_PATTERN = Pattern
            .compile("^[_a-zA-Z0-9-+]+(\\.[_a-zA-Z0-9-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*(\\.[a-zA-Z]{2,})$");

    private static final String DIR_ANDROID = "Android";
    private static final String DIR_DATA = "data";
    private static final String DIR_FILES = "mp3files";
    /**
     * Pattern gives day, month and four-digit year with no separators, eight characters in all.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMMyyyy");
    public static final String CLOSE_DETAIL_INTENT = "CloseDetailActivity";
    public static final String UpdateListView = "UpdateListView";
    public static final String UpdateDownloadList = "UpdateDownload";
    public static String TOPDOWNKEY;
    public static String TOPNEWKEY;
    public static final String RESET_CONFIRM = "confirmResetRingtone";
    public static final String keyNotGetBroadCast = "keyNotGetBroadCast";

    /**
     * String values used as playback states; dataDownloaded sets every downloaded ringtone to
     * stop.
     */
    public static class Status {
        public static final String stop = "stop", playing = "playing", pause = "pause", online = "Online", resume = "Resume", error = "error";
    }

    public static int getPlayCounter(){
        return playCounter;
    }

    public static void resetPlayCounter(){
        playCounter = 1;
    }

    public static void upPlayCounter(){
        playCounter++;
    }

    /**
     * Routes to the three-argument LOG: one string becomes the message with an empty tag, two or
     * more use the first as tag and second as message, and any further strings are dropped.
     */
    public static void LOG(Throwable throwable, String... logs) {
        if (logs != null && logs.length > 0) {
            if (logs.length == 1) {
                LOG("", logs[0], throwable);
            } else if (logs.length > 1) {
                LOG(logs[0], logs[1], throwable);
            }
        } else
            LOG("", "Error: ", throwable);
    }

    public static void LOG(String... strings) {
        LOG(null, strings);
    }

    /**
     * Turns each object into its string form ("null" for a null element) and passes the array to
     * the String overload.
     */
    public static void LOG(Object... strings) {
        List<String> arr = new ArrayList<>();
        for(Object obj : strings){
            arr.add(obj+"");
        }
        LOG(arr.toArray(new String[arr.size()]));
    }

    /**
     * After reading one line of the stream and closing it, assigns every static endpoint and
     * format pattern on URLBuilder. writeMp3file's download URL relies on these values. The stream
     * may be null, in which case only the assignments run.
     */
    public static void initPrivateKey(InputStream is) {
        if (is != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            try {
                br.readLine();
            } catch (IOException e) {
                LOG(e, "Exception");
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    LOG(e, "Exception");
                }
            }
        }
        URLBuilder.urlCountry = "https://ipinfo.io/country";

        URLBuilder.urlServerInfo = "https://s3-us-west-2.amazonaws.com/configstorage/YOUR_APP_IDgz_data.json";
        URLBuilder.urlServerInfo2 = "https://config-mirror.example/configs/YOUR_APP_IDgz_data.json";
        URLBuilder.urlDefaultInfo = "https://s3-us-west-2.amazonaws.com/configstorage/default/YOUR_BASE_APP_IDgz_data.json";
        URLBuilder.DEFAULT_SERVER = "http://api.example/minringtone/rest/";
        URLBuilder.SERVER_FAILED = "http://203.0.113.10/ringtoneprogz/rest/";
        URLBuilder.DEFAULT_SERVER_NTF = "http://notify.example/notification/rest/";
        URLBuilder.DEFAULT_STORAGE = "http://storage.example/";
        URLBuilder.STORAGE_CONF1 = "http://203.0.113.11/ringstorage/";
        URLBuilder.STORAGE_CONF2 = "http://203.0.113.12/ringstorage/";
        // Storage fallback starts equal to the first storage host; processBestStorage later
        // replaces both with the fastest measured host.
        URLBuilder.STORAGE_FAILED = URLBuilder.STORAGE_CONF1;
        URLBuilder.ringtoneSearchPattern = "%s?q=%s&lang=%s&offset=%s&limit=%s&mobileid=%s&token=%s&appid="
                + "YOUR_APP_ID";
        URLBuilder.keywordPattern = "statistic?lang=%s&type=keyword&mobileid=%s&token=%s&appid="
                + "YOUR_APP_ID";
        URLBuilder.notifyPattern = "notifies?lang=%s&os=android&firstopen=%s&lastopen=%s&type=%s&sentid=%s&mobileid=%s&token=%s&appid="
                + "YOUR_APP_ID";
        URLBuilder.downloadPattern = "download/%s?lang=%s&mobileid=%s&token=%s&appid="
                + "YOUR_APP_ID";
        URLBuilder.categoryPattern = "categories?lang=%s&mobileid=%s&token=%s&appid="
                + "YOUR_APP_ID";
        URLBuilder.ringtoneOfCatePattern = "ringtones?cat=%s&lang=%s&offset=%s&limit=%s&order=downDate_desc&mobileid=%s&token=%s&appid="
                + "YOUR_APP_ID";
        URLBuilder.topdownPattern = "ringtopdown?lang=%s&mobileid=%s&token=%s&appid="
                + "YOUR_APP_ID";
        URLBuilder.topnewPattern = "ringtopnew?lang=%s&mobileid=%s&token=%s&appid="
                + "YOUR_APP_ID";
        URLBuilder.moreAppPattern = "apps?lang=%s&os=android&mobileid=%s&token=%s&appid="
                + "YOUR_BASE_APP_ID";
        URLBuilder.clickadvertis = "clickadvertis?advid=%s&lang=%s&mobileid=%s&token=%s&appid="
                + "YOUR_APP_ID";
        URLBuilder.feedbackPattern = "feedback?content=%s&lang=%s&mobileid=%s&token=%s&appid="
                + "YOUR_APP_ID";
        URLBuilder.likePattern = "like/%s?type=like&lang=%s&mobileid=%s&token=%s&appid="
                + "YOUR_APP_ID";
        URLBuilder.requestRingtone = "requirering?type=%s&title=%s&singer=%s&email=%s&lang=%s&mobileid=%s&token=%s&appid="
                + "YOUR_APP_ID";
        URLBuilder.originStoragePattern = "http://origin.example/originstorage/get-storage.php?lang=%s&appid="
                + "YOUR_APP_ID";
    }

    /**
     * Like initPrivateKey, consumes one line of the stream and closes it, then builds the token
     * from UTC time and a random number.
     */
    public static String getToken(InputStream is) {
        if (is != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            try {
                br.readLine();
            } catch (IOException e) {
                LOG(e, "Exception");
            } finally {
                try {
                    is.close();
                } catch (IOException e1) {
                    LOG(e1, "Exception");
                }
            }
        }
        // Generate Token
        int randPre = randInt(10000, 99999);
        Calendar c = getGreenwichMeanTime();
        // Day, hour and minute are each padded to two digits and parsed as one int, then 112233 is
        // added numerically before string concatenation starts. For example, day 5, 09:07 UTC
        // gives "050907", which parses as 50907 and plus 112233 is 163140. With randPre 12345 and
        // 12345 % 9 = 6, the token is "163140123456".
        return Integer.parseInt(getDValue(c.get(GregorianCalendar.DATE), 2) + getDValue(c.get(GregorianCalendar.HOUR_OF_DAY), 2)
                + getDValue(c.get(GregorianCalendar.MINUTE), 2)
                + "") + 112233 + String.valueOf(randPre) + (randPre % 9);
    }

    /**
     * Pads with a single leading zero only, which suffices for total 2. For example, 7 becomes
     * "07" while 12 stays "12".
     */
    private static String getDValue(int val, int total) {
        if (String.valueOf(val).length() < total)
            return "0" + String.valueOf(val);
        return String.valueOf(val);
    }

    /**
     * Both bounds are included; with 10000 and 99999 the range size passed to nextInt is 90000, so
     * results are always five digits.
     */
    private static int randInt(int min, int max) {
        Random rand = new SecureRandom();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        return rand.nextInt((max - min) + 1) + min;

    }

    public static String convertAbbreviateNumber(Object value) {
        int number = Integer.valueOf(value.toString());
        if (number >= 1000 && number < 1000000) {
            // Example: 1500 gives "1.5K", and 1234567 gives "1.23M". Values under 1000, negatives
            // included, come back as value's own string. value must parse as an int.
            return buildResultAbbreviateNumber(String.valueOf((float) number / 1000), "K");
        } else if (number >= 1000000) {
            return buildResultAbbreviateNumber(String.valueOf((float) number / 1000000), "M");
        }
        return String.valueOf(value);
    }

    private static String buildResultAbbreviateNumber(String str, String abbre) {
        // Keeps at most two digits after the point by truncation, not rounding. For example,
        // "1.239" becomes "1.23K", while "1.5" has length minus index 2 and is kept whole.
        int index = str.indexOf(".");
        if (str.length() - index > 3)
            return str.substring(0, index + 3).concat(abbre);
        return str.concat(abbre);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * Scans every running service the ActivityManager reports and matches on the fully qualified
     * class name.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shifts the instant back by the zone and daylight offsets while the calendar keeps the local
     * zone, so its fields read as UTC wall-clock time. For example, at 14:00 in a UTC+2 zone the
     * fields show 12:00. getToken reads these fields.
     */
    private static Calendar getGreenwichMeanTime() {
        Calendar c = GregorianCalendar.getInstance();
        c.setLenient(false);
        // fetch the current time
        final long instant = System.currentTimeMillis();
        // calculate local ms off of midnight, and subtract from
        // local time to get GMT
        final int localOffset = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
        c.setTimeInMillis(instant - localOffset);
        return c;
    }

    public static List<Ringtone> dataDefaultOnline() {
        if (defaultOnlineRingtones == null) {
            if (RingtonePreferences.getInstance().isActiveServer()) {
                try {
                    // The preference set's toString gives "[a, b, ...]", which stringToItems
                    // parses as a JSON array when each stored string is a JSON object. The list is
                    // then sorted by ascending index.
                    defaultOnlineRingtones = stringToItems(RingtonePreferences.getInstance().getStringSet(RingtonePreferences.ReferenceKey.DEFAULT_ONLINE_CACHE_DATA).toString(), null, Ringtone.getListType());
                    Collections.sort(defaultOnlineRingtones, new ComparatorRingtone(true));
                } catch (Exception e) {
                    LOG(e, "load default online error: ");
                    defaultOnlineRingtones = new ArrayList<>();
                }
            } else {
                // With the server inactive an empty list is cached, and it stays empty until
                // defaultOnlineRingtones is set back to null.
                defaultOnlineRingtones = new ArrayList<>();
            }
        }
        return defaultOnlineRingtones;
    }

    public static List<Ringtone> dataDefaultOffline(Context context) {
        if (defaultOfflineRingtones == null || defaultOfflineRingtones.isEmpty()) {
            try {
                // The asset stream is closed inside getString; a missing asset lands in the catch
                // and yields an empty list.
                String str = getString(context.getAssets().open(DATA_FILE));
                defaultOfflineRingtones = stringToItems(str, null, Ringtone.getListType());
            } catch (IOException e) {
                LOG(e, "IOException");
                defaultOfflineRingtones = new ArrayList<>();
            }
        }
        return defaultOfflineRingtones;
    }

    /**
     * Every line, the last included, gets a trailing newline; on a read error the text gathered so
     * far is returned, and the stream is always closed.
     */
    public static String getString(InputStream inputStream) {
        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder total = new StringBuilder();
        String line;
        try {
            while ((line = r.readLine()) != null) {
                total.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return total.toString();
    }

    /**
     * Takes the last path segment of the URL and cuts it at the first ".mp3". It removes "music"
     * and spaces, lowercases the rest and adds a type prefix. For example, ".../music Song.mp3"
     * for ALARM becomes "alm_song.mp3". A name starting with ".mp3" is kept whole because the
     * check needs an index above 0.
     */
    private static String buildName(Ringtone ring, SET_TYPE set_type) {
        String fileName, songName;
        String url = ring.getUrl();
        if (url.indexOf("/") >= 0)
            fileName = url.substring(url.lastIndexOf("/") + 1);
        else
            fileName = url;
        if (fileName.indexOf(".mp3") > 0)
            songName = fileName.substring(0, fileName.indexOf(".mp3"));
        else
            songName = fileName;
        return getShortName(set_type) + "_" + songName.replace("music", "").replace(" ", "").toLowerCase() + ".mp3";
    }

    /**
     * ALARM, NOTIFICATION and DOWNLOAD get their own prefixes; every other type falls back to
     * "ring".
     */
    private static String getShortName(SET_TYPE set_type) {
        if (set_type == SET_TYPE.ALARM)
            return "alm";
        else if (set_type == SET_TYPE.NOTIFICATION)
            return "ntf";
        else if (set_type == SET_TYPE.DOWNLOAD)
            return "down";
        return "ring";
    }

    /**
     * Writes to the type's folder under the external storage root only when write permission is
     * granted and storage is mounted. Otherwise it writes to cache/mp3files/<folder>. Returns null
     * when writeMp3file fails.
     */
    public static File copyRing(Context context, Ringtone ring, SET_TYPE typeSet) {
        File dirSdcard;
        boolean permission = (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (permission && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dirSdcard = buildPath(Environment.getExternalStorageDirectory(), typeSet.getFolder());
        } else {
            dirSdcard = buildPath(context.getCacheDir(), DIR_FILES, typeSet.getFolder());
        }
        return writeMp3file(ring, dirSdcard, buildName(ring, typeSet));
    }

    public static File writeMp3file(Ringtone ring, File dir, String fileName) {
        InputStream finalInputStream = null;
        OutputStream output = null;
        try {
            File file = new File(dir, fileName);
            // An existing file of the same name is returned as is, so a copy for the same ringtone
            // and type is made only once.
            if (file.exists())
                return file;
            file.createNewFile();
            // A readable local file path is preferred; only without it is the ringtone fetched
            // from the download endpoint.
            String localFile = ring.getFile();
            if (!TextUtils.isEmpty(localFile)) {
                File f = new File(localFile);
                if (f.exists()) {
                    finalInputStream = new FileInputStream(f);
                }
            }
            if (finalInputStream == null)
                finalInputStream = HttpRequest.sendGetInputStream(URLBuilder.getInstance().download().with(ring.getUrl()).url());
            if (finalInputStream != null) {
                output = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int size;
                // Copies in 1 KB chunks until read returns 0 or -1.
                while ((size = finalInputStream.read(buffer)) > 0) {
                    output.write(buffer, 0, size);
                }
                output.flush();
                output.close();
                finalInputStream.close();
                return new File(dir, fileName);
            } else {
                // Nothing was fetched: the empty file goes, or the early return above would reuse it.
                file.delete();
                return null;
            }
        } catch (Exception e) {
            // On any error the streams are closed and the partly written file is removed so the
            // early return above does not reuse it.
            LOG(e, Commons.class.getName(), "Error save " + ring.toString());
            try {
                if (output != null)
                    output.close();
                if (finalInputStream != null)
                    finalInputStream.close();
            } catch (IOException e1) {
                LOG(e1, "writeMp3file Close Error");
            }
            File file = new File(dir, fileName);
            if (file.exists())
                file.delete();
            return null;
        }
    }

    /**
     * External location is Android/data/<packName>/mp3files/<folder>, falling back to
     * cache/mp3files/<folder> without permission or mounted storage.
     */
    private static File dirCache(Context context, String folder, String packName) {
        File dir;
        boolean permission = (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!permission || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            dir = buildPath(context.getCacheDir(), DIR_FILES, folder);
        else
            dir = buildPath(Environment.getExternalStorageDirectory(), DIR_ANDROID, DIR_DATA, packName, DIR_FILES,
                    folder);
        return dir;
    }

    /**
     * Creates each missing level as it goes and returns null only when base is null. For example,
     * (cache, "mp3files", "txt") yields cache/mp3files/txt.
     */
    public static File buildPath(File base, String... segments) {
        File cur = base;
        for (String segment : segments) {
            if (cur == null) {
                return null;
            }
            cur = new File(cur, segment);
            if (!cur.exists())
                cur.mkdirs();
        }
        if (!cur.exists())
            cur.mkdirs();
        return cur;
    }

    /**
     * Synchronized on the class so two writes to the cache folder do not interleave. An existing
     * file is deleted and recreated, so each call replaces the whole content and adds a trailing
     * newline.
     */
    public static synchronized boolean writeFileCache(Context context, String fileName, String data) {
        FileOutputStream fos = null;
        BufferedWriter bufferedWriter = null;
        try {
            File file = getCacheFileText(context, fileName);

            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    LOG(e, "WriteFileCache Error: " + e.getMessage());
                    return false;
                }
            } else {
                File folder = file.getParentFile();
                file.delete();
                file = new File(folder, fileName);
                file.createNewFile();
            }
            fos = new FileOutputStream(file);
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(fos));
            bufferedWriter.write(data);
            bufferedWriter.newLine();
            // Closed here, so a failure to write out the buffered data reports false.
            bufferedWriter.close();
            return true;
        } catch (Exception e) {
            LOG(e, "WriteFileCache Error: " + e.getMessage());
            return false;
        } finally {
            // Runs after the explicit close on success too; closing an already closed writer or
            // stream again has no effect.
            try {
                if (bufferedWriter != null)
                    bufferedWriter.close();
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                LOG(e, "WriteFileCache Close Error: " + e.getMessage());
            }
        }
    }

    private static File getCacheFileText(Context context, String fileName) {
        return getCacheFile(context, fileName, DIR_TXT);
    }

    private static File getCacheFile(Context context, String fileName, String subDir) {
        // The folder name uses the Java package of this class, not the application's package name.
        File dir = dirCache(context, subDir, Commons.class.getPackage().getName());
        return new File(dir, fileName);
    }

    /**
     * Returns "" when the file is missing or any error occurs; getString closes the stream.
     */
    private static String readTxtFileCache(Context context, String fileName) {
        FileInputStream inputStream = null;
        try {
            File file = getCacheFileText(context, fileName);
            if (!file.exists()) {
                return "";
            }
            inputStream = new FileInputStream(file);
            return getString(inputStream);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Skips String elements that are empty after trimming, so no doubled delimiters appear. For
     * example, ["a", " ", "b"] with "," gives "a,b". Other element types are added through
     * toString.
     */
    public static String join(CharSequence delimiter, Iterable<?> item) {
        StringBuilder builder = new StringBuilder();
        for (Object element : item) {
            if (element instanceof String) {
                String obj = (String) element;
                if (obj.trim().isEmpty())
                    continue;
            }
            if (builder.length() > 0)
                builder.append(delimiter);
            builder.append(element.toString());
        }
        return builder.toString();
    }

    /**
     * With a non-empty root, str must be a JSON object and the array under that key is what Gson
     * parses. Empty or null input, or any parse error, returns an empty list.
     */
    public static <T> List<T> stringToItems(String str, String root, Type type) {
        List<T> list = new ArrayList<>();
        if (str != null && !str.isEmpty()) {
            JSONObject obj;
            try {
                if (root != null && !root.isEmpty()) {
                    obj = new JSONObject(str);
                    JSONArray arr = obj.getJSONArray(root);
                    str = arr.toString();
                }
                Gson gson = new Gson();
                list = gson.fromJson(str, type);
            } catch (Exception e) {
                LOG(e, Commons.class.getName(), "Exception");
            }
        }
        return list;
    }

    /**
     * Reads favorites from the txt cache file when the cached list is null or empty, then passes
     * it through processSetDownloadRingtone, which updates the items' online and file state in
     * place.
     */
    public static List<Ringtone> getRingtoneFavorite(Context context) {
        if (favoriteRingtones == null || favoriteRingtones.isEmpty()) {
            synchronized (Commons.class){
                String strData = readTxtFileCache(context, Commons.FILE_DATA_FAVORITE_JSON);
                favoriteRingtones = stringToItems(strData, null, Ringtone.getListType());
            }
        }
        return processSetDownloadRingtone(favoriteRingtones);
    }

    /**
     * Nulls the cache after writing so the next getRingtoneFavorite rereads the file.
     */
    public static void saveRingtoneFavorite(Context context, List<Ringtone> ringtones) {
        writeFileCache(context, Commons.FILE_DATA_FAVORITE_JSON, ringtones.toString());
        favoriteRingtones = null;
    }

    /**
     * Builds the download list once from preferences. It sorts ascending by index, keeps the first
     * entry per id whose file still exists, and renumbers kept entries from 1. If any were
     * dropped, it stores only the kept ones back, then sorts descending. For example, indexes
     * 1,2,3 with file 2 missing become 1,2, stored, and returned as 2,1.
     */
    public static List<Ringtone> dataDownloaded() {
        if (listDownloads == null)
            synchronized (Commons.class) {
                RingtonePreferences ref = RingtonePreferences.getInstance();
                Set<String> set = ref.getStringSet(RingtonePreferences.ReferenceKey.RINGTONE_CACHE_DATA);
                if (set.isEmpty())
                    listDownloads = new ArrayList<>();
                else {
                    List<Ringtone> listFiles = new ArrayList<>();
                    List<Ringtone> data = stringToItems(set.toString(), null, Ringtone.getListType());
                    Collections.sort(data, new ComparatorRingtone(true));
                    Set<String> idCheck = new HashSet<>();
                    int index = 1;
                    for (Ringtone r : data) {
                        String fileUrl = r.getFile();
                        if (!idCheck.contains(r.getId()) && new File(fileUrl).exists()) {
                            Ringtone ringtone = r.online(false).setStatus(Status.stop).setIndex(index);
                            listFiles.add(ringtone);
                            idCheck.add(r.getId());
                            index++;
                        }
                    }
                    if (listFiles.size() != data.size()) {
                        Set<String> all = new HashSet<>();
                        for (Ringtone r : listFiles) {
                            all.add(r.toString());
                        }
                        ref.putStringSet(RingtonePreferences.ReferenceKey.RINGTONE_CACHE_DATA, all);
                    }
                    Collections.sort(listFiles, new ComparatorRingtone(false));
                    listDownloads = listFiles;
                }
            }
        return listDownloads;
    }

    /**
     * Runs in two passes, matching items against dataDownloaded through the list's equality:
     * first, offline items missing from the downloads are reset; second, matched items get the
     * downloaded file, offline state and the download's built code.
     */
    public static List<Ringtone> processSetDownloadRingtone(List<Ringtone> lstRing) {
        List<Ringtone> ringtonesDown = dataDownloaded();
        for (Ringtone r : lstRing) {
            // A ringtone marked before whose download is gone is online again, with no file.
            if (!r.isOnline() && !ringtonesDown.contains(r))
                r.online(true).file("");
        }
        for (Ringtone r : ringtonesDown) {
            int index = lstRing.indexOf(r);
            if (index >= 0) {
                Ringtone r1 = lstRing.get(index);
                r1.online(false).file(r.getFile()).setCode(r.buildCode());
            }
        }
        return lstRing;
    }

    /**
     * Removes the MediaStore row for the path before the file itself. The listener is notified
     * only when the file is gone afterwards, either already absent or deleted.
     */
    public static void deleteRing(Context context, String pathRing, RingActionListener listener) {
        boolean del = false;
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(pathRing);
        context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{pathRing});
        File f = new File(pathRing);
        if (f.exists()) {
            if (f.delete())
                del = true;
        } else
            del = true;
        if (listener != null && del)
            try {
                listener.onCompleted();
            } catch (IOException e) {
                LOG(e, "Delete Ringtone failed.");
            }
    }

    /**
     * Every other LOG overload ends in this method.
     */
    public static void LOG(String tag, String message, Throwable e) {
    }

    /**
     * Processes the list from the start and stops at the first element that is not a ringtone, so
     * later elements are left unchanged. Matched items are marked offline with the downloaded file
     * path.
     */
    public static void checkDownloadedRing(List<Ringtone> ringtoneList) {
        List<Ringtone> ringtonesDown = dataDownloaded();
        for (Ringtone r : ringtoneList) {
            if (!r.isRingtone())
                break;
            int index = ringtonesDown.indexOf(r);
            if (index >= 0) {
                r.online(false).file(ringtonesDown.get(index).getFile());
            }
        }
    }

    /**
     * Orders by getIndex, ascending when isASC is true and descending otherwise; dataDownloaded
     * uses both directions.
     */
    public static class ComparatorRingtone implements Comparator<Ringtone> {
        private boolean isASC = true;

        public ComparatorRingtone(boolean isASC) {
            this.isASC = isASC;
        }

        @Override
        public int compare(Ringtone o1, Ringtone o2) throws ClassCastException {
            if (isASC)
                return o1.getIndex().compareTo(o2.getIndex());
            else
                return o2.getIndex().compareTo(o1.getIndex());
        }
    }

    /**
     * The channel's name and description are both the app name, under
     * MainApplication.NOTIFICATION_CHANNEL_ID.
     */
    public static void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.app_name);
            String description = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(MainApplication.NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void scheduleJob(Context context, long delay) {
        try {
            ComponentName serviceName = new ComponentName(context, NotificationJobService.class);
            JobInfo.Builder builder = new JobInfo.Builder(0, serviceName);
            builder.setMinimumLatency(delay * 1000);
            builder.setOverrideDeadline((delay + 60) * 1000);
            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            jobScheduler.schedule(builder.build());
        } catch (Exception e) {
            LOG(e);
        }
    }

    /**
     * Fetches only before the first fetch or after a failed one, so a successful fetch is not
     * repeated in this process.
     */
    public static void loadFirebaseRemoteConfig(Activity activity) {
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // fetch only if not fetched yet or the last fetch failed
        if (firebaseRemoteConfig.getInfo().getLastFetchStatus() == FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET || firebaseRemoteConfig.getInfo().getLastFetchStatus() == FirebaseRemoteConfig.LAST_FETCH_STATUS_FAILURE) {
            // Default XML
            firebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

            // Fetch stored values within background thread
            firebaseRemoteConfig.fetch().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        // activate fetched data
                        firebaseRemoteConfig.activateFetched();
                        // The key carries the package name with dots as underscores, for example
                        // "configs_a_b" for package a.b.
                        final String configs = firebaseRemoteConfig.getString(getFirebaseRemoteKey(activity.getApplicationContext(), "configs"));
                        // The new configuration is applied only when the value has no "&quot;"
                        // entity and the current server string contains "min".
                        if (!configs.contains("&quot;") && RingtonePreferences.getInstance().getServer().contains("min")) {
                            final MainApplication application = (MainApplication) activity.getApplication();
                            final CommonInfo commonInfo = MainApplication.saveConfiguration(configs);
                            // Applying the config, dropping the online defaults and clearing the
                            // HTTP cache run off the callback's thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // save configuration for business
                                    MainApplication.processAfterSaveConfig(application, commonInfo);
                                    // reset default ringtone online on new server
                                    defaultOnlineRingtones = null;
                                    // clear cached data of server
                                    HttpGetService.clearCache();
                                }
                            }).start();
                        }
                    }
                }
            });
        }
    }

    /**
     * checkServ holds entries like "TAG:host1,host2;", and the country code is looked up first,
     * then EU, then ASI, then OT. For example, "VN:h1,h2;OT:h3" with "vn" finds index 0 and ";" at
     * 8, so substring(3, 8) gives ["h1","h2"]. Without a ";" the hosts run to the end. The OT
     * retry stops recursion, and an unmatched OT returns an empty list.
     */
    private static List<String> getServers(String cc, String checkServ) {
        List<String> listServer = new ArrayList<>();
        // check server by local country
        String tagLocal = cc.toUpperCase();
        int index = checkServ.indexOf(tagLocal);
        if (index >= 0) {
            int lastIndex = checkServ.indexOf(";", index + 2);
            // index + 3 skips a two-letter tag and its one separator character.
            String content = checkServ.substring(index + 3, lastIndex <= 0 ? checkServ.length() : lastIndex);
            listServer = Arrays.asList(content.split(","));
            return listServer;
        }
        // check server by region is EU
        if (EU_REGION.contains(",".concat(cc.toLowerCase()).concat(","))) {
            index = checkServ.indexOf("EU"); //get EU region
            if (index >= 0) {
                int lastIndex = checkServ.indexOf(";", index + 2);
                String content = checkServ.substring(index + 3, lastIndex <= 0 ? checkServ.length() : lastIndex);
                listServer = Arrays.asList(content.split(","));
                return listServer;
            }
        }
        // check server by region is ASIA
        if (ASIA_REGION.contains(",".concat(cc.toLowerCase()).concat(","))) {
            index = checkServ.indexOf("ASI"); //get Asia region
            if (index >= 0) {
                int lastIndex = checkServ.indexOf(";", index + 2);
                // The tag has three letters, so its hosts start four characters after it.
                String content = checkServ.substring(index + 4, lastIndex <= 0 ? checkServ.length() : lastIndex);
                listServer = Arrays.asList(content.split(","));
                return listServer;
            }
        }
        // get default list server
        if (!"OT".equalsIgnoreCase(cc))
            return getServers("OT", checkServ);
        return listServer;
    }

    /**
     * Runs on a new thread and does nothing until commonInfo is loaded. For storage and then API
     * hosts, a single candidate is used directly; with several, each check file is timed and the
     * fastest non-failing one wins. A result of -1 counts as a failure, and only times under
     * 100000 are accepted. If none qualify, URLBuilder keeps its current values.
     */
    public static void processBestStorage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commonInfo == null) { // load not done
                    return;
                }
                final String tag = RingtonePreferences.getInstance().getCountry().toUpperCase();
// ------------- Process for Storage -------------
                List<String> listSV = getServers(tag, commonInfo.getCheckStorage());
                long allLong = System.currentTimeMillis();
                long minLong = 100000;
                String bestSV = "";
                String errorUrl = "";
                if (listSV.size() == 1) {
                    bestSV = listSV.get(0);
                } else if (listSV.size() > 1) {
                    for (String sv : listSV) {
                        // test the ping time of sv
                        long timePing = HttpGetService.timeToGetFile(sv.concat("/ringstorage/check.txt"));
                        if (timePing == -1) // error storage
                            errorUrl += "," + sv;
                        else if (timePing < minLong) {
                            minLong = timePing;
                            bestSV = sv;
                        }
                    }
                    LOG("errorUrl: " + errorUrl);
                    LOG("All time: " + (System.currentTimeMillis() - allLong) + "ms");
                }
                if (!isEmpty(bestSV)) {
                    // Storage URL and its fallback are set together so both point at the chosen
                    // host.
                    URLBuilder.STORAGE_CONF1 = bestSV.concat("/ringstorage/");
                    URLBuilder.STORAGE_FAILED = URLBuilder.STORAGE_CONF1;
                    LOG("Best Url: " + URLBuilder.STORAGE_FAILED);
                }
// ------------- Process for Server -------------
                List<String> listServ = getServers(tag, commonInfo.getCheckServer());
                bestSV = "";
                minLong = 100000;
                if (listServ.size() == 1) {
                    bestSV = listServ.get(0);
                } else if (listServ.size() > 1) {
                    errorUrl = "";
                    allLong = System.currentTimeMillis();
                    for (String sv : listServ) {
                        // test the ping time of sv
                        long timePing = HttpGetService.timeToGetFile(sv.concat("/ringtonegz/check.txt"));
                        if (timePing == -1) // error Server
                            errorUrl += "," + sv;
                        else if (timePing < minLong) {
                            minLong = timePing;
                            bestSV = sv;
                        }
                    }
                    LOG("errorSV: " + errorUrl);
                    LOG("All time SV: " + (System.currentTimeMillis() - allLong) + "ms");
                }
                if (!isEmpty(bestSV)) {
                    URLBuilder.SERVER_FAILED = bestSV + "/ringtoneprogz/rest/";
                    LOG("Best SV: " + URLBuilder.SERVER_FAILED);
                }
            }
        }).start();
    }

    /**
     * Appends the package name with dots replaced by underscores. For example, key "configs" in
     * package a.b gives "configs_a_b".
     */
    public static String getFirebaseRemoteKey(Context context, String key) {
        return key + "_" + context.getPackageName().replace(".", "_");
    }

    public static boolean isEmailValid(String email) {
        return !isEmpty(email) && EMAIL_PATTERN.matcher(email).matches();
    }

    /**
     * Formats the current local time with the shared ddMMyyyy format.
     */
    public static String getCurrentDate() {
        return getStringDate(Calendar.getInstance(Locale.getDefault()).getTime());
    }

    public static String getStringDate(Date date) {
        return simpleDateFormat.format(date);
    }

    /**
     * Clears only the online, offline and download caches; favorites and commonInfo are kept.
     */
    public static void destroyData() {
        defaultOnlineRingtones = null;
        defaultOfflineRingtones = null;
        listDownloads = null;
    }
}
