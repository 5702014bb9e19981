/*
 * Flips the stored SCHD_FLAG preference, copies the new value into Pref.scheduleEnabled, then has
 * AppUtils reapply the schedule.
 */
package com.dv.get.all;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dv.get.AppUtils;
import com.dv.get.Pref;

public class ReceiverPlan extends BroadcastReceiver{
	  @Override
	  public void onReceive(Context context, Intent intent) {
		  AppUtils.putBoolean("SCHD_FLAG",Pref.scheduleEnabled=!AppUtils.getPref("SCHD_FLAG"));
		  AppUtils.updateSchedule();
	  }
}
