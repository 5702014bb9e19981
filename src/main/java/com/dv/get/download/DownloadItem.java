/*
 * Models one download task and drives its lifecycle. start queues the task under the ConfigWriter
 * class lock and launches a DownloadThread while fewer than Pref.maxDownloads() tasks run. stop
 * only changes state, so the thread ends itself, and updateInfo records the final size and saves
 * the list once the thread has finished. Fields that the download thread and other threads both
 * touch, such as state, phase and downloaded, are volatile. The remaining methods act on the
 * finished file: they hash it, open or share it through an Intent, or broadcast that it is
 * complete.
 */
package com.dv.get.download;

import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.StrictMode;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;

import com.dv.get.AppUtils;
import com.dv.get.Back;
import com.dv.get.Pref;
import com.souca.idm.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * One download task. Strings are never null. state: 0 stopped, 1 running, 2 complete, 3 queued,
 * 4 error, 5 header refresh. Transient fields are run-time state that ConfigWriter does not save.
 */
public class DownloadItem {
    /**
     * Shared counter behind id: ids start at 1000 and rise by one for each item built in the
     * process.
     */
    private static int nextId = 1000;

    /** Notification id and request code, unique in the process. */
    public final transient int id = nextId++;
    /**
     * start and stop change it under the ConfigWriter class lock; volatile so threads that read it
     * without that lock still see the change.
     */
    public volatile int state;
    public int fileType = -1, rootIndex = -1, category, useReferer, noRange, oneStream, resumeState, mode;
    /**
     * start resets all three to 0; checkWait writes the same wait reason into both subState and
     * paused.
     */
    public transient volatile int phase, subState, paused;
    public transient int retryWait, retryStep, tries, redirects;
    public String url = "", name = "", path = "", documentUri = "", sourceUrl = "", catsFlag = "", fileName = "",
        finalUrl = "", redirectUrl = "", referer = "", referrerPage = "", backupUrl = "", authHeader = "",
        cookie = "", extraNames = "", extraValues = "", md5 = "", sha1 = "", description = "", comment = "";
    public volatile String errorText = "";
    public long size, time, existingLength, speed, speedLimit, elapsed, remaining, createdTime, modifiedTime,
        completedTime, uploaded, totalUploaded;
    public volatile long downloaded;
    public transient long allocated, retryPos;
    public boolean silent, failed, quiet, noVibration, noSound, hideDescription, pausedByWifi, pausedByNetwork,
        stoppedForRoaming, pausedByBattery, skipSchedule, scheduled, scheduleOnce, firstToggle, secondToggle,
        thirdToggle;
    public transient boolean refreshOnly, notified;
    /**
     * Built with this item as owner; updateInfo takes the downloaded total from it and release
     * stops it.
     */
    public final ChunkList chunks = new ChunkList(this);
    public volatile Chunk headerChunk;
    public NotificationCompat.Builder builder;
    /**
     * The last DownloadThread started by launch, kept so a relaunch can wait for it to end.
     */
    private DownloadThread thread;

    public DownloadItem init(String url, String name) {
        this.url = url;
        this.name = name;
        return this;
    }

    public boolean isActive() { return state == 1; }

    /** Starts a stopped or failed task, or queues it while Pref.maxDownloads() tasks run. */
    public boolean start() {
        // start and stop take the same lock, so a start cannot interleave with a stop or with a
        // second start of the same item.
        synchronized (ConfigWriter.class) {
            // Only stopped (0) or error (4) items can start; running, complete, queued or
            // refreshing items return false unchanged.
            if (state != 0 && state != 4) return false;
            errorText = "";
            failed = false;
            phase = subState = paused = 0;
            // Marked queued first, so when the slot check below fails the item just waits in state
            // 3 for a later start.
            state = 3;
            // countTasks(1) counts running items: with maxDownloads 3 and two running this item
            // launches now, and with three running it stays queued.
            if (ConfigWriter.countTasks(1) < Pref.maxDownloads()) launch();
            return true;
        }
    }

    /** Runs the queued task; while its previous thread still ends, or the service is down, it stays queued until then. */
    void launch() {
        // The engine runs only inside the service, which runs the queued tasks once it is up.
        if (!Back.running) { AppUtils.startService(AppUtils.appContext); return; }
        // Read once into a local, so the join below waits on this exact thread even if the field
        // is replaced meanwhile.
        final Thread t = thread;
        // A new thread never starts while this item's old one is alive; a helper waits for the old
        // thread, then asks ConfigWriter for the next queued task, and the item stays in state 3
        // until then.
        if (t != null && t.isAlive()) {
            new Thread() {
                @Override public void run() {
                    try { t.join(); } catch (InterruptedException ignored) {}
                    ConfigWriter.startNext();
                }
            }.start();
            return;
        }
        // isActive reports true from here on, before the thread has started.
        state = 1;
        (thread = new DownloadThread(this)).start();
    }

