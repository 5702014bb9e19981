/*
 * Keeps all tasks in one static list under the class lock, filled from tasks.json on first access
 * once AppUtils.appContext is set. Fields are copied by reflection, so a new public primitive or
 * String field of DownloadItem is saved with no change here, and marking it transient keeps it
 * out. Lists 0 to 2 are filters over task state, built afresh as snapshots on every call. The file
 * is written on add, on save or write, and at most every 30 s from refresh; startNext fills free
 * running slots from the queue.
 */
package com.dv.get.download;

import android.os.SystemClock;

import com.dv.get.AppUtils;
import com.dv.get.Pref;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The task list. List 0 holds the unfinished tasks, list 1 the running ones (state 1), list 2 the
 * complete ones. Beyond Pref.maxDownloads() running tasks, started tasks wait queued (state 3).
 * The tasks are kept in tasks.json in the app files dir: a JSON array with one object per task, holding
 * every public, non-transient primitive or String field of DownloadItem under its name, and "chunks",
 * the chunk table as [start, position, end, state, index] rows. A task that was running or queued
 * when the file was written comes back stopped.
 */
public final class ConfigWriter {
    private static final ArrayList<DownloadItem> items = new ArrayList<>();
    private static boolean loaded;
    /**
     * The elapsedRealtime of the last save by refresh; volatile since refresh runs without the
     * lock from several task threads.
     */
    private static volatile long lastSave;

    private static File file() { return new File(AppUtils.appContext.getFilesDir(), "tasks.json"); }

    /** The tasks; the file is read on first use once the app context is known. */
    private static synchronized ArrayList<DownloadItem> items() {
        // Before the context is known the list stays empty and loaded stays false, so a later call
        // still reads the file.
        if (!loaded && AppUtils.appContext != null) {
            loaded = true;
            load();
        }
        return items;
    }

