/*
 * Turns a throwable and its cause chain into one report string of key-value pairs with package,
 * device and OS details. A first pass over every frame checks whether any class name contains
 * com.dv. and tags a kind code from two library prefixes. These results adjust force_close, info
 * and the version field before a second pass writes each exception.
 */
package com.dv.get.all;

import android.os.Build;

public final class ReportBuilder{
	public static String build(Throwable t, boolean forceClosed, String info){
		boolean fromDv=false;
		String kind="";
		Throwable tc=t;
		do{
			for(StackTraceElement element: tc.getStackTrace()){
				String className=element.getClassName();
				if(!fromDv)fromDv=className.contains("com.dv.");
				if(kind.length()==0)
					if(className.contains("com.google.android.gms"))kind="a";
					else if(className.contains("com.appbrain"))kind="b";
			}
			tc=tc.getCause();
		}while(tc!=null);

		// A trace with any com.dv. frame is never marked as a forced close, even when it comes
		// from the uncaught handler.
		if(fromDv)forceClosed=false;
		if(kind.length()!=0&&forceClosed&&info==null)
			info="n";
		if(info!=null&&info.compareTo("i")==0&&kind.length()==0)
			kind="a";

		StringBuilder b=new StringBuilder(300);
		do{
			StackTraceElement[] stack=t.getStackTrace();
			b.append("{name:\"").
					append(t.getClass().getName()).
					append("\",message:\"");
			appendEscaped(t.getMessage(),b);
			b.append("\",stacktrace:[");

			for(int i=0; i<stack.length; i++){
				StackTraceElement element=stack[i];
				b.append("{method_name:\"").
						append(element.getMethodName()).
						append("\",file_name:\"").
						append(element.getFileName()).
						append("\",class_name:\"").
						append(element.getClassName()).
						append("\",line_number:\"").
						append(element.getLineNumber()).
						append("\"}");
				if(i!=stack.length-1)b.append(',');
			}

			b.append("]}");
			t=t.getCause();
			if(t!=null)b.append(',');
		}
		while(t!=null);

		StringBuilder report=new StringBuilder(300);
		// kind is appended to the version only when info is set; a forced close with a
		// com.appbrain frame and no com.dv. frame sets info to "n" and the version suffix to "b".
		report.append("{package_name:\"").
				append(ReportConfig.packageName).
				append("\",package_version:\"").
				append(ReportConfig.version+(info==null?"":kind)).
				append("\",model:\"").
				append(Build.MODEL).
				append("\",version:\"").
				append(Build.VERSION.RELEASE).
				append("\",protocol_version:").
				append(1).
				append(',');

		if(info!=null){
			report.append("info:\"");
			appendEscaped(info,report);
			report.append("\",");
		}

		report.append("force_close:").
				append(forceClosed?1:0).
				append(",date:").
				append(System.currentTimeMillis()).
				append(",exceptions:").
				append("[").
				append(b).
				append("]").
				append("}");

		return report.toString();
	}

	private static void appendEscaped(String str, StringBuilder b){
		// A null or empty message adds nothing, leaving an empty quoted value.
		if(str==null||str.length()==0)return;

		for(int i=0, l=str.length(); i<l; i++){
			char c=str.charAt(i);
			// Backslash-escapes quotes and backslashes and encodes tab, backspace, newline and
			// return; all other characters are copied as they are.
			switch(c){
				case '"':
				case '\\':
					b.append('\\').append(c);
					break;
				case '\t':
					b.append("\\t");
					break;
				case '\b':
					b.append("\\b");
					break;
				case '\n':
					b.append("\\n");
					break;
				case '\r':
					b.append("\\r");
					break;
				default:
					b.append(c);
					break;
			}

		}
	}
}
