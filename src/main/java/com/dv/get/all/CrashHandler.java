/*
 * Saves an uncaught exception as a report file named by the current time in milliseconds, starts a
 * background upload, then passes the exception to the default handler captured when this object
 * was built.
 */
package com.dv.get.all;

import java.io.File;

public final class CrashHandler implements Thread.UncaughtExceptionHandler{
	private Thread.UncaughtExceptionHandler defaultHandler=Thread.getDefaultUncaughtExceptionHandler();
	
	@Override
	public final void uncaughtException(Thread thread, Throwable ex){
		report(ex, true, null);
		defaultHandler.uncaughtException(thread, ex);
	}
	
	/**
	 * Every failure while building, writing or sending is printed and swallowed, so reporting
	 * never throws into its caller.
	 */
	public static void report(Throwable ex, boolean forceClosed, String info){
		try{
			String data=ReportBuilder.build(ex,forceClosed,info);
			ReportConfig.dir.mkdirs();
			String fileName=System.currentTimeMillis()+".report";
			File file=new File(ReportConfig.dir,fileName);
			ReportWriter.write(data, file);
			ReportSender.sendInBackground();
		}
		catch(Throwable e){e.printStackTrace();}
	}
}
