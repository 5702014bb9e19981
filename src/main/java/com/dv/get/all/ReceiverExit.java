/*
 * Handles the exit broadcast by clearing the shared run flag and stopping the Back service,
 * dropping any error from the stop.
 */
package com.dv.get.all;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dv.get.AppUtils;
import com.dv.get.Back;

public class ReceiverExit extends BroadcastReceiver{
	  @Override
	  public void onReceive(Context context, Intent intent) {
		  // Ends Back's monitor loop and stops the service; its onDestroy saves and stops every item.
		  AppUtils.keepRunning = false;
		  try{context.stopService(new Intent(context,Back.class));}
		  catch (Throwable e){}
	  }
}
