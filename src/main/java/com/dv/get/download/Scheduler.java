/*
 * Keeps its alarm bookkeeping in two static fields, armed for items and globalAt for the global
 * plan, so update can tell which alarms have passed or changed without querying AlarmManager. init
 * rebuilds both from preferences and ConfigWriter, and update is the incremental path. shutdown
 * cancels the alarms of items that lost their flag and then forgets the bookkeeping. All public
 * methods lock on the class, and arm does the AlarmManager and PendingIntent work for either kind
 * of plan.
 */
package com.dv.get.download;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.dv.get.AppUtils;
import com.dv.get.Deep;
import com.dv.get.Pref;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Arms the exact alarms that send ACTION_PLANNING_START / _STOP to Deep at Pref.scheduleStart and
 * Pref.scheduleStop (milliseconds after midnight): the global plan while Pref.scheduleEnabled,
 * and one pair per item marked scheduled (extra "name"). Alarms are one-shot; a passed one is
 * armed again for its next time. They stay armed after shutdown, so Deep acts without the service.
 */
public final class Scheduler {
    /**
     * Only items whose alarms are set have a key. The value is the earlier of the start and stop
     * times, so once it has passed at least one alarm has fired and the pair needs arming again.
     */
    private static final HashMap<String, Long> armed = new HashMap<>(); // item name -> next alarm
    private static long globalAt; // next global alarm, 0 = none

    /** Arms or cancels every alarm (service start, or the plan settings changed). */
    public static synchronized void init() {
        // Cleared first, so names no longer in ConfigWriter drop out of the map.
        armed.clear();
        globalAt = arm(null, Pref.scheduleEnabled);
        for (DownloadItem d : ConfigWriter.getAll()) {
            long t = arm(d.name, d.scheduled);
            // arm returns 0 when off, so items that are not scheduled get no key.
            if (t != 0) armed.put(d.name, t);
        }
    }

    /** Re-arms passed alarms and follows changed flags of the given items. */
    public static synchronized void update(List<DownloadItem> items) {
        long now = System.currentTimeMillis();
        // When enabled, re-arms once the earlier alarm has passed. When disabled, cancels only if
        // a time is still recorded, so a plan that is already off costs no AlarmManager calls.
        if (Pref.scheduleEnabled ? globalAt <= now : globalAt != 0) globalAt = arm(null, Pref.scheduleEnabled);
        for (DownloadItem d : items) {
            Long at = armed.get(d.name);
            // Four cases: scheduled with no record or a passed time re-arms; scheduled with a
            // future time does nothing; not scheduled but recorded cancels; not scheduled and
            // unrecorded does nothing.
            if (d.scheduled ? at == null || at <= now : at != null) {
                if (d.scheduled) armed.put(d.name, arm(d.name, true));
                else { arm(d.name, false); armed.remove(d.name); }
            }
        }
    }

    /** Cancels the alarms of items no longer scheduled and forgets the rest; armed plans stay. */
    public static synchronized void shutdown() {
        update(ConfigWriter.getAll());
        armed.clear();
        globalAt = 0;
    }

    /** Sets (on) or cancels the start and stop alarms of an item, or of the global plan for null. */
    private static long arm(String name, boolean on) {
        Context ctx = AppUtils.appContext;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // The earliest time armed in this call, or 0 when nothing was armed.
        long first = 0;
        // i 0 builds the start alarm and i 1 the stop alarm.
        for (int i = 0; i < 2; i++) {
            Intent intent = new Intent(ctx, Deep.class).setAction(i == 0 ? "com.dv.get.ACTION_PLANNING_START" : "com.dv.get.ACTION_PLANNING_STOP");
            // the data makes each item's PendingIntent distinct
            if (name != null) intent.putExtra("name", name).setData(Uri.fromParts("item", name, null));
            // Every alarm uses request code 0, so the action and the item data keep them apart.
            // FLAG_NO_CREATE returns null when no matching alarm exists, so cancelling never
            // creates a PendingIntent only to drop it.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, intent, on ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_NO_CREATE);
            if (!on) {
                if (pi != null) { am.cancel(pi); pi.cancel(); }
                continue;
            }
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
            // Today's local midnight plus the offset: a scheduleStart of 3,600,000 gives 01:00. If
            // it is already 02:00 that time has passed, and the next line moves the alarm to 01:00
            // tomorrow.
            long t = c.getTimeInMillis() + (i == 0 ? Pref.scheduleStart : Pref.scheduleStop);
            if (t <= System.currentTimeMillis()) t += AlarmManager.INTERVAL_DAY;
            // setExactAndAllowWhileIdle (API 23 and later) still fires during Doze; older releases
            // use setExact.
            if (Build.VERSION.SDK_INT >= 23) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
            else am.setExact(AlarmManager.RTC_WAKEUP, t, pi);
            first = first == 0 ? t : Math.min(first, t);
        }
        return first;
    }
}