    /** Stops a running or queued task; its thread sees state 0 and ends. */
    public boolean stop() {
        synchronized (ConfigWriter.class) {
            // Only running or queued items stop; a queued item leaves the queue this way before
            // any launch runs it.
            if (state != 1 && state != 3) return false;
            state = 0;
            return true;
        }
    }

    /** The current wait reason, also kept in subState and paused: 3 Wi-Fi, 4 network or roaming, 0 none. */
    public int checkWait() {
        // Wi-Fi waiting wins: if the item is Wi-Fi only and the network is not allowed the result
        // is 3, even when the network or roaming checks would also match. Either of those gives 4,
        // and each needs its Pref switch on and, where one exists, a nonzero mode.
        int w = Pref.waitWifi && isWifiOnly() && !AppUtils.isNetworkAllowed() ? 3
            : (Pref.waitNetwork && Pref.waitNetworkMode != 0 && !AppUtils.isConnectionAllowed())
            || (Pref.waitRoaming && Pref.waitRoamingMode != 0 && isRoaming() && !AppUtils.isNetworkAllowed()) ? 4 : 0;
        // Stored as well as returned, so other readers of subState and paused see the same reason.
        subState = paused = w;
        return w;
    }

    public boolean isRoaming() {
        // Any exception while reading the network counts as not roaming, so a failed check alone
        // never makes the item wait.
        try {
            NetworkInfo n = AppUtils.network();
            return n != null && n.isRoaming();
        } catch (Throwable e) { return false; }
    }

    public boolean isWifiOnly() { return AuthStore.isWifiOnly(this); }

    /** Hex digest of the downloaded file, "" on any failure. */
    public String hash(String algorithm) {
        // Reads the content URI when one is set, otherwise the plain file path, in 64 KiB blocks
        // so the file is never held in memory whole. An unknown algorithm or an unreadable file
        // both give "".
        try (InputStream in = documentUri.length() != 0
                ? AppUtils.appContext.getContentResolver().openInputStream(Uri.parse(documentUri))
                : new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] b = new byte[65536];
            for (int n; (n = in.read(b)) != -1; ) md.update(b, 0, n);
            StringBuilder sb = new StringBuilder();
            // Two lowercase hex digits per byte: an MD5 digest gives 32 characters and SHA-1 gives
            // 40.
            for (byte x : md.digest()) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Throwable e) { return ""; }
    }

    /** Called when the task's thread ends: keeps the final size and saves the task list. */
    public void updateInfo() {
        // Only a completed item takes the chunk total; if size was still 0, the downloaded byte
        // count becomes the size.
        if (state == 2) {
            downloaded = chunks.getDownloaded();
            if (size == 0) size = downloaded;
        }
        // Saves in every state, so a stopped or failed item's progress is written as well.
        ConfigWriter.save();
    }

    private Uri uri() {
        if (documentUri.length() != 0) return Uri.parse(documentUri);
        // There is no FileProvider, so a local file is handed out as a file:// URI.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        return Uri.fromFile(new File(path));
    }

    private String mime() {
        String t = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return t != null ? t : "*/*";
    }

    public void openFile() {
        // Any exception while building or starting the Intent is swallowed, so the caller gets no
        // signal. NEW_TASK lets the view start from a context that is not an activity.
        try {
            AppUtils.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri(), mime())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable ignored) {}
    }

    /** Shares the file. */
    public void runAction() {
        try {
            // The read grant on the inner send Intent passes the stream URI on to whichever app is
            // picked in the chooser.
            Intent send = new Intent(Intent.ACTION_SEND).setType(mime()).putExtra(Intent.EXTRA_STREAM, uri())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            AppUtils.startActivity(Intent.createChooser(send, AppUtils.getString(R.string.s110)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable ignored) {}
    }

    /** Tells automation apps that the file is complete: com.dv.get.ACTION_COMMAND with name, path and uri. */
    public void runCommand() {
        // sendBroadcast returns at once, and nothing here waits for a receiver.
        AppUtils.appContext.sendBroadcast(new Intent("com.dv.get.ACTION_COMMAND")
            .putExtra("name", name).putExtra("path", path).putExtra("uri", documentUri));
    }

    /** Ends the header probe of an item that is not in ConfigWriter (Web's sniffed items). */
    public void release() {
        // Read once into a local, so the null check and the write act on the same chunk even if
        // the field changes.
        Chunk h = headerChunk;
        if (h != null) h.state = 0;
        // The chunks are stopped directly because stop() only changes state and does not reach
        // them.
        chunks.stop();
    }
}
