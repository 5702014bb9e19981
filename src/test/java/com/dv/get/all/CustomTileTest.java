/*
 * Tests the quick settings tile against Back. While listening, the tile shows inactive; a tap
 * starts Back and sets AppUtils.keepRunning, and the tile turns active once the service runs. A
 * second tap clears keepRunning and makes Back stop itself, after which the tile turns inactive
 * again. start, sc and waitFor come from BackTestBase.
 */
package com.dv.get.all;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.service.quicksettings.Tile;

import com.dv.get.AppUtils;
import com.dv.get.Back;
import com.dv.get.BackTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomTileTest extends BackTestBase {

    @Test
    public void tileShowsTheServiceAndATapStartsOrStopsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CustomTile tile = Robolectric.buildService(CustomTile.class).create().get();
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

        tile.onClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Back.class.getName(), started.getComponent().getClassName());
        assertTrue(AppUtils.keepRunning);
        Back back = start();
        // Runs the messages posted to the main thread, so the tile's update is applied before its
        // state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        tile.onClick();
        assertFalse(AppUtils.keepRunning);
        waitFor(() -> shadowOf(back).isStoppedBySelf());
        // Robolectric only records stopSelf and does not call onDestroy, so the service is
        // destroyed through its controller before the tile is checked.
        sc.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }
}