    private static List<Field> fields() {
        List<Field> r = new ArrayList<>();
        for (Field f : DownloadItem.class.getFields()) {
            int m = f.getModifiers();
            // Fields of other types, such as the chunk list, are skipped; the chunks get their own
            // table.
            if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && (f.getType().isPrimitive() || f.getType() == String.class)) r.add(f);
        }
        return r;
    }

    /** A whole file of the app as UTF-8 text (also Session's). */
    static String readText(File f) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            // The whole file is read into one array sized by its length.
            byte[] b = new byte[(int) f.length()];
            in.readFully(b);
            return new String(b, "UTF-8");
        }
    }

    private static void load() {
        try {
            JSONArray a = new JSONArray(readText(file()));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                DownloadItem d = new DownloadItem();
                // A key absent from the object leaves that field at its DownloadItem default; any
                // error ends the whole load, keeping the tasks added so far.
                for (Field f : fields()) if (o.has(f.getName())) f.set(d, o.get(f.getName()));
                // Tasks in states 1, 3 and 5 come back stopped, since no thread runs for them
                // after a restart.
                if (d.state == 1 || d.state == 3 || d.state == 5) d.state = 0;
                JSONArray cs = o.getJSONArray("chunks");
                for (int j = 0; j < cs.length(); j++) {
                    JSONArray v = cs.getJSONArray(j);
                    Chunk c = new Chunk();
                    c.start = v.getLong(0);
                    c.position = v.getLong(1);
                    c.end = v.getLong(2);
                    // Only done (2) and failed (4) chunks keep their state, so start() gives the
                    // rest workers; the chunks go straight into the list, bypassing add(), so no
                    // range is cut and none is marked live.
                    c.state = v.getInt(3) == 2 || v.getInt(3) == 4 ? v.getInt(3) : 0;
                    c.index = v.getInt(4);
                    d.chunks.list.add(c);
                }
                items.add(d);
            }
        } catch (Throwable ignored) {}
    }

    public static synchronized void save() {
        // Nothing is written before the file has been read, so an early save cannot replace the
        // stored tasks with an empty list.
        if (!loaded) return;
        try {
            JSONArray a = new JSONArray();
            for (DownloadItem d : items) {
                JSONObject o = new JSONObject();
                for (Field f : fields()) o.put(f.getName(), f.get(d));
                JSONArray cs = new JSONArray();
                // Takes the chunk list's own lock, so no chunk is added or removed while its table
                // is copied.
                synchronized (d.chunks) {
                    for (Chunk c : d.chunks.list) cs.put(new JSONArray().put(c.start).put(c.position).put(c.end).put(c.state).put(c.index));
                }
                a.put(o.put("chunks", cs));
            }
            // Writing a .tmp file and then renaming it keeps a crash during the write from cutting
            // short tasks.json.
            File p = file(), t = new File(p.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(t)) { out.write(a.toString().getBytes("UTF-8")); }
            t.renameTo(p);
        } catch (Throwable ignored) {}
    }

    public static void write() { save(); }

    /** Adds a new task at the end of the list and saves the list. */
    public static synchronized void add(DownloadItem d) {
        items().add(d);
        save();
    }

    /** Called every second by each running task: saves the progress at most every 30 s. */
    public static void refresh() {
        long now = SystemClock.elapsedRealtime();
        // All tasks share one timestamp, so five tasks calling each second still write the file
        // about once per 30 s in total.
        if (now - lastSave < 30000) return;
        lastSave = now;
        save();
    }

    public static synchronized ArrayList<DownloadItem> getAll() { return new ArrayList<>(items()); }

    public static ArrayList<DownloadItem> getItems() { return getAll(); }

    /** A snapshot of list n (0 unfinished, 1 running, 2 complete). */
    public static synchronized ArrayList<DownloadItem> getList(int n) {
        ArrayList<DownloadItem> r = new ArrayList<>();
        // E.g. a queued task (3) is in list 0 only, a running one (1) in lists 0 and 1, a complete
        // one (2) in list 2 only.
        for (DownloadItem d : items()) if (n == 0 ? d.state != 2 : d.state == (n == 1 ? 1 : 2)) r.add(d);
        return r;
    }

    public static ArrayList<DownloadItem> getListCopy(int n) { return getList(n); }

    public static ArrayList<DownloadItem> getItems(int n) { return getList(n); }

    public static ArrayList<DownloadItem> getByType(int n, int type) {
        ArrayList<DownloadItem> r = new ArrayList<>();
        for (DownloadItem d : getList(n)) if (d.fileType == type) r.add(d);
        return r;
    }

    public static synchronized int getCount() { return items().size(); }

    /**
     * Indexes the full list, not one of lists 0 to 2.
     */
    public static synchronized DownloadItem getItem(int i) { return items().get(i); }

    public static synchronized int indexOf(DownloadItem d) { return items().indexOf(d); }

    public static synchronized DownloadItem findByName(String name) {
        for (DownloadItem d : items()) if (d.name.equals(name)) return d;
        return null;
    }

    public static synchronized DownloadItem lookup(String url) {
        for (DownloadItem d : items()) if (d.url.equals(url)) return d;
        return null;
    }

    /** The number of tasks in state s. */
    public static synchronized int countTasks(int s) {
        int n = 0;
        for (DownloadItem d : items()) if (d.state == s) n++;
        return n;
    }

    /** Starts or queues the tasks; true if any was started or queued. */
    public static boolean start(List<DownloadItem> l) {
        boolean r = false;
        // |= rather than ||, so every task is asked even after one has started.
        for (DownloadItem d : l) r |= d.start();
        return r;
    }

    /** Stops the tasks; true if any was running or queued. */
    public static boolean stopAll(List<DownloadItem> l) {
        boolean r = false;
        for (DownloadItem d : l) r |= d.stop();
        return r;
    }

    /** Runs queued tasks, oldest first, while fewer than Pref.maxDownloads() run. */
    public static synchronized void startNext() {
        // countTasks runs again for each queued task, so launches made earlier in this loop count
        // against the limit; with a limit of 3 and 2 running, only the oldest queued task is
        // launched if launch sets it to state 1.
        for (DownloadItem d : items()) if (d.state == 3 && countTasks(1) < Pref.maxDownloads()) d.launch();
    }
}
