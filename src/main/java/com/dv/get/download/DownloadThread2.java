/*
 * Downloads one byte range (a Chunk) of a DownloadItem over a raw socket, speaking HTTP/1.0
 * directly, with a TLS layer for https. Each pass of the retry loop in run() parses the current
 * URL, builds the request, connects, reads and tokenizes the response headers, then follows
 * redirects, retries, or fails the segment from the status code. When the first segment learns the
 * total size, it can split the rest of the file into new Chunks, each with its own
 * DownloadThread2, all sharing the same task and writer. Body bytes go to writer.writeChunk until
 * it refuses or the segment leaves state 1, and task.chunks.finish(writer, segment) is always
 * called once the loop ends, unless the app stops running first.
 */
package com.dv.get.download;

import android.content.Intent;
import android.util.Base64;

import com.dv.get.ANote;
import com.dv.get.AppUtils;
import com.dv.get.Back;
import com.dv.get.Pref;
import com.dv.get.Web;
import com.souca.idm.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * One instance serves one Chunk for its whole life; several run at once for one task and share the
 * task object and the writer.
 */
public final class DownloadThread2 extends Thread {
	private DownloadItem task;
	/**
	 * Receives every block of body bytes through writeChunk and is handed to task.chunks when
	 * chunks are added or finished.
	 */
	private DownloadThread writer;
	/**
	 * The segment's state drives the retry loop: the loop runs only while it is 1 or 5, and most
	 * error paths end it by setting 4 and task.errorText.
	 */
	private Chunk segment;
	/**
	 * Static and volatile, so that a context assigned by any thread is seen by all the others.
	 */
	private static volatile SSLContext sslContext;
	/**
	 * Replaced on each connection attempt and on TLS wrapping, so closeSocket() always targets the
	 * latest layer.
	 */
	private Socket socket;
	
	public DownloadThread2(DownloadItem task, DownloadThread writer, Chunk segment) {
		this.task=task;
		this.writer=writer;
		this.segment=segment;
	}
	
	private void closeSocket() {
		// This thread holds the only reference to its socket, so it is closed in every stream mode.
		if (socket!=null) try {socket.close();} catch (Throwable e) {};
		// Clearing the field makes later calls no-ops, which matters because many paths call
		// closeSocket() more than once.
		socket = null;
	}
	
