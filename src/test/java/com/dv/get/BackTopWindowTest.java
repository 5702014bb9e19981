/*
 * Checks the floating overlay that the service adds through the window manager when TOPW_FLAG is
 * on. With four running tasks it expects three rows, each a text line and a bitmap bar filled in
 * Pref.topProgressColor up to the task's fraction. The overlay hides while Main's list is visible
 * and refills from the next running task once one stops. Destroying the service removes it.
 */
package com.dv.get;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dv.get.download.DownloadItem;
import com.souca.idm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;


@RunWith(RobolectricTestRunner.class)
public class BackTopWindowTest extends BackTestBase {

    @Test
    public void overlayShowsUpToThreeActiveDownloads() throws Exception {
        AppUtils.putBoolean("TOPW_FLAG", true);
        AppUtils.putBoolean("TOPW_SIZE", true);
        Pref.load();
        DownloadItem a = task("a.zip", 1), b = task("b.iso", 1);
        task("c.mp3", 1); task("d.mp4", 1);
        a.size = 1000; a.downloaded = 500; a.speed = 1024;
        b.size = 4096; b.phase = 2; // preallocating: name only
        Back back = start();
        ShadowWindowManagerImpl wm = Shadow.extract(back.getSystemService(Context.WINDOW_SERVICE));
        assertEquals(1, wm.getViews().size());
        View top = wm.getViews().get(0);
        assertEquals(View.VISIBLE, top.getVisibility());
        // a at 500 of 1000 shows 50%, then size, speed and name.
        assertEquals(" 50% 1000 B 1.0 KB/s a.zip", ((TextView) top.findViewById(R.id.topText1)).getText().toString());
        Bitmap bar = ((BitmapDrawable) ((ImageView) top.findViewById(R.id.topBar1)).getDrawable()).getBitmap();
        assertEquals(Pref.topProgressColor, bar.getPixel(0, 0));
        // Half done, so pixels just left of the middle carry the progress color and those just
        // right of it do not.
        assertEquals(Pref.topProgressColor, bar.getPixel(bar.getWidth() / 2 - 2, 0));
        assertNotEquals(Pref.topProgressColor, bar.getPixel(bar.getWidth() / 2 + 2, 0));
        assertEquals(" b.iso", ((TextView) top.findViewById(R.id.topText2)).getText().toString());
        // c has no size set, and its row shows only speed and name.
        assertEquals(" 0 B/s c.mp3", ((TextView) top.findViewById(R.id.topText3)).getText().toString());
        assertEquals(View.VISIBLE, top.findViewById(R.id.topLayout3).getVisibility());

        // With Main and its list visible, the overlay is hidden but kept in the window manager.
        Main.visible = Main.listVisible = true; // the list itself is on screen
        tick();
        assertEquals(View.GONE, top.getVisibility());
        Main.visible = false;
        // Stopping a frees a row, and d, the fourth task, fills the third.
        a.state = 0;
        tick();
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(" 0 B/s d.mp4", ((TextView) top.findViewById(R.id.topText3)).getText().toString());
        sc.destroy();
        // Destroy removes the overlay view.
        assertEquals(0, wm.getViews().size());
    }
}
