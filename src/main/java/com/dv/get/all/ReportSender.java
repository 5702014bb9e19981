/*
 * Uploads saved report files to ReportConfig.url one at a time. sendInBackground starts a new
 * thread on each call, and sendPending holds a shared lock so runs do not overlap. Each run reads
 * every .report file fully, form-encodes it with the project id as the POST body, and deletes the
 * file after the response code arrives.
 */
package com.dv.get.all;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ReportSender{
	private static Object lock=new Object();
	private static FilenameFilter reportFilter=new FilenameFilter(){
		@Override
		public final boolean accept(File file, String name){
			return name.endsWith(".report");
		}
	};

	public static void sendInBackground(){
		try{
			new Thread()
			{
				@Override
				public final void run(){
					sendPending();
				}
			}.start();
		}
		catch(Throwable e){e.printStackTrace();}
	}

	public static void sendPending(){
		synchronized(lock){
			try{
				ReportConfig.dir.mkdirs();
				File[] files=ReportConfig.dir.listFiles(reportFilter);
				// A failed listing or an empty directory leaves nothing to send.
				if(files==null||files.length==0)return;
				for(File file: files){
					InputStream is=new FileInputStream(file);
					long size=file.length();
					byte[] buffer=new byte[(int)size];
					int offset=0, readed=0;
					// read may return fewer bytes than asked for, so it loops until the file
					// length is filled or the stream ends.
					while(offset<size){
						readed=is.read(buffer,offset,buffer.length-offset);
						if(readed<0)break;
						else offset+=readed;
					}
					is.close();
					String data=new String(buffer,ReportConfig.charset);

					Log.d("Sender", "Sending report "+file.getName());
					URL url=new URL(ReportConfig.url);
					HttpURLConnection conn=(HttpURLConnection)url.openConnection();
					// These timeouts bound how long each file can hold the lock.
					conn.setReadTimeout(10000);
					conn.setConnectTimeout(15000);
					conn.setRequestMethod("POST");
					conn.setDoInput(true);
					conn.setDoOutput(true);
					Uri.Builder builder=new Uri.Builder().appendQueryParameter("data", data).
							appendQueryParameter("project_id", Long.toString(ReportConfig.projectId));
					// Gives the percent-encoded data and project_id pairs, sent as the request
					// body instead of in the URL.
					String query=builder.build().getEncodedQuery();

					try{
						OutputStream os=conn.getOutputStream();
						BufferedWriter writer=new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
						writer.write(query);
						writer.flush();
						writer.close();
						os.close();
						// Reading the response code completes the request. The file is deleted
						// whatever the status, but an exception stops the loop and leaves this and
						// later files for the next call. The connection is released either way.
						conn.getResponseCode();
					}
					finally{conn.disconnect();}
					file.delete();

					Log.d("Sender", "Report sent "+file.getName());
				}
			}
			catch(Throwable e){e.printStackTrace();}
		}
	}
}
