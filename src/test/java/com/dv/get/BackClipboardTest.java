/*
 * Tests the service's clipboard watcher, turned on by CLIP_FLAG: on a monitor tick a newly copied
 * file link should start AEditor. started() pops the next started activity, so each check uses up
 * one launch. A null result means nothing was opened since the previous check.
 */
package com.dv.get;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackClipboardTest extends BackTestBase {

    private static ClipboardManager clipboard() { return (ClipboardManager) AppUtils.appContext.getSystemService(Context.CLIPBOARD_SERVICE); }
    private static void copy(String s) { clipboard().setPrimaryClip(ClipData.newPlainText("", s)); }
    private static Intent started() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }

    @Test
    public void copiedFileLinkOpensTheEditorOnce() throws Exception {
        AppUtils.putBoolean("CLIP_FLAG", true);
        Pref.load();
        copy("http://127.0.0.1/old.zip"); // copied before the service started
        start();
        // No editor opens for the clip already present when the service starts.
        assertNull(started());
        copy("http://127.0.0.1/files/movie.mp4\r\nsecond line");
        tick();
        Intent i = started();
        assertEquals(AEditor.class.getName(), i.getComponent().getClassName());
        // Only the first line of the clip reaches the editor, without its CR LF.
        assertEquals("http://127.0.0.1/files/movie.mp4", i.getStringExtra(Intent.EXTRA_TEXT));
        // A second tick with the same clip opens nothing more.
        tick();
        assertNull(started());
    }

    @Test
    public void onlyNewFileLinksOpenTheEditorWhileNoScreenShows() throws Exception {
        AppUtils.putBoolean("CLIP_FLAG", true);
        Pref.load();
        start();
        copy("http://127.0.0.1/page.html");
        tick();
        // A page link opens nothing.
        assertNull(started());
        Main.visible = true;
        copy("http://127.0.0.1/a.zip");
        tick();
        // While Main is visible a new file link opens nothing, yet it still counts as taken.
        assertNull(started());
        Main.visible = false;
        tick();
        assertNull(started()); // this copy was already taken
        copy("http://127.0.0.1/a.zip");
        tick();
        assertNotNull(started()); // the same link copied again
    }
}
