/*
 * Handles the start-all broadcast by passing every unfinished task to ConfigWriter.start, which
 * starts or queues each one; any error is dropped.
 */
package com.dv.get.all;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dv.get.download.ConfigWriter;

public class ReceiverStart extends BroadcastReceiver{
	  @Override
	  public void onReceive(Context context, Intent intent) {
		  // Starts or queues every item of list 0, like Deep's start-all rules.
		  try{ConfigWriter.start(ConfigWriter.getListCopy(0));}
		  catch (Throwable e){}
	  }
}
