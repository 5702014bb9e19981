/*
 * Writes a report string to a file in ReportConfig.charset, replacing any earlier content; I/O and
 * encoding errors pass to the caller.
 */
package com.dv.get.all;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public final class ReportWriter{
	public static void write(String data, File file) throws UnsupportedEncodingException, FileNotFoundException, IOException{
		BufferedWriter writer=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), ReportConfig.charset));
		writer.write(data);
		writer.flush();
		writer.close();
	}
}
