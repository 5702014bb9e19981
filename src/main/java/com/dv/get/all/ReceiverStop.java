/*
 * Handles the stop-all broadcast by passing every unfinished task to ConfigWriter.stopAll; any
 * error is dropped.
 */
package com.dv.get.all;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dv.get.download.ConfigWriter;

public class ReceiverStop extends BroadcastReceiver{
	  @Override
	  public void onReceive(Context context, Intent intent) {
		  // Stops every item of list 0, like Deep's stop-all rules.
		  try{ConfigWriter.stopAll(ConfigWriter.getList(0));}
		  catch (Throwable e){}
	  }
}
