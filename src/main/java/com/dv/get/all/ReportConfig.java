/*
 * Holds the static settings shared by the report classes: identity strings, charset, upload
 * endpoint, report directory and project id. configure must run before any report is written,
 * since dir stays null until then.
 */
package com.dv.get.all;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

public final class ReportConfig
{
  public static String version="unknown";
  public static String packageName="unknown";
  public static String charset="UTF-8";
  public static String url="http://reports.example/errors/report.ashx";
  public static File dir;
  public static long projectId;

  public static void configure(Context context, long projectId)
  {
    try{
    	PackageInfo pi=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        version="08999970620_x";
        packageName="com.dv.adm";
        // Each mismatch swaps the prefix and appends the actual value; if both differ, both are
        // appended, and the second replace finds nothing left to change.
        if (pi.versionCode!=70620) version=version.replace("089999", "088999")+"_"+pi.versionCode;
        if (pi.packageName.compareToIgnoreCase("com.dv.adm")!=0) version=version.replace("089999", "088999")+"_"+pi.packageName;
    }
    catch (PackageManager.NameNotFoundException e){e.printStackTrace();}

    dir=new File(context.getFilesDir(),"crash_reports");

    ReportConfig.projectId=projectId;
  }
}
