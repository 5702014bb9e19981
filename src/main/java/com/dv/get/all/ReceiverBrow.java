package com.dv.get.all;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dv.get.AppUtils;
import com.dv.get.Web;

public class ReceiverBrow extends BroadcastReceiver{
	  @Override
	  public void onReceive(Context context, Intent intent) {
		  // Starts Web with AppUtils.appContext. A failed start is ignored.
		  try{AppUtils.startActivity(new Intent(AppUtils.appContext,Web.class));}
		  catch (Throwable e){}
	  }
}
