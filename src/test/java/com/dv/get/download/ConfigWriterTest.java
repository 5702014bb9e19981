/*
 * Tests that ConfigWriter saves tasks with their chunk tables and reloads them, and that settings
 * written through AppUtils are what Pref.load reads. restart uses reflection to clear
 * ConfigWriter's private static loaded flag and items list, so the next call reads the saved file
 * as a new process would. The expected values also show what loading changes. A running task comes
 * back in state 0 with its chunks reset to state 0, and its first chunk's end is cut to just
 * before the next chunk's start.
 */
package com.dv.get.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dv.get.AppUtils;
import com.dv.get.Pref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ConfigWriterTest {

    /** Forgets the tasks in memory, as a new process would, so the next call reads the file. */
    public static void restart() throws Exception {
        Field loaded = ConfigWriter.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        Field items = ConfigWriter.class.getDeclaredField("items");
        items.setAccessible(true);
        ((ArrayList<?>) items.get(null)).clear();
    }

    /**
     * Builds a chunk with the given bounds, write position and state.
     */
    private static Chunk chunk(long start, long position, long end, int state) {
        Chunk c = new Chunk();
        c.start = start; c.position = position; c.end = end; c.state = state;
        return c;
    }

    @Test
    public void tasksAndChunkTablesSurviveSaveAndLoad() throws Exception {
        AppUtils.appContext = RuntimeEnvironment.getApplication();
        DownloadItem done = new DownloadItem().init("http://127.0.0.1/a.zip", "a.zip");
        done.state = 2; done.size = 100; done.downloaded = 100; done.path = "/sdcard/Download"; done.md5 = "abc";
        done.chunks.add(chunk(0, 100, 99, 2));
        DownloadItem running = new DownloadItem().init("http://127.0.0.1/b.bin", "b.bin");
        running.state = 1; running.size = 1000;
        // Two overlapping running chunks: 0–999 at 300, and 500–999 at 700.
        running.chunks.add(chunk(0, 300, 999, 1));
        running.chunks.add(chunk(500, 700, 999, 1));
        ConfigWriter.add(done);
        ConfigWriter.add(running);

        restart();
        assertEquals(2, ConfigWriter.getCount());
        DownloadItem a = ConfigWriter.getItem(0), b = ConfigWriter.getItem(1);
        assertEquals("a.zip", a.name);
        assertEquals(2, a.state);
        assertEquals(100, a.downloaded);
        assertEquals("/sdcard/Download", a.path);
        assertEquals("abc", a.md5);
        assertEquals(1, a.chunks.count());
        assertEquals(2, a.chunks.list.get(0).state);
        assertEquals("b.bin", b.name);
        // Saved in state 1 (running), the task loads in state 0.
        assertEquals(0, b.state);
        assertEquals(2, b.chunks.count());
        Chunk first = b.chunks.list.get(0), second = b.chunks.list.get(1);
        assertEquals(300, first.position);
        // The end is cut from 999 to 499, one byte before the second chunk's start of 500, so the
        // ranges no longer overlap.
        assertEquals(499, first.end);
        assertEquals(0, first.state);
        assertEquals(500, second.start);
        assertEquals(700, second.position);
        assertEquals(999, second.end);
        // getList picks tasks by state: after the reload there is one task in state 2 and one in
        // state 0.
        assertEquals(1, ConfigWriter.getList(2).size());
        assertEquals(1, ConfigWriter.getList(0).size());
    }

    @Test
    public void settingWrittenThroughHelperIsWhatPrefLoads() {
        AppUtils.appContext = RuntimeEnvironment.getApplication();
        Pref.load();
        // With nothing stored yet, the schedule flag loads as false.
        assertTrue(!Pref.scheduleEnabled);
        AppUtils.putBoolean("SCHD_FLAG", true);
        AppUtils.editor().putInt("BATT_LIMT", 20).commit();
        // Reloading is needed: Pref's static fields keep their old values until load runs again.
        Pref.load();
        assertTrue(Pref.scheduleEnabled);
        assertEquals(20, Pref.chargeLimit);
    }
}
