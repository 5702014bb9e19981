/*
 * Tests that Back, with the SGRAPH setting on, copies a running task's speed into
 * CustomGraph.currentSpeed. It also checks that a CustomGraph drawn afterwards shows that sample
 * as a blue curve at its right edge. Native graphics mode makes draw write real pixels, which are
 * read back from the bitmap.
 */
package com.dv.get.all;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.dv.get.AppUtils;
import com.dv.get.Back;
import com.dv.get.DeepStateTest;
import com.dv.get.download.DownloadItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomGraphTest {

    /** Draws a 200x100 graph and returns the lowest x of a curve pixel (blue) in its upper half, -1 if none. */
    private static int curveInUpperHalf() {
        CustomGraph g = new CustomGraph(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        g.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        g.layout(0, 0, 200, 100);
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        g.draw(new Canvas(b));
        // Scans column by column from the left over rows 0 to 49 only, so the first hit is the
        // lowest x. A pixel counts as curve when its blue exceeds its red by more than 60 and its
        // alpha is over 100.
        for (int x = 0; x < 200; x++) for (int y = 0; y < 50; y++) {
            int c = b.getPixel(x, y);
            if (Color.blue(c) > Color.red(c) + 60 && Color.alpha(c) > 100) return x;
        }
        return -1;
    }

    @Test
    public void serviceSamplesTheSpeedEachSecondAndTheViewDrawsItsHistory() throws Exception {
        DeepStateTest.freshProcess();
        AppUtils.putBoolean("SGRAPH", true);
        DownloadItem d = DeepStateTest.task("a.zip", 1);
        // The speed is set by hand on the task; the service is expected to sample this value
        // rather than measure a transfer.
        d.size = 1000000; d.speed = 100000;
        ServiceController<Back> service = DeepStateTest.startService();
        assertEquals(-1, curveInUpperHalf());          // the history starts at zero
        // Polls up to 3 s for the first sample.
        for (int k = 0; k < 30 && CustomGraph.currentSpeed == 0; k++) Thread.sleep(100);
        assertEquals(100000, CustomGraph.currentSpeed);
        int x = curveInUpperHalf();
        // Past 180 of 200 pixels: the newest sample is drawn at the right end of the history.
        assertTrue("curve rises at the newest sample, x=" + x, x > 180);
        service.destroy();
    }
}
