/*
 * Supplies fallback keywords, ringtones and categories for each country from text files unpacked
 * out of a raw zip resource into cache/files. initializationDataManager unpacks only when topnew.d
 * is missing, and unzipDataFile removes that file on error so the next start tries again. Each
 * loader reads a whole file and returns the payload of the first line that starts with the stored
 * country code. When no line matches, it uses the last "OT:" line instead. Payloads are records
 * separated by ';' whose fields are separated by '|', and read failures are logged and give empty
 * lists.
 */
package com.pelvoria.popular.ringtones.common;

import static com.pelvoria.popular.ringtones.common.Commons.LOG;

import android.content.Context;
import android.os.Build;

import com.pelvoria.popular.ringtones.MainApplication;
import com.pelvoria.popular.ringtones.R;
import com.pelvoria.popular.ringtones.model.Category;
import com.pelvoria.popular.ringtones.model.Ringtone;
import com.pelvoria.popular.ringtones.reference.RingtonePreferences;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DefaultDataManager {
    private static String TAG = "DefaultDataManager";

    /**
     * Each value lists country codes between commas; getSecondCountry returns the key whose list
     * contains a given code.
     */
    private static Map<String, String> dataCountries = new HashMap<>();
    /**
     * Byte count copied per read when extracting zip entries.
     */
    private static int UNZIP_BUFFER = 2048;
    public static final String DIR_FILES = "files";

    static {
        dataCountries.put("TW", ",CN,HK,");
        dataCountries.put("TP", ",BR,AO,");
        dataCountries.put("ES", ",AR,CO,CR,MX,PA,UY,EC,");
        dataCountries.put("NL", ",BE,");
    }

    /**
     * topnew.d acts as the marker for a completed unpack, because unzipDataFile deletes it on
     * failure.
     */
    public static void initializationDataManager(Context context) {
        File directory = Commons.buildPath(context.getCacheDir(), DIR_FILES);
        File data = new File(directory, "topnew.d");
        if (!data.exists()) {
            unzipDataFile(context);
        }
    }

    /**
     * A null context falls back to the application context. A missing or unreadable file throws,
     * is logged, and yields an empty list.
     */
    private static List<String> loadDefaultData(Context context, String fileName) {
        try {
            if (context == null) {
                context = MainApplication.getInstance().getApplicationContext();
            }

            File directory = Commons.buildPath(context.getCacheDir(), DIR_FILES);
            File data = new File(directory, fileName);
            // Files.readAllLines is used only from API level O; older devices use this class's own
            // line reader.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return Files.readAllLines(data.toPath(), Charset.defaultCharset());
            } else {
                return DefaultDataManager.readAllLines(new FileInputStream(data));
            }

        } catch (Exception e) {
            LOG(e, TAG, "loadDefaultData Error: " + fileName);
        }

        return new ArrayList<>();
    }

    public static List<String> loadDefaultKeywords() {
        return loadDefaultKeywords(null);
    }

    /**
     * For example, with country "br" and lines "OT:a, b" and "BR:x,y", this returns ["x","y"].
     * Without the BR line it returns ["a","b"].
     */
    public static List<String> loadDefaultKeywords(Context context) {
        String country = RingtonePreferences.getInstance().getCountry().toUpperCase();
        List<String> values = loadDefaultData(context, "statistic.d");
        String defaultData = "";
        for (String line : values) {
            if (line.startsWith("OT:")) {
                defaultData = line.replace("OT:", "");
            }

            if (line.startsWith(country)) {
                return getKeywords(line, country);
            }
        }

        // No OT line either: no keywords, rather than one empty one.
        return defaultData.isEmpty() ? new ArrayList<String>() : getKeywords(defaultData, "OT");
    }

    /**
     * Every occurrence of "ct:" is removed, not just the prefix. The rest is split on commas and
     * each part trimmed, so "BR:a, ,b" gives ["a","","b"].
     */
    public static List<String> getKeywords(String line, String ct) {
        List<String> result = new ArrayList<>();
        String[] keywords = line.replace(ct + ":", "").split(",");
        for (String key : keywords) {
            result.add(key.trim());
        }
        return result;
    }

    public static List<Ringtone> loadDefaultRingtonesTopnew() {
        return loadDefaultRingtonesTopnew(null);
    }

    public static List<Ringtone> loadDefaultRingtonesTopnew(Context context) {
        return loadDefaultRingtones(context, "topnew.d");
    }

    public static List<Ringtone> loadDefaultRingtonesTopDown() {
        return loadDefaultRingtonesTopDown(null);
    }

    public static List<Ringtone> loadDefaultRingtonesTopDown(Context context) {
        return loadDefaultRingtones(context, "topdown.d");
    }

    /**
     * A matching country line returns at once; otherwise the result is built from the last OT
     * line, or stays empty if there is none.
     */
    private static List<Ringtone> loadDefaultRingtones(Context context, String fileName) {
        String country = RingtonePreferences.getInstance().getCountry().toUpperCase();
        List<String> values = loadDefaultData(context, fileName);
        List<Ringtone> ringtones = new ArrayList<>();
        for (String line : values) {
            if (line.startsWith("OT:")) {
                ringtones = convertDefaultInputToRingtones(line.replace("OT:", ""));
            }

            if (line.startsWith(country)) {
                return convertDefaultInputToRingtones(line.replace(country + ":", ""));
            }
        }

        return ringtones;
    }

    public static List<Category> loadDefaultCategories() {
        return loadDefaultCategories(null);
    }

    private static List<Category> loadDefaultCategories(Context context) {
        String country = RingtonePreferences.getInstance().getCountry().toUpperCase();
        List<String> values = loadDefaultData(context, "categories.d");
        List<Category> defaultCate = new ArrayList<>();
        for (String line : values) {
            if (line.startsWith("OT:")) {
                defaultCate = convertDefaultInputToCategories(line.replace("OT:", ""));
            }

            if (line.startsWith(country)) {
                return convertDefaultInputToCategories(line.replace(country + ":", ""));
            }
        }
        return defaultCate;
    }

    /**
     * Each record must split into exactly two fields. For example, "Rock|r1;Jazz|j2" gives two
     * categories, while "Pop|" becomes "Pop;", splits to one field, and is skipped.
     */
    private static List<Category> convertDefaultInputToCategories(String defaultData) {
        List<Category> result = new ArrayList<>();
        String[] cates = defaultData.split(";");
        for (String cate : cates) {
            String[] kv = cate.replace("|", ";").split(";");
            if (kv.length == 2)
                result.add(Category.newCategory(kv[0], kv[1]));
        }

        return result;
    }

    /**
     * Only records with exactly three '|'-separated fields become ringtones; any other record is
     * dropped.
     */
    private static List<Ringtone> convertDefaultInputToRingtones(String defaultData) {
        List<Ringtone> result = new ArrayList<>();
        String[] ringtoneDefs = defaultData.split(";");
        for (String ringtoneDef : ringtoneDefs) {
            String[] fields = ringtoneDef.replace("|", ";").split(";");
            if (fields.length == 3)
                result.add(Ringtone.newRingtone(fields[0], fields[1], fields[2]));
        }

        return result;
    }


    /**
     * For example, "BR" gives "TP". A code found in no list is returned unchanged, and because
     * HashMap order is unspecified, a code in several lists may match any of them.
     */
    private static String getSecondCountry(String country) {
        for (Map.Entry<String, String> entry : dataCountries.entrySet()) {
            if (entry.getValue().contains(country)) {
                return entry.getKey();
            }
        }
        return country;
    }

    /**
     * Writes every zip entry under its entry name, overwriting existing files. An error stops
     * extraction and is logged; topnew.d is then removed, so the next start unpacks again.
     */
    public static void unzipDataFile(Context context) {
        File directory = Commons.buildPath(context.getCacheDir(), DIR_FILES);
        ZipEntry zipEntry = null;
        int count;
        InputStream is = context.getResources().openRawResource(R.raw.data);
        try {
            ZipInputStream zis = new ZipInputStream(is);
            // Entries are read one after another from the same stream; zis.read returns -1 at the
            // end of the current entry, not the whole archive.
            while ((zipEntry = zis.getNextEntry()) != null) {
                String fileName = zipEntry.getName();
                File file = new File(directory, fileName);

                if (!file.exists()) {
                    file.createNewFile();
                }

                FileOutputStream fout = new FileOutputStream(file);
                BufferedOutputStream bos = new BufferedOutputStream(fout);
                byte[] buffer = new byte[UNZIP_BUFFER];
                try {
                    while ((count = zis.read(buffer, 0, UNZIP_BUFFER)) != -1) {
                        bos.write(buffer, 0, count);
                    }

                    zis.closeEntry();
                } finally {
                    bos.close();
                    fout.flush();
                    fout.close();
                }
            }

            zis.close();
        } catch (Exception e) {
            LOG(e, TAG, "unzipDataFile Error");
            new File(directory, "topnew.d").delete();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    LOG(e, TAG, "unzipDataFile Error");
                }
            }
        }
    }

    /**
     * Returns an empty list for null input. A read error keeps the lines read so far. The stream
     * is always closed here and decoded with the platform default charset.
     */
    public static List<String> readAllLines(InputStream in) {
        if (in == null) {
            return new ArrayList<>();
        }

        BufferedReader streamReader = new BufferedReader(new InputStreamReader(in));
        List<String> inputLines = new ArrayList<>();
        String inputStr;
        try {
            while ((inputStr = streamReader.readLine()) != null) {
                inputLines.add(inputStr);
            }
        } catch (IOException e) {
            LOG(e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                LOG(e);
            }
        }
        return inputLines;
    }

}
