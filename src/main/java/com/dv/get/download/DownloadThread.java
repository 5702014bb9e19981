/*
 * Runs one download task on its own thread, from opening the destination to reporting the result.
 * run() takes wake and Wi-Fi locks, then either only fetches header information (after launch())
 * or opens a local file or document-tree file and fetches the header when the size is unknown. It
 * then optionally preallocates, starts chunk workers, and polls them once a second for speed, ETA,
 * pauses and automatic retries. Chunk workers write through writeChunk(), which shares the open
 * file or channel. When the task ends, run() verifies hashes, notifies the user, runs finish
 * actions, queues the next task and releases the locks.
 */
package com.dv.get.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import com.dv.get.AEditor;
import com.dv.get.ANote;
import com.dv.get.AppHelper;
import com.dv.get.Back;
import com.dv.get.Main;
import com.dv.get.Pref;
import com.dv.get.all.ReceiverOpen;
import com.souca.idm.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public final class DownloadThread extends Thread {

	/**
	 * Write target for a plain file path; exactly one of file and channel is non-null while the
	 * task writes, and writeChunk() fails when both are null.
	 */
	public RandomAccessFile file;

	/**
	 * Write target for a document-tree file, built over descriptor's file descriptor.
	 */
	public FileChannel channel;

	/**
	 * Owns the file descriptor behind channel; closeStreams() closes it after the channel.
	 */
	public ParcelFileDescriptor descriptor;

	private DownloadItem task;

	private File saveDir;

	private File outFile;

	private DocumentFile documentFile;

	/**
	 * Reused buffer for the notification text, cleared at the start of each updateNotification()
	 * call.
	 */
	private StringBuilder statusText = new StringBuilder();
	/**
	 * Builder cached for running-state notifications so successive progress updates reuse one
	 * builder; the other states create a fresh builder on each call.
	 */
	private androidx.core.app.NotificationCompat.Builder notification;

	private PowerManager.WakeLock wakeLock;

	private WifiManager.WifiLock wifiLock;

	/**
	 * Only stores the task; nothing is opened until the thread runs.
	 */
	public DownloadThread(DownloadItem task) {
		this.task = task;
	}

	/**
	 * Marks the task for a header-only refresh, so run() takes the short path that fetches file
	 * information and exits without downloading.
	 */
	public final void launch() {
		this.task.state = 5;
		this.task.refreshOnly = true;
		start();
	}

	@Override
	public final void run() {

		// Lock failures are swallowed and the field set to null, so releaseLocks() can skip it and
		// the download still proceeds without that lock.
		try {
			wifiLock = ((WifiManager) AppHelper.appContext.getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "com.dv.adm" + task.id);
				wifiLock.acquire();

		} catch (Throwable e) { wifiLock = null; }

		try {
			wakeLock = ((PowerManager) AppHelper.appContext.getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.dv.adm" + task.id);
				wakeLock.acquire();

		} catch (Throwable e) { wakeLock = null; }


		// Without a URL and name nothing can be fetched or saved, so the task is set to state 0
		// and the thread ends after releasing the locks it just took.
		if (task.url == null || task.name == null || task.url.length() == 0 || task.name.length() == 0) {
			task.state = 0;
			releaseLocks();
			return;
		}

		// Clears per-run status so values left from a previous run do not leak into retries,
		// notifications or redirects.
		task.errorText = "";
		task.tries = 0;
		task.notified = false;
		task.builder = null;
		task.redirects = 0;

		// Header-only refresh: a chunk covering bytes 0 to 255 is requested synchronously, then
		// the editor or main screen is told that fresh information is available.
		if (task.refreshOnly) {
			task.headerChunk = new Chunk();
			task.headerChunk.state = 5;
			task.headerChunk.retries = 0;
			task.headerChunk.start = 0;
			task.headerChunk.position = 0;
			task.headerChunk.end = 255;
		
			// run() is called directly rather than start(), so the request completes on this
			// thread before the screens are signalled.
			new DownloadThread2(task, this, task.headerChunk).run();

			task.headerChunk = null;
			task.refreshOnly = false;

			// The editor asks for "editor-next" when it has a pending task queued behind this one,
			// otherwise it only asks for the new size.
			if (AEditor.editedTask == task) {
				AppHelper.sendLocal(new Intent((AEditor.pendingTask != null) ? "editor-next" : "editor-size"));
			} else if (Main.shownTask == task) {
				AppHelper.sendLocal(new Intent("main-next"));
			}

			releaseLocks();

			return;
		}

		// The trimmed, normalized name replaces task.name; fileName keeps this value and is later
		// compared with task.name to detect a rename during the header fetch.
		String fileName = AppHelper.normalizeFileName(task.name.trim());
		if (task.name.compareTo(fileName) != 0) task.name = fileName.substring(0);

		channel = null;
		descriptor = null;
		// A non-empty tree URI selects document storage; task.path is cleared because that file
		// has no plain path.
		String storagePath = AuthStore.getTreeUri(task);
		if (storagePath.length() != 0) {
			try {
				task.path = "";
				final DocumentFile docFileTree = DocumentFile.fromTreeUri(AppHelper.appContext, Uri.parse(storagePath));
				if ((documentFile = docFileTree.findFile(task.name)) == null) {
					String extension = task.name.substring(task.name.lastIndexOf(".") + 1);
					String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
					if (mime == null) mime = "*/*";
					documentFile = docFileTree.createFile(mime, task.name);
				}

				// Opened in read-write mode so chunks can seek and write at any offset of the
				// existing document.
				descriptor = AppHelper.appContext.getContentResolver().openFileDescriptor(documentFile.getUri(), "rw");
				channel = new FileOutputStream(descriptor.getFileDescriptor()).getChannel();

				task.documentUri = documentFile.getUri().toString();
				task.existingLength = documentFile.length();
			} catch (Throwable e) { task.documentUri = ""; closeStreams(); }
		}

		// Any failure in the document branch clears documentUri, which routes the task to the
		// plain folder instead.
		final boolean useDocument = (task.documentUri.length() != 0);
		if (!useDocument) {
			saveDir = new File(AuthStore.getFolder(task));
			saveDir.mkdirs();
			outFile = new File(saveDir, task.name);
			task.path = outFile.getAbsolutePath();
			task.existingLength = outFile.length();
		}

		int ecount = 0;
		file = null;
		// Runs only while the task is in state 1 and no document channel exists, and tries at most
		// two names: the original, then one alternative name.
		while(task.state == 1 && channel == null) try {
			file = new RandomAccessFile(outFile, "rw");
			// ecount of 1 means the alternative name worked, so the task is renamed and its path
			// and existing length are taken from the new file.
			if (ecount == 1 && file != null) {
				task.name = fileName.substring(0);
				task.path = outFile.getAbsolutePath();
				task.existingLength = outFile.length();
			}
			break;

		} catch (Throwable e) {
			final String em = e.getMessage();
			// The alternative name is only tried when it differs from the current one; otherwise
			// the error falls through and stops the task.
			if (ecount == 0) {
				fileName = AppHelper.alternativeFileName(task.name);
				if (task.name.compareTo(fileName) != 0) {
					outFile = new File(saveDir, fileName);
					ecount++;
					continue;
				}
			}
			// On API level 19 an EACCES failure gets its own message; other errors append the text
			// inside the last parentheses of the exception message, for example "open failed:
			// EACCES (Permission denied)" adds " (Permission denied)".
			if (Build.VERSION.SDK_INT == 19 && em != null && em.contains("EACCES")) {
				task.errorText = AppHelper.getString(R.string.s079);
			} else {
				int s = -1;
				task.errorText = AppHelper.getString(R.string.s035);
				if (em != null && em.length() != 0) {
					int x = em.lastIndexOf("(");
					if (x >= 0) s = em.indexOf(")", x);
					task.errorText += ((s > x) ? " ("+em.substring(x+1, s)+")" : "");
				}
			}
			task.state = 4;
			file = null;
		}

		if (file == null && channel == null) {
			// DO NOTHING

		} else {
			if (task.fileType == -1) task.fileType = AppHelper.fileType(task.name);

			// Size 0 means the total is not known yet, so a 256-byte header request runs on its
			// own thread while this thread polls it every 250 ms.
			if (task.size == 0) {
				task.headerChunk = new Chunk();
				task.headerChunk.state = 5;
				task.headerChunk.retries = 0;
				task.headerChunk.start = 0;
				task.headerChunk.position = 0;
				task.headerChunk.end = 255;
			
				updateNotification();	// update at start
				try {		
					new DownloadThread2(task, this, task.headerChunk).start();
				} catch (Throwable e) { 
					task.errorText = AppHelper.getString(R.string.s063);
					task.state = 4; 
					task.headerChunk = null;
					closeStreams();
				}

				if (task.headerChunk != null) {
					while(true) {
						AppHelper.sleep(250);
						if (task.state != 1) {
							// Setting the header chunk to state 0 tells the running request to
							// stop; the size is reset because the fetch did not complete.
							if (task.headerChunk != null) task.headerChunk.state = 0; 	// stop the request
							task.size = 0;
							closeStreams();
							break;
						}

						// The loop ends when the task leaves state 1, the header chunk is cleared,
						// or its state changes from 5.
						task.checkWait();
						if (task.headerChunk == null) break;
						if (task.headerChunk.state != 5) break;
					}
					task.subState = 0;
					task.headerChunk = null;
				}
			}

			updateNotification(); // UPDATE AFTER FETCH HEADER

			// Sizes of 4294967296 bytes (4 GiB) or more trigger a note to the user; the download
			// itself continues.
			if (task.size >= 4294967296L) {
				ANote.showNote("NOTE_BIGSIZE");
			}

			// reopen the local file when the name has changed
			if (file != null) if (fileName.compareToIgnoreCase(task.name) != 0) {
				// The header fetch may have changed task.name; the file opened under fileName is
				// closed, deleted if still empty, and reopened under the new name.
				try {
					closeStreams();
					if (outFile.exists()) if (outFile.length() == 0) {
						// cleanup of the empty file
						outFile.delete();
					}
					task.path = "";
					saveDir = new File(AuthStore.getFolder(task));
					saveDir.mkdirs();
					outFile = new File(saveDir, task.name);
					file = new RandomAccessFile(outFile, "rw");

					task.path = outFile.getAbsolutePath();
					task.existingLength = outFile.length();
				} catch (Throwable e) {
					task.errorText = AppHelper.getString(R.string.s035);
					task.state = 4;
					file = null;
				}
			}

			// PREALLOCATE
			if ((file != null || channel != null) & (task.size > (10 * 1024 * 1024))) {
				// Preallocation runs only above 10 MiB, with more than one thread, the preference
				// on, no saved chunks and an empty file, and after checking there is free space
				// for the full size.
				if (AuthStore.threadCount(task) > 1 && Pref.preallocate && task.chunks.count() == 0 && task.existingLength == 0) {
					if (file != null || channel != null) {
						if (AppHelper.getFreeSpace(task.documentUri, task.path) < task.size) {
							task.errorText = AppHelper.getString(R.string.s057);
							task.state = 4;
							closeStreams();

						} else
						{
							byte[] buff = new byte[1];
							buff[0] = (byte)0;
							
							task.allocated = 0;
							task.phase = 2;

							updateNotification();


							// Writes a single zero byte at increasing offsets so the file grows to
							// task.size; the step starts at 294912 bytes and grows by 32768 while
							// a write takes under 8 ms, up to 2981888 bytes.
							long chunkwrite = 32 * 1024 * 9;
							long lastByte = task.size - 1;
							long seekSpeed = 0;

							// The last offset is clamped to size minus 1, so the loop ends exactly
							// there; for 20971520 bytes the final write lands at 20971519 and the
							// file length equals the size.
							while (task.allocated != lastByte) {
								if (seekSpeed < 8 && chunkwrite < 32 * 1024 * 91) {
									chunkwrite += 32 * 1024;
								}
								task.allocated += chunkwrite;
								if (task.allocated > lastByte) task.allocated = lastByte;

								try {
									seekSpeed = SystemClock.elapsedRealtime();
									if (file != null) {
										file.seek(task.allocated);
										file.write(buff, 0, buff.length);

									} else if (channel != null) {
										channel.position(task.allocated);
										channel.write(ByteBuffer.wrap(buff, 0, buff.length));
									}
									seekSpeed = SystemClock.elapsedRealtime() - seekSpeed;

								} catch (Throwable e) { 
									task.errorText = AppHelper.getString(R.string.s035);
									task.state = 4; 
								}
								// The 12 ms pause between writes keeps allocation from
								// monopolising storage; any state change aborts it, deletes the
								// partial file and closes the streams.
								if (task.state == 1) {
									// SEEK DELAY 
									AppHelper.sleep(12);

								} else {
									task.phase = 4;
									if (outFile != null) outFile.delete(); 
									else if (documentFile != null) documentFile.delete();
									closeStreams();
									break;
								}
							}
							task.phase = 0;
						}
					}
				}
			}
		}

		// The task is stopped ?
		// OR
		// The file write error ?
		if (file == null && channel == null) {
			// DO NOTHING BEFORE SHOW WARNINGS
			
		} else {			
			if (task.chunks.count() == 0) {
				// FIRST SINGLE
				Chunk c0 = new Chunk();
				// With no saved chunks a single chunk resumes from the existing file length and
				// runs to an unknown end; otherwise the saved chunks are restarted and a count of
				// zero started stops the task.
				c0.state = 1;	// RUN
				c0.retries = 0;
				c0.start = 0;
				c0.position = task.existingLength;
				c0.end = -1;	// unknown end of stream

				task.downloaded = task.existingLength;
				task.chunks.add(c0);
	
				try {
					new DownloadThread2(task, this, c0).start();
				} catch (Throwable e) {
					task.errorText = AppHelper.getString(R.string.s063);
					task.state = 4;
					task.chunks.clear();
					closeStreams();
				}

			} else {
				if (task.chunks.start(this) == 0) {
					task.errorText = AppHelper.getString(R.string.s063);
					task.state = 4;	// STOP
					closeStreams();
				}
			}
		}

		if (file == null && channel == null) {
			// DO NOTHING BEFORE SHOW WARNINGS

		} else {		
			// From here the thread polls the chunks once a second until the task leaves state 1 or
			// the service stops.
			task.modifiedTime = System.currentTimeMillis();
	
			long time = SystemClock.elapsedRealtime();
			long pos = task.downloaded;
			long startElapsed = task.elapsed;	// snapshot of time and position at start
			long startPos = task.downloaded;
			// Exponent for the retry wait; each retry raises it by one before waiting 2 to that
			// power seconds.
			final int firstRetryStep = 2;	// initial retry exponent
			// Holds up to the last nine speed samples when Pref.averageSpeed is on.
			ArrayList<Long> speeds = new ArrayList<Long>();
	
			// Retry bookkeeping is reset at the start of each run.
			task.retryPos = 0; // snapshot position
			task.retryStep = firstRetryStep;
	
			// CHECK STATUS LOOP
			while(true) {
	
				updateNotification();
	
				// 1 seconds delay
				AppHelper.sleep(1000);
				ConfigWriter.refresh();
	
				task.chunks.check(this);
	
				// When the service stops, the thread exits without completion handling: no toast,
				// no next task, no completedTime.
				if (!Back.running) {
					task.chunks.stop();
					closeStreams();
					releaseLocks();
					return;
				}

				// RECALCULATE
				long now = SystemClock.elapsedRealtime();
				// Elapsed time accumulates only over real ticks, so the ETA and average speeds use
				// the time actually spent downloading.
				long delta = now - time;
				task.elapsed += delta;	// download time
				task.downloaded = task.chunks.getDownloaded();	// current download position
				long current = task.downloaded;
				// If the chunks report fewer bytes than the previous tick, both baselines are
				// reset to 0 so step and total are not negative.
				if (current < pos) {
					pos = 0;
					startPos = 0;
				}
				// Example: 500000 bytes in a 1000 ms tick give a speed of 500000 bytes per second.
				long step = current - pos;	// bytes since the last tick
				long total = task.downloaded - startPos;	// bytes since start
				long spent = task.elapsed - startElapsed;	// time since start
	
				// With a known size, remaining is computed in the same milliseconds as elapsed:
				// 6000000 bytes left after 4000000 bytes in 8000 ms gives 12000 ms.
				if (task.size == 0) {
					// Unknown size
					if (spent != 0) task.speed = total * 1000 / spent;
	
				} else {
					// speed of the last interval
					if (delta != 0) task.speed = step * 1000 / delta;
	
					// Approx ETA
					if (total != 0) task.remaining = (task.size - task.downloaded) * spent / total;
				}
	
				// Replaces the instant speed with the mean of the last up to nine samples; for
				// example 100, 200 and 300 give 200.
				if (Pref.averageSpeed) {
					speeds.add(task.speed);
					if (speeds.size() > 9) speeds.remove(0);
					long sum = 0;
					for (long v : speeds) sum += v;
					task.speed = sum / speeds.size();
				}

				// Marks when waiting began; while checkWait() reports a wait, the task is polled
				// each second instead of measured.
				final long pauseStart = SystemClock.elapsedRealtime();

				// PAUSE
				while(task.state == 1 && task.checkWait() != 0) {

					// stop after a minute of waiting in states 3 and 4
					if (task.subState == 3 || task.subState == 4) {
						// After more than 60 seconds in sub-state 3 or 4 with a matching wait
						// preference, the cause is recorded and the task moves to state 0, which
						// ends the pause loop and the download.
						if (((Pref.waitWifi && AuthStore.isWifiOnly(task))
						|| (Pref.waitNetwork && Pref.waitNetworkMode != 0) ||
						(Pref.waitRoaming && Pref.waitRoamingMode != 0)) && SystemClock.elapsedRealtime() - pauseStart > (60 * 1000)) {
	
							if (Pref.waitWifi && AuthStore.isWifiOnly(task) && !AppHelper.isNetworkAllowed()) {
								task.pausedByWifi = true; 
							} else if (Pref.waitNetwork && Pref.waitNetworkMode != 0 && !AppHelper.isConnectionAllowed()) {
								task.pausedByNetwork = true; 
							} else if (Pref.waitRoaming && Pref.waitRoamingMode != 0 && task.isRoaming() && !AppHelper.isNetworkAllowed()) {
								task.stoppedForRoaming = true; 
							}  
							task.state = 0;
						}
					}

					updateNotification();
					ConfigWriter.refresh();
					AppHelper.sleep(1000);
					now = SystemClock.elapsedRealtime();
				}

				// NETWORK ERROR AUTO RETRY 
				if (AuthStore.isAutoRetry(task) && task.state == 4) {
					// Automatic retry needs a known size and some downloaded data; any progress
					// since the last retry resets the exponent to 2 and shows a toast.
					if (task.size != 0 && task.downloaded != 0) {
						if (task.retryPos != task.downloaded) {
							task.retryPos = task.downloaded;
							task.retryStep = firstRetryStep;
							AppHelper.showToast(
								( AppHelper.getString(R.string.s206) 
								+ " 8 " + AppHelper.getString(R.string.s223) 
								+ " " + task.name 
								), false
							);
						}
						// The exponent goes 3, 4, 5, giving waits of 8, 16 and 32 seconds; at 5 no
						// further retry happens until progress moves retryPos.
						if (task.retryStep != 5) {
							task.retryStep++;
							task.retryWait = (int)Math.pow(2, task.retryStep);
							task.subState = 1;
							task.state = 1;
							do {
								updateNotification();
								ConfigWriter.refresh();
								AppHelper.sleep(1000);
								now = SystemClock.elapsedRealtime();
								task.retryWait--;
							} while (task.retryWait != 0 && task.state == 1);
							task.subState = 0;
							// The chunks restart only if the wait was not interrupted; if none
							// start, the task stops again.
							if (task.state == 1) if (task.chunks.start(this) == 0) {
								task.errorText = AppHelper.getString(R.string.s063);
								task.state = 4;	// STOP
							}
						}
					}
				}

				// DISCONNECTED
				if (task.state != 1) {
					// Leaving state 1 recomputes the average speed over the whole session and
					// stops all chunk workers before the file is closed.
					task.subState = 0;
					if (task.size != 0 && spent != 0) task.speed = total * 1000 / spent;	// recalculate average speed

					task.chunks.stop();
					closeStreams();
					break;
				}

				time = now;
				pos = current;
	
			}	// END OF WHILE(TASK DOWNLOADING)

		}
		 	 

 		// DOWNLOAD COMPLETE
		if (task.state == 2) {

			// save the phase
			final int ps = task.phase;

			// A non-empty expected hash is compared case-insensitively with the computed one; an
			// empty computed hash skips the check and only a mismatch turns the result into state
			// 4.
			if (task.md5.length() != 0) {
				task.phase = 1;
				updateNotification();

				String s = task.hash("MD5");
				if (s.length() != 0) 
				if (task.md5.compareToIgnoreCase(s) != 0) {
					task.errorText = AppHelper.getString(R.string.s713);
					task.state = 4;
				}
			}

			if (task.sha1.length() != 0) {
				task.phase = 1;
				updateNotification();

				String s = task.hash("SHA-1");
				if (s.length() != 0) 
				if (task.sha1.compareToIgnoreCase(s) != 0) {
					task.errorText = AppHelper.getString(R.string.s713);
					task.state = 4;
				}
			}

			// restore the phase
			task.phase = ps;
		}

		// Runs for every outcome that reaches this point, before the result is reported.
		task.updateInfo();


		// Only finished or stopped tasks get a toast, sound, vibration and selection; the toast is
		// marked when the state is 4.
		if (task.state == 2 || task.state == 4) {
			// NOTIFICATION
			updateNotification();

			AppHelper.showToast(
				(task.errorText + " " + task.name), 
				(task.state == 4)
			);	// TOAST NOTIFICATION

			if (!task.quiet || !task.noVibration || !task.noSound) {
				if (task.state == 2) {
					AppHelper.playSound(Pref.soundDone);
					AppHelper.vibrate(Pref.vibrateDone);
				} else {
					AppHelper.playSound(Pref.soundError);
					AppHelper.vibrate(Pref.vibrateError);
				}
			}

			// set task as selected
			if (Pref.keepSelection) {
				Main.selectedTask = task;
			} else {
				Main.lastTask = task;
			}
		}

		// EXECUTE APPS
		if (task.state == 2) {

			// Completion count, media scan (plain files only), open or action, command and network
			// switches run only for state 2.
			Pref.setCompletedCount(Pref.getCompletedCount() + 1);

			if (task.documentUri.length() == 0) {
				AppHelper.scanFile(task, true);
			}
			if (AuthStore.isOpenOnFinish(task)) {
				task.openFile();

			} else if (AuthStore.isActionOnFinish(task)) {
				task.runAction();
			}
	
			if (AuthStore.isCommandOnFinish(task)) {
				task.runCommand();
			}
	
			// Wi-Fi, mobile data and keep-running are switched off only when
			// ConfigWriter.countTasks(1) and countTasks(3) both return zero.
			if ((AuthStore.isWifiOffOnFinish(task) 
			|| AuthStore.isDataOffOnFinish(task) 
			|| AuthStore.isReleaseOnFinish(task))
			&& (ConfigWriter.countTasks(1)
			+ ConfigWriter.countTasks(3)) == 0) {
				// stop after last complete
				if (AuthStore.isWifiOffOnFinish(task)) {
					AppHelper.setWifi(false);
				}
				if (AuthStore.isDataOffOnFinish(task)) {
					AppHelper.setMobileData(false);
				}
				if (AuthStore.isReleaseOnFinish(task)) {
					AppHelper.keepRunning = false;
				}
			}
		}

		// DOWNLOAD STOPPED - GO TO CHECK TASKS
		Back.tickCounter = 8;
		// Setting the service counters prompts a prompt task check; phase 5 skips starting the
		// next task.
		Back.cycleCounter = 2;
		if (task.phase != 5) ConfigWriter.startNext();

		// Zero-length output, plain or document, is removed so a failed run leaves no empty file.
		if (outFile != null) if (outFile.exists())
		if (outFile.length() == 0) {
			outFile.delete();
		}
		if (documentFile != null && documentFile.exists()) if (documentFile.length() == 0) {
			documentFile.delete();
		}
		task.completedTime = System.currentTimeMillis();

		releaseLocks();

	}	// END OF THREAD

	/**
	 * Closes the file, the channel and then the descriptor, ignoring errors, and nulls all three,
	 * which the later stages read as nothing to write.
	 */
	private void closeStreams() {
		if (file != null) try { file.close(); } catch(Throwable ignore) {}
		if (channel != null) try { channel.close(); } catch(Throwable ignore) {}
		if (descriptor != null) try { descriptor.close(); } catch(Throwable ignore) {}
		file = null;
		channel = null;
		descriptor = null;	
	}

	// writes the bytes at the chunk's position, false on failure
	public final boolean writeChunk(Chunk chunk, byte[] buffer, int length) {
		// Seek and write run under a lock on the shared file or channel, so concurrent chunk
		// writers cannot interleave between positioning and writing.
		try {
			if (file != null) {
				synchronized(file) { file.seek(chunk.position); file.write(buffer, 0, length); }

			} else if (channel != null) {
				synchronized(channel) { channel.position(chunk.position); channel.write(ByteBuffer.wrap(buffer, 0, length)); }

			} else { return false; }

		} catch (Throwable e) { return false; }

		// The position advances only after a successful write; on failure the chunk keeps its
		// offset.
		chunk.position += length;

		// end is inclusive: a chunk from 0 to 255 finishes once position reaches 256, then
		// position is clamped to 255 and the chunk marked state 2; end -1 never finishes here.
		if (chunk.end != -1) if (chunk.position - 1 >= chunk.end) { 
			chunk.position = chunk.end; 
			chunk.state = 2;  // END OF CHUNK REACHED
			task.errorText = AppHelper.getString(R.string.s058);
		}

		return true;
	}

	/**
	 * Checking isHeld avoids releasing a lock that was never acquired or is already released.
	 */
	private void releaseLocks() {
		if (wifiLock != null) try { if (wifiLock.isHeld()) wifiLock.release(); } catch (Throwable e) {}
		if (wakeLock != null) try { if (wakeLock.isHeld()) wakeLock.release(); } catch (Throwable e) {}
	}

	/**
	 * Returns null on any failure, so every caller checks the builder before using it.
	 */
	private static androidx.core.app.NotificationCompat.Builder createNotification(int icon) {
		try {
			AppHelper.initNotifications();
			return new androidx.core.app.NotificationCompat.Builder(AppHelper.appContext, AppHelper.channelId)
			.setPriority(0)
			.setContentIntent(AppHelper.contentIntent)
			.setOnlyAlertOnce(true)
			.setColor(0xFF66AA11)
			.setShowWhen(false)
			.setSmallIcon(icon);

		} catch (Throwable e) { return null; }
	}

	/**
	 * Posts nothing when notifications are off or quiet mode is active.
	 */
	private void updateNotification() {
		if (!Pref.showNotifications 
		|| (Pref.quietMode && Pref.quietActive)) { 
			return;
		}

		final int notificationIcon = (Build.VERSION.SDK_INT >= 19) 
			? R.drawable.stat_start
			: R.drawable.stat_start_green;

		if (task.builder == null) {
			notification = task.builder = createNotification(notificationIcon);
		}
		// While the main screen is closing and finishing, the builder is dropped and nothing is
		// posted.
		if (Main.closing && Main.finishing) {
			task.builder = null;
		}

		if (task.builder == null) return;

		statusText.setLength(0);

		// Phase 1 (hashing) and phase 2 (preallocating) take priority over the task state and show
		// an indeterminate bar.
		if (task.phase == 1 || task.phase == 2) {

			task.builder = createNotification(
				(Build.VERSION.SDK_INT >= 19 ? R.drawable.stat_card : R.drawable.stat_card_blue)
			);

			if (task.builder != null) { task.builder.setOngoing(true); task.builder.setProgress(0, 0, true); }
			statusText.append(AppHelper.getString(task.phase == 1 ? R.string.s712 : R.string.s059));

		} else if (task.state == 1 && task.subState != 0) {

			// Waiting sub-states reuse the cached running builder; sub-state 1 shows the retry
			// countdown from retryWait.
			if (notification == null) notification = createNotification(notificationIcon);
			task.builder = notification;

			if (task.builder != null) { task.builder.setOngoing(true); task.builder.setProgress(0, 0, true); }
			switch (task.subState) {
				case 1: 
					statusText.append(AppHelper.getString(R.string.s206))
					.append(" ")
					.append(task.retryWait)
					.append(" ")
					.append(AppHelper.getString(R.string.s223));
					break;

				case 2: 
					statusText.append(AppHelper.getString(R.string.s053));
					break;

				case 3: 
					statusText.append(AppHelper.getString(R.string.s738));
					break;

				case 4: 
					statusText.append(AppHelper.getString(R.string.s739));
					break;
			}

		} else if (task.state == 1 && task.headerChunk != null) {

			task.builder = createNotification(
				(Build.VERSION.SDK_INT >= 19 ? R.drawable.menu_prop : R.drawable.menu_prop_blue)
			);

			if (task.builder != null) { task.builder.setOngoing(true); task.builder.setProgress(0, 0, true); }
			statusText.append(AppHelper.getString(R.string.s052));

		} else if (task.state == 4) {

			task.builder = createNotification(
				(Build.VERSION.SDK_INT >= 19 ? R.drawable.stat_error : R.drawable.stat_error_red)
			);

			if (task.builder != null) {
				task.builder.setColor(0xFFE53935);
				task.builder.setShowWhen(true);
				task.builder.setWhen(System.currentTimeMillis());
				task.builder.setDefaults(Notification.DEFAULT_LIGHTS);
			}

			statusText.append(task.errorText);

		} else if (task.state == 2) {

			task.builder = createNotification(
				(Build.VERSION.SDK_INT >= 19 ? R.drawable.stat_success : R.drawable.stat_success_green)
			);

			if (task.builder != null) {
				task.builder.setShowWhen(true);
				task.builder.setWhen(System.currentTimeMillis());
				task.builder.setContentIntent(PendingIntent
					.getBroadcast(
						AppHelper.appContext, 
						task.id, 
						new Intent(AppHelper.appContext, ReceiverOpen.class)
						.putExtra("name", task.name), 
						PendingIntent.FLAG_UPDATE_CURRENT
					)
				);
				try { task.builder.setDefaults(Notification.DEFAULT_LIGHTS); 
				task.builder.setAutoCancel(true); } catch (Throwable e) {}
			}

			if (Pref.showDone || Pref.showSize) {
				statusText.append("  |  ").append(AppHelper.formatSize(task.size != 0 ? task.size : task.chunks.getDownloaded()));	// size
			}

			if (Pref.showSpeed) {
				statusText.append("  |  ").append(AppHelper.formatSpeed(task.speed));	// speed
			}

			if (Pref.showTime || Pref.showLeft) {
				statusText.append("  |  ").append(AppHelper.formatTime(task.elapsed));
			}

			// Each part starts with the 5-character separator "  |  ", so deleting the first five
			// characters removes the leading one; an empty buffer is left unchanged.
			statusText.delete(0, 5);

		} else if (task.state == 1) {

			if (notification == null) notification = createNotification(notificationIcon);
			task.builder = notification;

			if (task.builder != null) { task.builder.setOngoing(true);
				if (task.size == 0) {
					task.builder.setProgress(0, 0, true);
				} else try {
					// Progress is given in KiB so sizes beyond the int range fit; 4294967296 bytes
					// becomes 4194304.
					task.builder.setProgress((int)(task.size / 1024), (int)(task.downloaded / 1024), false);
				} catch (Throwable e) {}
			}

			if (Pref.showPercent && task.size != 0) {
				try {	statusText.append("  |  ").append(AppHelper.getPercent(task)).append("%"); } catch (Throwable e) {}
			}
			if (Pref.showDone) {
				statusText.append("  |  ").append(AppHelper.formatSize(task.chunks.getDownloaded()));	// downloaded
			}
			if (Pref.showSize && task.size != 0)
				statusText.append(Pref.showDone ? "/" : "  |  ").append(AppHelper.formatSize(task.size));	// target size
			if (Pref.showSpeed) {
				statusText.append("  |  ").append(AppHelper.formatSpeed(task.speed));	// speed
			}
			if (Pref.showTime) {
				statusText.append("  |  ").append(AppHelper.formatTime(task.elapsed));	// elapsed time
			}
			if (Pref.showLeft && task.size != 0)
				statusText.append(Pref.showTime ? "/" : "  |  ").append(AppHelper.formatTime(task.remaining));	// remaining time
			statusText.delete(0, 5);
		}

		if (Back.running && task.builder != null) try {
			AppHelper.initNotifications();
			// Below API level 24 the name is the title; from 24 the name is the subtext and the
			// status becomes the title.
			if (Build.VERSION.SDK_INT < 24 ) {
				task.builder.setContentTitle(task.name)
				.setContentText(statusText);
			} else {
				task.builder
				.setSubText(task.name)
				.setContentTitle(statusText)
				.setContentText("");
			}
			// Notifications are keyed by task id, so each update replaces the earlier notification
			// for this task.
			AppHelper.notificationManager.notify(task.id, task.builder.build());
		} catch (Throwable e) {}

	}	// END UPDATE NOTIFICATION


}
