/*
 * Reads the three bookmark lists into BookmarkStore on first use and rewrites a whole list file
 * after each change. The loaded flag is set before reading, so a file that does not exist or
 * cannot be read leaves that list empty and is not read again.
 */
package com.dv.get.download;

import com.dv.get.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Persistence of BookmarkStore: one UTF-8 text file per list in the app files dir
 * ("bookmarks0".."bookmarks2"), one entry per line as url TAB title, newest first.
 */
public final class BookmarkFiles {
    private static boolean loaded;

    private static File file(int n) { return new File(AppUtils.appContext.getFilesDir(), "bookmarks" + n); }

    /** Loads the three lists once; later calls do nothing. */
    public static void init() {
        if (loaded) return;
        loaded = true;
        for (int n = 0; n < 3; n++) try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file(n)), "UTF-8"))) {
            for (String line; (line = r.readLine()) != null; ) {
                String[] f = line.split("\t", 2);
                // A line without a tab becomes an entry whose URL is the whole line and whose
                // title is empty.
                Bookmark b = new Bookmark().init(f[0], f.length > 1 ? f[1] : "");
                b.list = n;
                BookmarkStore.lists[n].add(b);
            }
        } catch (Throwable ignored) {}
    }

    public static void save() { for (int n = 0; n < 3; n++) save(n); }

    /** Deletes the stored record of an entry already removed from its list. */
    public static void delete(Bookmark b) { if (b.list >= 0) save(b.list); }

    /**
     * Rewrites the whole list, so an entry already gone from memory drops out of the file; init
     * runs first so a save before any read cannot replace a stored file with an empty list.
     */
    static void save(int n) {
        init();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file(n)), "UTF-8")) {
            // Tabs and line breaks are removed from URLs and turned into spaces in titles, so each
            // entry stays one line and the tab split on load finds the right fields.
            for (Bookmark b : BookmarkStore.lists[n])
                w.write(b.url.replaceAll("[\t\r\n]", "") + "\t" + b.title.replaceAll("[\t\r\n]", " ") + "\n");
        } catch (Throwable ignored) {}
    }
}
