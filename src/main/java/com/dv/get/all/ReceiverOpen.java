/*
 * Handles the open broadcast: finds the task named by the "name" extra in ConfigWriter's list and
 * asks it to open its file.
 */
package com.dv.get.all;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dv.get.AppUtils;
import com.dv.get.download.ConfigWriter;
import com.dv.get.download.DownloadItem;

public class ReceiverOpen extends BroadcastReceiver{
	  @Override
	  public void onReceive(Context context, Intent intent) {
		  // Opens the finished file of the task named by the "name" extra. A failed open is ignored.
		  // A tap may start a new process, where the task list is read with the app context.
		  if(AppUtils.appContext==null) AppUtils.appContext=context.getApplicationContext();
		  // ConfigWriter reads tasks.json only once appContext is set, so the line above must come
		  // first; an unknown or null name finds nothing.
		  try{DownloadItem item=ConfigWriter.findByName(intent.getStringExtra("name"));
		  if(item!=null) item.openFile();}
		  catch (Throwable e){}
	  }
}
