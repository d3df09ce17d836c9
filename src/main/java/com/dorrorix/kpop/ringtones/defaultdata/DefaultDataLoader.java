/*
 * Unpacks the bundled raw zip into cache/mp3files once, then reads its line-based data files to
 * build per-country defaults: keyword lists, ringtone lists and notification entries. Lines are
 * keyed by an upper-cased country code taken from preferences. "OT" is the fallback key.
 * Notifications also try a second country taken from dataCountries.
 */
package com.dorrorix.kpop.ringtones.defaultdata;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.dorrorix.kpop.ringtones.MainApplication;
import com.dorrorix.kpop.ringtones.R;
import com.dorrorix.kpop.ringtones.RingtonePreferences;
import com.dorrorix.kpop.ringtones.common.Commons;
import com.dorrorix.kpop.ringtones.model.Notify;
import com.dorrorix.kpop.ringtones.model.Ringtone;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DefaultDataLoader {
    private static String TAG = "DefaultDataLoader";
    /**
     * Maps a fallback country to a comma-wrapped list of countries that share its data; for
     * example, HK resolves to TW.
     */
    private static Map<String, String> dataCountries = new HashMap<>();
    private static int UNZIP_BUFFER = 2048;

    static {
        dataCountries.put("TW", ",CN,HK,");
        dataCountries.put("TP", ",BR,AO,");
        dataCountries.put("ES", ",AR,CO,CR,MX,PA,UY,EC,");
        dataCountries.put("NL", ",BE,");
    }

    public static void initializationDataManager(Context context) {
        // The presence of topnew.d in the cache marks the archive as already extracted, so
        // deleting it forces a re-extraction.
        File dataDir = new File(Commons.buildPath(context.getCacheDir(), "mp3files"), "topnew.d");
        if (!dataDir.exists()) {
            unzipDataFile(context);
        }
    }

    /**
     * A null context falls back to the application context; a missing or unreadable file is logged
     * and yields an empty list, never null.
     */
    private static List<String> loadDefaultData(Context context, String fileName) {
        try {
            if (context == null) {
                context = MainApplication.getInstance().getApplicationContext();
            }
            File dir = Commons.buildPath(context.getCacheDir(),"mp3files");
            File f = new File(dir, fileName);
            // Files.readAllLines is only available from API 26, so older devices go through
            // Commons.readAllLines.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return Files.readAllLines(f.toPath(), Charset.defaultCharset());
            } else {
                return Commons.readAllLines(new FileInputStream(f));
            }
        } catch (Exception e) {
            Commons.LOG(e, TAG, "loadDefaultData Error: " + fileName);
        }
        return new ArrayList<>();
    }

    public static List<Ringtone> loadDefaultKeywords(Context context) {
        String country = RingtonePreferences.getInstance().getCountry().toUpperCase();
        List<String> lines = loadDefaultData(context, "statistic.d");
        String defaultLine = "";
        // Scans every line, keeping the last OT: line as the default, and returns at the first
        // line that starts with the country; for example, country KR matches "KR:a,b".
        for (String l : lines) {
            if (l.startsWith("OT:")) {
                defaultLine = l.replace("OT:", "");
            }
            if (l.startsWith(country)) {
                return getKeywords(l, country);
            }
        }
        // The OT: prefix was already stripped, so passing "OT" here only makes getKeywords'
        // replace a no-op.
        return getKeywords(defaultLine, "OT");
    }

    /**
     * Removes the "XX:" prefix and splits on commas; each trimmed piece becomes a Ringtone holding
     * only that keyword, so "KR:a, b" gives two entries, a and b.
     */
    public static List<Ringtone> getKeywords(String input, String country) {
        List<Ringtone> arrays = new ArrayList<>();
        input = input.replace(country + ":", "");
        String[] splits = input.split(",");
        for (String key : splits) {
            Ringtone it = Ringtone.newRingtone("", key.trim(), "");
            arrays.add(it);
        }
        return arrays;
    }

    public static List<Ringtone> loadDefaultRingtonesTopnew(Context context) {
        return loadDefaultRingtones(context, "topnew.d");
    }

    public static List<Ringtone> loadDefaultRingtonesTopDown(Context context) {
        return loadDefaultRingtones(context, "topdown.d");
    }

    /**
     * Same lookup as keywords: the country line wins at once, otherwise the last OT: line is used,
     * and with neither the list is empty.
     */
    private static List<Ringtone> loadDefaultRingtones(Context context, String fileName) {
        String country = RingtonePreferences.getInstance().getCountry().toUpperCase();
        List<String> lines = loadDefaultData(context, fileName);
        List<Ringtone> result = new ArrayList<>();
        for (String l : lines) {
            if (l.startsWith("OT:")) {
                result = convertDefaultInputToRingtones(l.replace("OT:", ""));
            }
            if (l.startsWith(country)) {
                return convertDefaultInputToRingtones(l.replace(country + ":", ""));
            }
        }
        return result;
    }

    /**
     * Entries are separated by ';' and fields by '|'; for example, "x|y|z;p|q|r" becomes two
     * ringtones, and any entry without exactly three fields, such as "a|b|" (split drops the
     * trailing empty field), is skipped.
     */
    private static List<Ringtone> convertDefaultInputToRingtones(String input) {
        List<Ringtone> arrays = new ArrayList<>();
        String[] splits = input.split(";");
        for (String sp : splits) {
            String[] data = sp.replace("|", ";").split(";");
            if (data.length == 3) {
                Ringtone it = Ringtone.newRingtone(data[0], data[1], data[2]);
                arrays.add(it);
            }
        }
        return arrays;
    }

    /**
     * Falls back from the exact country to its grouped country, then to OT, stopping at the first
     * that yields at least one entry.
     */
    public static List<Notify> loadDefaultNotifications(Context context) {
        String country = RingtonePreferences.getInstance().getCountry().toUpperCase();
        String secondCountry = getSecondCountry(country);
        List<String> lines = loadDefaultData(context, "notification.d");
        List<Notify> result = loadNtf(country, lines);
        if (result.isEmpty() && !secondCountry.equals(country)) {
            result = loadNtf(secondCountry, lines);
        }
        if (result.isEmpty()) {
            result = loadNtf("OT", lines);
        }
        return result;
    }

    private static List<Notify> loadNtf(String country, List<String> lines) {
        List<Notify> result = new ArrayList<>();
        for (String l : lines) {
            // A line matches when the country appears anywhere in it as a quoted string, such as
            // "KR"; each matching line is parsed as a single Notify JSON object.
            if (l.contains("\"" + country + "\"")) {
                Gson gson = new Gson();
                Notify ntf = gson.fromJson(l, Notify.getType());
                result.add(ntf);
            }
        }
        return result;
    }

    /**
     * Returns the key whose comma-wrapped list contains the code, or the code itself when no group
     * contains it, which the callers use to skip the second lookup.
     */
    private static String getSecondCountry(String country) {
        Iterator<Map.Entry<String, String>> iterator = dataCountries.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            if (entry.getValue().contains(country)) {
                return entry.getKey();
            }
        }
        return country;
    }

    /**
     * Uses the same three-step fallback as notifications but returns only the first match, or null
     * when nothing matches.
     */
    public static Notify loadCollectionNotification(Context context) {
        String country = RingtonePreferences.getInstance().getCountry().toUpperCase();
        String secondCountry = getSecondCountry(country);
        List<String> lines = loadDefaultData(context, "collection.d");
        List<Notify> result = loadNtf(country, lines);
        if (result.isEmpty() && !secondCountry.equals(country)) {
            result = loadNtf(secondCountry, lines);
        }
        if (result.isEmpty()) {
            result = loadNtf("OT", lines);
        }
        if (!result.isEmpty()) {
            return result.get(0);
        }
        return null;
    }

    /**
     * Each zip entry is written to mp3files under its entry name, overwriting any existing file;
     * the buffer copies 2048 bytes at a time.
     */
    public static void unzipDataFile(Context context) {
        File dir = Commons.buildPath(context.getCacheDir(), "mp3files");
        InputStream readStream = context.getResources().openRawResource(R.raw.data);

        try {
            ZipInputStream zipIs = new ZipInputStream(readStream);
            ZipEntry zEntry = null;
            while ((zEntry = zipIs.getNextEntry()) != null) {
                String path = zEntry.getName();
                File f = new File(dir, path);
                if (!f.exists()) {
                    f.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(f);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                byte[] buffer = new byte[UNZIP_BUFFER];
                int size;

                while ((size = zipIs.read(buffer, 0, UNZIP_BUFFER)) != -1) {
                    bos.write(buffer, 0, size);
                }
                // Closing the buffered stream flushes it into fos before fos itself is closed.
                zipIs.closeEntry();
                bos.close();
                fos.flush();
                fos.close();
            }
            zipIs.close();
        } catch (Exception e) {
            Commons.LOG(e, TAG, "unzipDataFile Error");
            // On success, zipIs.close() also closes the raw stream; the raw stream is closed here
            // only on the error path.
            if (readStream != null) {
                try {
                    readStream.close();
                } catch (Exception e1) {
                    Commons.LOG(e1, TAG, "unzipDataFile Error");
                }
            }
        }
    }

}
