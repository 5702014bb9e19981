/*
 * Sends BOOT_COMPLETED after resetting the process state, and checks SERV_AUTO. When it is set,
 * Back starts with keepRunning on and a toast. When it is clear, no service starts and the process
 * is killed.
 */
package com.dv.get;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    private static void boot(Application app) {
        // A null context, as in a process that the boot broadcast has just started.
        AppUtils.appContext = null;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsTheServiceWhenAutoStartIsSetElseEndsTheProcess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeepStateTest.freshProcess();
        AppUtils.putBoolean("SERV_AUTO", true);
        boot(app);
        assertEquals(Back.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(AppUtils.keepRunning);
        assertEquals("Auto start: Started after device boot", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // The second boot reuses the state the first left behind, with only the flag changed.
        AppUtils.putBoolean("SERV_AUTO", false);
        boot(app);
        assertNull(shadowOf(app).getNextStartedService());
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