	/**
	 * Retries until the segment is done or failed, with two increments of attempt on most error
	 * paths, so each such failure uses two of Pref.maxAttempts().
	 */
	@Override public final void run() {
		// A thread built without a segment exits at once, without calling task.chunks.finish.
		if (segment==null) return;
		
		// Staggers parallel segments: segment 3 waits 300 ms before its first request.
		AppUtils.sleep(segment.index*100);
		
		// Every new thread resets finalUrl to the original URL; redirects met in this thread later
		// overwrite it.
		task.finalUrl = task.url.substring(0);
		String url = task.finalUrl.substring(0);
		int index;
		int attempt = 0;
		
		// One TLS context is created on first use and shared by all download threads. It is
		// published only once initialized.
		if (sslContext==null) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
            	context.init(null, null, null);
				sslContext = context;
			} catch (Throwable e) {}
		}
        
		// Carried across passes, so a redirect URL without a scheme keeps the scheme of the
		// previous request.
		boolean scheme_http = true;
		// Set after the first 403; on that retry, a segment at position 0 asks for its range from
		// byte 1.
		int retry403 = 0;
		int timeout = Pref.timeoutSeconds()*1000;
		int port = 0;
		// A zero or negative preference would disable timeouts, so it is raised to 500 ms.
		if (timeout<=0) timeout=500;
		int errId = 0;
		String host = "";
		String location = "";
		String method = "GET";
		Credentials au = null;
		
		// no end offset in the Range header
		boolean openEndedRange = task.url.contains("tohax.com");
		// Substring matches on the original URL switch on the Referer header or turn off the Range
		// header for some hosts.
		if (task.url.contains("mail.ru") || task.url.contains("twrp.me")) task.useReferer = 1;
		if (task.url.contains("webshare.cz")) task.noRange = 1;
		
		// State 5 allows the header check below to run; any state other than 1 after header
		// handling ends the loop.
		while (segment.state==1 || segment.state==5) {		
			if (!Back.running) { closeSocket(); return; }
			// A paused task waits here without using up attempts.
			if (task.paused!=0) { AppUtils.sleep(1000); continue; }
			
			attempt++;
			// attempt - 1 is reported as the number of attempts made, along with the text of the
			// last recorded error, if any.
			if (attempt>=Pref.maxAttempts()) {
				task.errorText = AppUtils.getString(R.string.s062)+" ("+(attempt-1)+")"+(errId!=0?AppUtils.getString(errId):"");
				segment.state = 4;
				break;
			}
			
			String url2 = url.toLowerCase();
			boolean parse_host = true;
			
	        // The scheme prefix is stripped so that the rest of the loop works on
	        // "host[:port]/path"; only http and https are accepted.
	        if (url2.startsWith("http://")) { url = url.substring(7); parse_host=false; scheme_http=true; }
	        else if (url2.startsWith("https://")) { url = url.substring(8); parse_host=false; scheme_http=false; }
	        
			index = url.indexOf("://");
			if (parse_host && index!=-1 && index<9) {
				task.errorText = AppUtils.getString(R.string.s051) + " ("+url.substring(0,index+3)+")";
				segment.state = 4;
				break;
			}
        	
			// find $path
	        String path = "/";
			// The path begins at the first "/", or at "?" if there is none, e.g. "h.com?a=1" gives
			// path "?a=1". A URL starting with "/" leaves host as it was on the previous pass.
			index = url.indexOf("/");
	        if (index == -1) index = url.indexOf("?");
			if (index != -1) {
				path = url.substring(index);
	        	if (index!=0) host = url.substring(0,index);
			} else host = url.substring(0);
			
			if (AppUtils.isBadHost(host)) {
				task.errorText = AppUtils.getString(R.string.s078);
				segment.state = 4;
				break;
			}
	        
	        // create socket
	        port = scheme_http ? 80 : 443;
	        
	        // An explicit port overrides the scheme default: "h.com:8080" gives port 8080 and host
	        // "h.com". An empty or unparsable port keeps 80 or 443.
	        index = host.indexOf(":");
	        if (index!=-1) {
	        	try {
		        	String s = host.substring(index+1);
		        	if (s.length()!=0) port = Integer.parseInt(s);
	        	} catch (Throwable e2) {}
	        	
	        	host = host.substring(0,index);
	        }
	        
	        // find credentials
	        au = AuthStore.credentialsFor(host);
	        
	        // Matches on the whole remaining URL, so it also forces port 8081 when the text only
	        // appears in the path.
	        if (url.contains("streambox.in")) port = 8081;
	        
	        // GET request
	        String request = method + " " + path + " HTTP/1.0\r\n" + "Host: " + host + "\r\n";
	        
	        request += "Pragma: no-cache\r\n";
	        request += "Cache-Control: no-cache\r\n";
	        request += "User-Agent: " + AuthStore.userAgentFor(task) + "\r\n";
	        request += "Accept: */*\r\n";
	        // An Authorization header stored on the task wins; otherwise Basic credentials stored
	        // for the host are base64 encoded as "user:password".
	        request += task.authHeader.length()!=0 ? "Authorization: " + task.authHeader + "\r\n" : au==null ? "" : "Authorization: Basic " + Base64.encodeToString((au.user + ":" + au.password).getBytes(), Base64.NO_WRAP) + "\r\n";
	        // An explicit referer wins; otherwise, when useReferer is set, the referrer page is
	        // sent if it has at least 7 characters, else the download URL itself.
	        request += task.referer.length()!=0 ? "Referer: " + task.referer + "\r\n" : task.useReferer==0 ? "" : "Referer: " + (task.referrerPage.length()>=7 ? task.referrerPage : task.url) + "\r\n";
	        // Example: position 1000 and end 4999 give "bytes=1000-4999"; an unknown end (-1) or
	        // openEndedRange gives "bytes=1000-".
	        request += task.noRange==1 ? "" : "Range: bytes=" + (retry403!=0 && segment.position==0 ? 1 : segment.position) + "-" + (segment.end==-1 || openEndedRange ? "" : segment.end) + "\r\n";
	        request += task.cookie.length()==0 ? "" : "Cookie: "+task.cookie+"\r\n";
	        
	        // Extra headers come as two newline-separated lists matched by index; if the counts
	        // differ, none of them is sent.
	        if (task.extraNames.length()!=0) {
	        	String[] ss1 = task.extraNames.split("\n");
	        	String[] ss2 = task.extraValues.split("\n");
	        	if (ss1.length==ss2.length) for (index=0; index<ss1.length; index++) {
	        		request += ss1[index] + ": " + ss2[index] + "\r\n";
	        	}
	        }
	        
	        // The empty line ends the header block; HTTP/1.0 without keep-alive means one request
	        // per connection.
	        request += "\r\n";
	        
	        // limit block size if limit exists
	        int bandwidth = AuthStore.getSpeedIndex(task);
	        // bufferSize scales with the speed index and shrinks with more streams, clamped to
	        // 9–16 KiB. pauseMs is the delay per block that keeps all streams together at the
	        // chosen speed; index 961 means no delay.
	        int streams = AuthStore.threadCount(task); 
	        segment.bufferSize = 128*bandwidth/streams;
	        if (segment.bufferSize<9*1024) segment.bufferSize = 9*1024;
	        if (segment.bufferSize>16*1024) segment.bufferSize = 16*1024;
        
	        byte[] block;
	        byte[] block2; // only for reading headers
	        
	        try {
	        	// block receives body data; block2 collects raw header bytes so that any body
	        	// bytes read with them can be moved into block.
	        	block = new byte[segment.bufferSize];
	        	block2 = new byte[segment.bufferSize];
	        } catch (Throwable e3) {
	        	task.errorText = AppUtils.getString(R.string.s063);
	        	segment.state = 4;
	        	break;
	        }
	        
	        // How must wait before read next block ?
	        segment.pauseMs = bandwidth==961 ? 0 : segment.bufferSize*1000*streams/AppUtils.getSpeedForIndex(bandwidth);
	        
	        // connect to host
			try {
				// The TCP connection is made first, with the timeout on both connect and reads;
				// for https it is then wrapped in a TLS socket that also closes the underlying
				// one.
				socket = new Socket();
	        	
                socket.setSoTimeout(timeout);
	            // A timeout retries after 100 ms, other I/O errors after waiting a full timeout,
	            // and any other error raises the timeout to 16 s; an unknown host fails at once.
	            socket.connect(new InetSocketAddress(host, port), timeout);
	            
				if (!scheme_http && sslContext!=null) {
	                socket = sslContext.getSocketFactory().createSocket(socket, host, port, true);
	                socket.setSoTimeout(timeout);
				}
			} catch (UnknownHostException e) {
				task.errorText = AppUtils.getString(R.string.s036);
				segment.state = 4;
				closeSocket();
				break;
			} catch (SocketTimeoutException e) { closeSocket(); AppUtils.sleep(100); errId = R.string.s048; attempt++; continue;
			} catch (IOException e) { closeSocket(); AppUtils.sleep(timeout); errId = R.string.s046; attempt++; continue;
			} catch (Throwable e) { closeSocket(); timeout = 16000; errId = R.string.s063; attempt++; continue; }
			
			// A stop or a reset of the segment to state 0 by another thread is honored before any
			// request is sent.
			if (!Back.running || segment.state==0) { closeSocket(); return; }
			
	        // send request & get headers
	        InputStream is;
	        boolean readOk = false;
	        int length = 0;
	        String response = "";
	        String response2 = "";
	        
			try {
	            if (socket instanceof SSLSocket) {
	            	SSLSocket sslSocket = (SSLSocket)socket;
	            	// The handshake is forced here so that the host name can be checked against
	            	// the certificate before the request goes out; a mismatch throws an
	            	// SSLException and takes that retry path.
	            	sslSocket.startHandshake();
	            	if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession()))
	            		throw new SSLPeerUnverifiedException(host);
	            }
	            
	            is = socket.getInputStream();
                // The request is written in the platform's default charset, in one write.
                socket.getOutputStream().write(request.getBytes());
                
                if (!Back.running || segment.state==0) { closeSocket(); return; }
                // A short pause lets the server start replying before the first read.
                AppUtils.sleep(100);
                
                // headers are read in pieces of up to 768 bytes
	            byte[] piece = new byte[768];
	            boolean halt = false;
	            
	            do {
	            	// Another thread can change the state while this loop waits.
	            	if (segment.state!=1 && segment.state!=5) break;
	            	
                    int read = is.read(piece);
                    if (!Back.running || segment.state==0) { closeSocket(); return; }
                    
                    if (read==-1) { // EOF
                    	// EOF with no data leaves readOk false and length 0, so nothing is parsed
                    	// and nothing is passed on as body.
                    	if (length==0) break;
                    	
                    	// A reply that does not start with "HTTP/" is passed on whole as body
                    	// data.
                    	if (!response.startsWith("HTTP/")) {
                    		// headers not found - server sent non-standard HTTP headers
                    		System.arraycopy(block2, 0, block, 0, length);
                    		break;
                    	} else {
		                    // A status line cut short by EOF gets a synthetic blank line so that
		                    // the search below ends the header block.
		                    response += "\r\n\r\n";
		                    response2 += "\r\n\r\n";
		                    read = 0;
                    	}
                    }
                    
                    if (read!=0) {
                    	System.arraycopy(piece, 0, block2, length, read);
	                    length += read;
	                    
	                    // almost filled
	                    halt = length+768>block2.length;
	                    // response2 is the UTF-8 decoding used only for file name search; response
	                    // maps each byte to one char for token parsing.
	                    byte[] pieceBytes = new byte[read];
	                    System.arraycopy(piece, 0, pieceBytes, 0, read);
	                    response2 += new String(pieceBytes,"UTF-8");
	                    
	                    StringBuilder sb = new StringBuilder();
	                    for (int i=0; i<read; i++) sb.append((char)piece[i]);
	                    response += sb.toString();
                    }
                    
                    // CRLF CRLF is the normal end of headers; a bare LF LF is accepted only when
                    // the text starts with "HTTP/".
                    String sRN = "\r\n";
                    int pos = response.indexOf(sRN+sRN);
                    if (pos==-1 && response.startsWith("HTTP/")) {
                        sRN = "\n";
                        pos = response.indexOf(sRN+sRN);
                    }
                    
        			if (pos>0) {
        				// The header block's length includes the blank-line separator, but not one
        				// appended on EOF, which is not in block2. Example: 300 bytes read, CRLFCRLF
        				// at pos 250, so headerLength is 254 and 46 body bytes move to the start of
        				// block.
        				int headerLength = Math.min(pos + (sRN+sRN).length(), length);
	                    // From here on, length counts only the body bytes already in block, which
	                    // the writer receives first.
	                    length -= headerLength;
	                    System.arraycopy(block2, headerLength, block, 0, length);
	                    // response2 keeps the full header text, with its line breaks, for the
	                    // Content-Disposition search.
	                    response2 = response2.substring(0, response2.indexOf(sRN+sRN)+(sRN+sRN).length());
	                    
	                    response = response.substring(0,pos);
	                    // Header lines are flattened into one space-separated line, so a header
	                    // name and its first value word become consecutive tokens. Lookups search
	                    // lowerTokens and take the original-case value from tokens at
	                    // index+1.
	                    response = response.replaceAll("\r\n", " ");
	                    response = response.replaceAll("\n", " ");
	                    // readOk marks that response holds a complete, flattened header block.
	                    readOk = true;
	                    break;
        			}
                } while (!halt);
	            
	            // buffer filled without the end of headers: pass what was read as data
	            if (halt && !readOk) System.arraycopy(block2, 0, block, 0, length);
			} catch (SSLException e) {
				// TLS failures, including a host name mismatch, retry after 100 ms and fail the
				// segment once attempt passes 8.
				closeSocket();
				AppUtils.sleep(100);
				attempt++;
				if (attempt>8) {
					task.errorText = AppUtils.getString(R.string.s720);
					segment.state = 4;
					break;
				}
				continue;
			} catch (SocketTimeoutException e) { closeSocket(); AppUtils.sleep(100); errId = R.string.s048; attempt++; continue;
			} catch (IOException e) { closeSocket(); AppUtils.sleep(timeout); errId = R.string.s046; attempt++; continue;
			} catch (Throwable e) { closeSocket(); AppUtils.sleep(100); errId = R.string.s063; attempt++; continue; }
	        
	        if (readOk) {
	        	// Both lists have the same indices, so a lookup in lowerTokens gives the matching
	        	// original-case token in tokens.
	        	ArrayList<String> tokens = new ArrayList<String>();
	        	ArrayList<String> lowerTokens = new ArrayList<String>();
	            
	            // Splitting on single spaces yields empty strings for runs of spaces; these are
	            // skipped.
	            for (String s : Arrays.asList(response.split(" ")))
	                if (s.length()!=0 && s.compareTo(" ")!=0) {
	                    tokens.add(s);
	                    lowerTokens.add(s.toLowerCase());
	                }
	            
	            // HTTP status code
	            String status;
	            String statusClass;
	            try {
					// The status is the first three chars of the second token, and statusClass is its
					// first digit. A missing status fails the segment.
					status = tokens.get(1).substring(0, 3);
			        statusClass = status.substring(0, 1);
	            } catch (Throwable ex) {
	            	task.errorText = AppUtils.getString(R.string.s039);
		            segment.state = 4;
		            closeSocket();
		            break;
	            }
	        
	            // Only the word after the header name is kept: "Set-Cookie: id=5; path=/" stores
	            // "id=5;".
	            index = lowerTokens.indexOf("set-cookie:");
	        	if (index != -1 && index!=tokens.size()-1)
	        		task.cookie = tokens.get(index+1);
	            
	            // For a state 5 segment, an HTML reply from a host that is not known and whose
	            // type is not blocked is treated as a web page rather than a file.
	            if (Pref.interceptHtml && segment.state==5 && response.contains("text/html") && !AppUtils.isKnownName(host) && !AppUtils.isBlockedType(lowerTokens)) {
					// A redirect other than 301 is retried once with a Referer header before
					// anything else is decided.
					if (task.useReferer==0 && statusClass.compareTo("3")==0 && status.compareTo("301")!=0 && !task.url.contains("sibnet.ru")) {
						// retry with Referer
						task.useReferer = 1;
						closeSocket();
						errId = R.string.s054;
						attempt++;
						continue;
					}
					
					// With no file name hint in the headers, and not on a first 403, the download
					// fails as a page; for a non-silent task in mode 1 the URL is opened in the
					// Web screen.
					if ((status.compareTo("403")!=0 || retry403!=0) && statusClass.compareTo("3")!=0 && !response.contains("filename=") && !response.contains("filename*") && !response.contains("filename =") && !response.contains("filename: ") && !response.contains(" name=")) {
						if (!task.silent && task.mode==1) AppUtils.startActivity(new Intent(AppUtils.appContext, Web.class).putExtra("android.intent.extra.TEXT", task.url).putExtra("ModeEdit", 1));
						task.failed = true;
						task.errorText = AppUtils.getString(R.string.s054);
						segment.state = 4;
						closeSocket();
						break;
					}
				}
	            
	            boolean got416 = false;
	            // For 3xx replies without a Location header, processing falls through to the
	            // Content-Range handling below.
	            if (statusClass.compareTo("3")==0) {
	                index = lowerTokens.indexOf("location:");
	                if (status.compareTo("305")==0) {
	                    task.errorText = AppUtils.getString(R.string.s037)+" ("+AppUtils.getString(R.string.s040)+")";
	        			segment.state = 4;
	        			closeSocket();
	        			break;
	                } else if (index != -1 && index!=tokens.size()-1) {
	                	// A "//" location takes the current scheme. A path starting with "/" is
	                	// joined to the host and its port. Any other path replaces the last path
	                	// segment. Example: url "h.com/dir/f?x" with location "g.zip" becomes
	                	// "h.com/dir/g.zip".
	                	location = tokens.get(index + 1).trim();
	                	if (location.startsWith("//")) location = (scheme_http ? "http:" : "https:") + location;
	                	
	                	if (!AppUtils.isAbsoluteUrl(location)) {
	                    	index = location.indexOf("://");
	                    	if (index!=-1 && index<9) { url = location; }
	                    	else {
		                        index = location.indexOf("/");
		                        // A non-default port is kept in the rebuilt URL, e.g. host
		                        // "h.com", port 8080 and location "/f" give "h.com:8080/f".
		                        if (index == 0) url=host + (port!=(scheme_http ? 80 : 443) ? ":"+port : "") + location;
		                        else { index = url.lastIndexOf("/"); if (index==-1) index=url.length(); url=url.substring(0,index)+"/"+location; }
	                    	}
	                	} else url = location; // full with scheme
	                    
                        // The next pass strips the scheme from url and requests the new location
                        // with the same attempt budget.
                        task.finalUrl = url.substring(0);
                        closeSocket();
	                    errId = R.string.s037;
	                    attempt++;
	                    continue;
	                }
	            } else if (statusClass.compareTo("4")==0) {
		            // The message is built for every 4xx, but a 403 may still retry and a 416 does
		            // not fail here.
		            task.errorText = AppUtils.getString(R.string.s038)+" (";
	                
	                if (status.compareTo("400")==0) task.errorText += AppUtils.getString(R.string.s041);
	                else if (status.compareTo("401")==0) task.errorText += AppUtils.getString(R.string.s042);
	                else if (status.compareTo("403")==0) { if (retry403==0) { closeSocket(); errId = R.string.s043; attempt++; retry403 = 1; continue; } else task.errorText += AppUtils.getString(R.string.s043); }
	                else if (status.compareTo("404")==0) task.errorText += AppUtils.getString(R.string.s044);
	                else if (status.compareTo("410")==0) task.errorText += AppUtils.getString(R.string.s045);
	                else task.errorText += "HTTP "+status;
	                
	                task.errorText += ")";
	                
	                // For a host that AppUtils.isKnownName accepts, a different message and a note
	                // replace the HTTP error.
	                if (AppUtils.isKnownName(host)) {
	                	task.errorText = AppUtils.getString(R.string.s080);
	                	ANote.showNote("NOTE_BADLINK");
	                }
	                
	                closeSocket();
	                // A 416 goes on with got416 set, so the Content-Range and size logic below can
	                // decide the outcome.
	                if (status.compareTo("416")!=0) {
	        			segment.state = 4;
	        			break;
	                } else got416 = true;
	            } else if (statusClass.compareTo("5")==0) {
		            // All 5xx replies fail the segment without retry.
		            task.errorText = AppUtils.getString(R.string.s039)+" (";
	                if (status.compareTo("500")==0) task.errorText += AppUtils.getString(R.string.s046);
	                else if (status.compareTo("502")==0) task.errorText += AppUtils.getString(R.string.s047);
	                else if (status.compareTo("503")==0) task.errorText += AppUtils.getString(R.string.s048);
	                else if (status.compareTo("504")==0) task.errorText += AppUtils.getString(R.string.s049);
	                else task.errorText += "HTTP "+ status;
	                task.errorText += ")";
	                
	        		segment.state = 4;
	        		closeSocket();
	        		break;
	            }
	            
	            //content-range: 49999-105036903/105036904
	            index = lowerTokens.indexOf("content-range:");
	            // Only segment 0 learns the total size from the headers; other segments only check
	            // how the server handled their range.
	            if (segment.index==0) {
	                long contentLength = task.size;
	                if (index != -1 && index != tokens.size() - 1) {
	                	boolean parsed = false;
	                	try {
	                    	// Skips an optional "bytes" token: "Content-Range: bytes 0-999/5000"
	                    	// reads "0-999/5000" and sets size 5000.
	                    	String s = tokens.get(index + (lowerTokens.get(index+1).compareTo("bytes")!=0 ? 1 : 2));
	                    	
	                    	String[] ss = s.replace(";","").split("/");
	                    	if (ss.length>1) {
	                    		if (!ss[1].startsWith("*")) { task.size = Long.parseLong(ss[1].replace("{","").replace("}","").replace("&quot;","")); parsed = true; }
	                    		else {
	                    			ss = ss[0].split("-");
	                    			if (ss.length>1) { task.size = Long.parseLong(ss[1])+1; parsed = true; }
	                    		}
	                    	}
	                    } catch (Throwable e5) {}
	                	// An unparsable Content-Range is treated as missing.
	                	if (!parsed) index = -1;
	                }
	                
	                if (got416) {
	                	// Range not satisfiable while the existing data already equals the size:
	                	// the file is complete, so the segment ends in state 2.
	                	if (task.existingLength==task.size) {
	                		task.errorText = AppUtils.getString(R.string.s065);
	                		segment.state = 2;
	                	} else if (task.size>0 && task.existingLength>task.size && response.contains("text/html")) {
	                		// Existing data longer than the reported size with an HTML reply
	                		// fails, and the size from before parsing is restored.
	                		task.errorText = AppUtils.getString(R.string.s055);
	                		segment.state = 4;
	                		task.size = contentLength;
	                	} else {
	                		if (task.noRange==0) {
	                			// Otherwise one retry is made without a Range header; a second 416
	                			// fails the segment.
	                			task.noRange = 1;
	                			closeSocket();
	                			errId = R.string.s041;
	                			attempt++;
	                			continue;
	                		}
	                		segment.state = 4;
	                	}
	        			closeSocket();
	                	break;
	                }
	                
	                if (index == -1) {
	                	// With no Content-Range, an HTML reply on a state 1 segment fails, since a
	                	// page is not the file.
	                	if (segment.state==1 && response.contains("text/html")) {
	                		task.errorText = AppUtils.getString(R.string.s055);
	                		segment.state = 4;
	                		closeSocket();
	                		break;
	                	}
	                	
	                	if (status.compareTo("206")!=0) {
	                		// A reply other than 206 ignores the range, so the download restarts
	                		// from byte 0 and may switch to a single stream.
	                		segment.position = 0;
	                		task.existingLength = 0;
	                		if (task.oneStream==0 && AuthStore.streamMode(task)==0) {
	                			task.oneStream = 1;
	                			if (!task.silent) AppUtils.showMessage(AppUtils.getString(R.string.s050)+" "+task.name, true);
	                		}
	                	}
	                	
	                	// The size is reset to 0 and taken from Content-Length, or stays 0 if that
	                	// header is missing or unparsable.
	                	task.size = 0;
	                	int lengthIndex = lowerTokens.indexOf("content-length:");
	                	if (lengthIndex != -1 && lengthIndex != tokens.size() - 1) {
	                		try {
	                			// A value containing "array" is skipped and leaves the size at 0.
	                			if (!lowerTokens.get(lengthIndex+1).contains("array"))
	                				task.size = Long.parseLong(tokens.get(lengthIndex+1).replace(";","").replace("&quot;",""));
	                		} catch (Throwable e5) {}
	                	}
	                }
	                
	                // file name from headers
	                try {
	                	// The search runs on lowercase text, but the name is cut from the decoded
	                	// original to keep its case.
	                	String body = AppUtils.decodeBody(response2);
	                	String smallBody = body.toLowerCase();
	                	// skip is the length of the matched label; for "filename*" the name starts
	                	// just after the first apostrophe.
	                	int pos = smallBody.indexOf("filename=");
	                	int skip = 9;
	                	if (pos == -1) {
	                		pos = smallBody.indexOf("filename*");
	                		if (pos != -1) {
	                			int quote = smallBody.indexOf("'", pos);
	                			if (quote != -1) { pos = quote; skip = 1; }
	                		}
	                	}
	                	if (pos == -1) { skip = 10; pos = smallBody.indexOf("filename ="); }
	                	if (pos == -1) { skip = 10; pos = smallBody.indexOf("filename: "); }
	                	if (pos == -1) { skip = 6; pos = smallBody.indexOf(" name="); }
	                	
	                	if (pos != -1) {
	                		// The name runs to the end of its header line.
	                		int end = smallBody.indexOf("\r", pos);
	                		if (end == -1) end = smallBody.indexOf("\n", pos);
	                		if (end == -1) end = smallBody.length();
	                		task.fileName = body.substring(pos+skip, end).trim();
	                		if (task.fileName.length()!=0) {
	                			// A ';' or '?' in the name cuts it there, but only past the first
	                			// three characters.
	                			int cut = task.fileName.indexOf(";");
	                			if (cut>2) task.fileName = task.fileName.substring(0, cut);
	                			cut = task.fileName.indexOf("?");
	                			if (cut>2) task.fileName = task.fileName.substring(0, cut);
	                			task.fileName = AppUtils.cleanFileName(task.fileName);
	                		}
	                	}
	                	
	                	// A final URL that differs from the original (after a redirect) may carry
	                	// a usable name in its last part.
	                	if (task.fileName.length()==0 && task.finalUrl.length()>32 && !task.url.endsWith(task.finalUrl)) {
	                		String s = AppUtils.nameFromUrl(task.finalUrl);
	                		if (AppUtils.isFileName(s)) task.fileName = s;
	                	}
	                	
	                	// file name from query parameters
	                	if (task.fileName.length()==0 && task.finalUrl.length()>32) {
	                		// Each known query key is tried in turn; the first value longer than
	                		// two characters that passes isFileName becomes the name.
	                		String s = AppUtils.decodeBody(task.finalUrl);
	                		String small = s.toLowerCase();
	                		for (String key : AppUtils.nameParams) {
	                			int start = small.indexOf(key);
	                			if (start != -1) {
	                				start += key.length();
	                				int end = s.indexOf("&", start);
	                				if (end == -1) end = s.length();
	                				if (start < end-2) {
	                					String value = s.substring(start, end).trim();
	                					if (AppUtils.isFileName(value)) {
	                						task.fileName = value.contains("/") ? AppUtils.nameFromUrl(value) : AppUtils.cleanFileName(value);
	                						break;
	                					}
	                				}
	                			}
	                		}
	                	}
	                	
	                	// extension from content type
	                	if (task.fileType==0 && task.fileName.length()==0) {
	                		// Only the media type before any ';' is looked up; a match names the
	                		// file after the task with that extension.
	                		int typeIndex = lowerTokens.indexOf("content-type:");
	                		if (typeIndex != -1 && typeIndex != tokens.size() - 1) {
	                			try {
	                				String ext = Pref.mimeTypes.get(lowerTokens.get(typeIndex+1).split(";")[0]);
	                				if (ext != null) task.fileName = task.name + "." + ext;
	                			} catch (Throwable e5) {}
	                		}
	                	}
	                	
	                	// Renames the task only when its type is still unknown and the new name
	                	// maps to a known type.
	                	if (Pref.renameByHeader && task.fileType==0 && task.fileName.length()!=0 && AppUtils.fileType(task.fileName)!=0) {
	                		task.name = task.fileName;
	                		task.fileType = AppUtils.fileType(task.name);
	                	}
	                } catch (Throwable e5) {
	                	// Any parsing failure clears the name rather than leaving it half set.
	                	task.fileName = "";
	                }
	            } else if (index == -1 && AuthStore.streamMode(task)==1 && segment.start!=0 && segment.state==1 && status.compareTo("206")!=0) {
	            	// A later segment in stream mode 1 whose range was ignored retries once with
	            	// an open-ended range, and fails after that.
	            	if (!openEndedRange && !got416) {
	            		closeSocket();
	                    errId = R.string.s041;
	                    attempt++;
	                    openEndedRange = true;
	                    continue;
	            	}
	            	
	            	segment.state = 4;
	            } else if ((index == -1 || got416) && segment.state==1) {
	            	// In stream mode 0, a later segment that has not yet received any data is
	            	// dropped from the chunk list instead of failing the task.
	            	if (AuthStore.streamMode(task)==0 && segment.start == segment.position) {
	            		segment.state = 4;
	            		task.chunks.remove(segment);
	            	} else if (response.contains("text/html")) {
	            		task.errorText = AppUtils.getString(R.string.s055);
		        		segment.state = 4;
	            	}
	            }
	        }
	        
	        // The note is shown for sizes of 2^32 bytes or more.
	        if (task.size>=0x100000000L) ANote.showNote("NOTE_BIGSIZE");
	        
	        // State 5 becomes 0 here, so such a segment ends after the header check without
	        // reading body data.
	        if (segment.state!=1) {
	        	if (segment.state==5) segment.state = 0;
	        	closeSocket();
	        	break;
	        }
	        
	        // The note is shown whenever the task has fallen back to one stream in stream mode 0.
	        if (task.oneStream==1 && AuthStore.streamMode(task)==0) ANote.showNote("NOTE_SMARTDL");
	        
	        // create chunks for the rest of the file
	        if (task.size!=0 && task.existingLength==0 && task.oneStream==0 && task.noRange==0) {
	        	// The split happens only when the size is known, no data exists yet and ranges
	        	// work; in stream mode 1 the writer is removed from the chunk list instead.
	        	if (AuthStore.streamMode(task)==1) {
	        		try {
	        			task.chunks.removeWriter(writer);
	        		} catch (Throwable e) {}
	        	} else if (AuthStore.threadCount(task)>1 && segment.index==0 && task.chunks.count()==1) {	        		
	        		// Example: size 2.5 MiB, 8 threads and a 1024 KiB minimum give portion 1 MiB,
	        		// threads = 2 + 1 = 3, and new chunks starting at 1 MiB and 2 MiB.
	        		long portion = task.size/AuthStore.threadCount(task);
	        		if (portion<Pref.minChunkKb()*1024) portion=Pref.minChunkKb()*1024;
	        		long threads = AuthStore.threadCount(task);
	        		if (portion*threads>task.size) threads=task.size/portion+1;
	        		
	        		// Each new chunk starts open-ended (end -1) and gets its own thread right
	        		// away.
	        		for (int i=1; i<threads; i++) try {
	        			Chunk segment2 = new Chunk();
	        			segment2.state = 1;
	        			segment2.index = i;
	        			segment2.start = portion*i;
	        			segment2.position = segment2.start;
	        			segment2.end = -1;
	        			
	        			task.chunks.add(segment2);
	        			(new DownloadThread2(task, writer, segment2)).start();
	        		} catch (Throwable e) {
	        			// If a chunk or thread cannot be created, this segment moves to state 3,
	        			// but the splitting loop goes on.
	        			segment.state = 3;
	        		}
	        	}
	        }
	        
	        // With a size of 0, end stays -1 and the EOF check below treats the size as unknown.
	        if (segment.end == -1)
	        	segment.end = task.size-1;
	        
	        // read the main part of the response
	        segment.startTime = System.currentTimeMillis();
	        
	        try {
	        	// The first call writes the body bytes already read with the headers; the writer
	        	// returning false ends the transfer.
	        	while (writer.writeChunk(segment, block, length)) {
	        		// if we were paused
	        		if (segment.state!=1 || task.paused!=0) break;
	        		
	        		// Throttles reading so that all streams together keep to the chosen speed.
	        		AppUtils.sleep(segment.pauseMs);
	        		
	        		// A block whose length no longer matches bufferSize is replaced before the
	        		// next read.
	        		if (block.length != segment.bufferSize)
	        			block = new byte[segment.bufferSize];
	        		
	        		length = is.read(block);
	        		
	        		if (!Back.running) { closeSocket(); return; }
	        		
	        		if (length == -1) { // EOF
	        			// EOF with an unknown end completes the segment in state 2; otherwise the
	        			// loop condition decides whether to retry.
	        			if (segment.end==-1) {
	        				task.errorText = AppUtils.getString(R.string.s058);
	        				segment.state = 2;
	        			}
	        			break;
	        		}
	        	}
	        } catch (Throwable e1) {}
	        
	        // Errors during the transfer are swallowed; the socket is closed and the outer loop
	        // decides from the segment's state.
	        closeSocket();
	    }
	    
		// Every exit through break reaches this call; paths that return early skip it.
		task.chunks.finish(writer, segment);
		
		// A failed later segment in stream mode 0 shows the same note as a fallback to one stream.
		if (segment.index>0 && segment.state==4 && AuthStore.streamMode(task)==0)
			ANote.showNote("NOTE_SMARTDL");
	 }
}
