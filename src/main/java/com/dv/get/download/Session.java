/*
 * Reads and writes sites.json in the app files directory, with each Credentials field under a
 * short JSON key. init fills AuthStore.lists at most once per process, guarded by loaded, and
 * close rewrites the whole file from those lists. Both lock on the AuthStore class, so a load and
 * a write never interleave. close calls init first, so a save made before any load does not
 * overwrite the stored entries with empty lists.
 */
package com.dv.get.download;

import com.dv.get.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Persistence of AuthStore: both lists are kept in one JSON file in the app files dir,
 * [[site, ...], [login, ...]], one object per Credentials.
 */
public final class Session {
    private static boolean loaded;

    private static File file() { return new File(AppUtils.appContext.getFilesDir(), "sites.json"); }

    /** Loads the stored entries once; later calls do nothing. */
    public static void init() {
        synchronized (AuthStore.class) {
            if (loaded) return;
            // Set before reading, so a file that fails to parse is not read again; the lists keep
            // whatever was added before the failure.
            loaded = true;
            try {
                // Any failure in reading or parsing ends in the catch below and leaves the lists
                // as they are.
                JSONArray all = new JSONArray(ConfigWriter.readText(file()));
                // Index 0 holds the site entries and index 1 the logins, the same order as
                // AuthStore.lists.
                for (int n = 0; n < 2; n++) {
                    JSONArray a = all.getJSONArray(n);
                    for (int i = 0; i < a.length(); i++) {
                        JSONObject o = a.getJSONObject(i);
                        Credentials c = new Credentials();
                        // optString and optInt return "" and 0 for a missing key, the values
                        // Credentials treats as "use the preferences default".
                        c.hostName = o.optString("host"); c.localPath = o.optString("path");
                        c.pathUri = o.optString("uri"); c.userAgent = o.optString("agent");
                        c.user = o.optString("user"); c.password = o.optString("pass");
                        c.loadLevel = o.optInt("load"); c.threadCount = o.optInt("threads");
                        c.speedLimit = o.optInt("speed"); c.optionMode = o.optInt("mode");
                        c.autoRetry = o.optBoolean("b"); c.wifiOnly = o.optBoolean("c");
                        AuthStore.lists[n].add(c);
                    }
                }
            } catch (Throwable ignored) {}
        }
    }

    /** A new site entry was added. */
    public static void add(Credentials c) { close(); }

    /** A site entry was deleted. */
    public static void remove(Credentials c) { close(); }

    /** Writes every entry, including those edited in place. */
    public static void close() {
        synchronized (AuthStore.class) {
            // Loads first, so a save made before anything was read keeps the stored entries.
            init();
            try (FileOutputStream out = new FileOutputStream(file())) {
                JSONArray all = new JSONArray();
                for (int n = 0; n < 2; n++) {
                    JSONArray a = new JSONArray();
                    for (Credentials c : AuthStore.lists[n]) a.put(new JSONObject()
                            .put("host", c.hostName).put("path", c.localPath).put("uri", c.pathUri)
                            .put("agent", c.userAgent).put("user", c.user).put("pass", c.password)
                            .put("load", c.loadLevel).put("threads", c.threadCount).put("speed", c.speedLimit)
                            .put("mode", c.optionMode).put("b", c.autoRetry).put("c", c.wifiOnly));
                    all.put(a);
                }
                // The whole array is built first and then written as UTF-8 in one call.
                out.write(all.toString().getBytes("UTF-8"));
            } catch (Throwable ignored) {}
        }
    }
}
