/*
 * Sets up crash reporting at startup: configures it, installs the default handler for uncaught
 * exceptions on threads without their own, then starts a background report send.
 */
package com.dv.get;

import android.app.Application;
import android.util.Log;

import com.dv.get.all.CrashHandler;
import com.dv.get.all.ReportConfig;
import com.dv.get.all.ReportSender;

public class AApp extends Application {

  @Override
  public void onCreate() {
    Log.i("ErrorAgent", "Registering custom exceptions handler");
    ReportConfig.configure(this, 54L);
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
    ReportSender.sendInBackground();
    super.onCreate();
  }

}
