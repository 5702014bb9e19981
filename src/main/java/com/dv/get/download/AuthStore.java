/*
 * Keeps two in-memory host lists under the class lock and answers per-task settings from them.
 * Every lookup first calls Session.init so the lists are filled before use, and store writes
 * logins back at once through Session.close. The per-task getters all go through site(), which
 * picks the list-0 entry for the URL's host, and most fall back to a Pref or AppUtils default when
 * the entry's value is unset. Finish-action answers read only global settings and the proxy
 * answers are constant, so neither depends on the task.
 */
package com.dv.get.download;

import com.dv.get.AppUtils;
import com.dv.get.Pref;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Per-host site settings (list 0, edited by ASite) and HTTP logins (list 1, stored by Web), and
 * the per-task values resolved from them. A task uses the site entry of its URL's host; without
 * one, or where the entry holds 0 or "", the preferences default applies. Session persists both.
 */
@SuppressWarnings("unchecked")
public final class AuthStore {
    /**
     * Index 0 holds site entries and 1 holds logins; the methods here use them under the class
     * lock, and listAll hands out copies.
     */
    static final ArrayList<Credentials>[] lists = new ArrayList[]{new ArrayList<Credentials>(), new ArrayList<Credentials>()};

    private static synchronized Credentials lookup(int n, String host) {
        Session.init();
        // The host match ignores case, so "HOST" finds an entry saved as "host"; if a host is
        // listed twice the first entry wins, and a null host finds nothing.
        if (host != null) for (Credentials c : lists[n]) if (host.equalsIgnoreCase(c.hostName)) return c;
        return null;
    }

    /** The site entry of a host, or null. */
    public static Credentials find(String host) { return lookup(0, host); }

    /** The stored HTTP login of a host, or null. */
    public static Credentials credentialsFor(String host) { return lookup(1, host); }

    public static synchronized List<Credentials> listAll(int n) {
        Session.init();
        // A copy, so a caller can iterate it while entries are saved or deleted.
        return new ArrayList<>(lists[n]);
    }

    /** Adds a new site entry (Session.add persists it). */
    public static synchronized void save(Credentials c) { Session.init(); lists[0].add(c); }

    /**
     * Removes from memory only; unlike store, nothing is persisted here.
     */
    public static synchronized void delete(Credentials c) { Session.init(); lists[0].remove(c); }

    /** Adds or updates the login of a host and persists it. */
    public static synchronized void store(String host, String user, String password) {
        Credentials c = lookup(1, host);
        // A new login keeps the host exactly as given; later lookups still match it ignoring case.
        if (c == null) { lists[1].add(c = new Credentials()); c.hostName = host; }
        c.user = user; c.password = password;
        Session.close();
    }

    /**
     * The site is looked up again on every call, so an edited site entry applies to the next
     * getter call.
     */
    private static Credentials site(DownloadItem d) { return find(AppUtils.hostOf(d.url)); }

    public static int threadCount(DownloadItem d) {
        Credentials c = site(d);
        // 0 means unset: a site with threadCount 0 uses the default, so a site cannot ask for 0
        // threads.
        return c != null && c.threadCount != 0 ? c.threadCount : Pref.defaultThreadCount();
    }

    /** Speed index 16..961; 961 means no limit. */
    public static int getSpeedIndex(DownloadItem d) {
        Credentials c = site(d);
        // A site speedLimit of 0 takes the default; a site wanting no limit must store 961.
        return c != null && c.speedLimit != 0 ? c.speedLimit : Pref.defaultSpeedLimit();
    }

    public static String userAgentFor(DownloadItem d) {
        Credentials c = site(d);
        // An empty site user agent falls back to the app's default agent.
        return c != null && c.userAgent.length() != 0 ? c.userAgent : AppUtils.defaultUserAgent();
    }

    /** The SAF tree to write into, "" for a local folder (also when the task has a local path). */
    public static String getTreeUri(DownloadItem d) {
        // A task with its own local file path always writes locally, whatever its site says.
        if (d.path.length() != 0) return "";
        Credentials c = site(d);
        // Unlike the getters above, a site entry is used even when its pathUri is empty; there is
        // no per-field fallback.
        return c != null ? c.pathUri : Pref.savedPathUri();
    }

    /**
     * A document already chosen for the task takes precedence over the tree of its folder.
     */
    public static String getSourceUrl(DownloadItem d) { return d.documentUri.length() != 0 ? d.documentUri : getTreeUri(d); }

    /** The local folder: that of the task's own file, else the site's, else the default. */
    public static String getFolder(DownloadItem d) {
        // The parent of the task's own file; a bare file name with no folder part gives null.
        if (d.path.length() != 0) return new File(d.path).getParent();
        Credentials c = site(d);
        return c != null && c.localPath.length() != 0 ? c.localPath : Pref.downDirs;
    }

    public static String getSourceName(DownloadItem d) { return getFolder(d); }

    /** Site option s122: 1 = stream mode. */
    public static int streamMode(DownloadItem d) {
        Credentials c = site(d);
        // Like the two getters below, this takes the site's value whenever an entry exists, even 0
        // or false, so a site cannot leave the option to the default.
        return c != null ? c.optionMode : Pref.savedOptionMode();
    }

    /** Site option s204: retry after network errors. */
    public static boolean isAutoRetry(DownloadItem d) {
        Credentials c = site(d);
        return c != null ? c.autoRetry : Pref.savedAutoRetry;
    }

    /** Site option s290: Wi-Fi only. */
    public static boolean isWifiOnly(DownloadItem d) {
        Credentials c = site(d);
        return c != null ? c.wifiOnly : Pref.savedWifiOnly;
    }

    /** The flags row shows the user agent sent for the task (row label s700). */
    public static String getFlags(DownloadItem d) { return userAgentFor(d); }

    // Finish actions are settings stored under "S" + the id of their label.
    public static boolean isOpenOnFinish(DownloadItem d) { return AppUtils.getPref("S111"); }
    public static boolean isActionOnFinish(DownloadItem d) { return AppUtils.getPref("S110"); }
    public static boolean isCommandOnFinish(DownloadItem d) { return AppUtils.getPref("S104"); }
    public static boolean isReleaseOnFinish(DownloadItem d) { return AppUtils.getPref("S103"); }
    public static boolean isWifiOffOnFinish(DownloadItem d) { return AppUtils.getPref("S273"); }
    public static boolean isDataOffOnFinish(DownloadItem d) { return AppUtils.getPref("S274"); }
    /**
     * The hasOption forms return the same as the named checks above them.
     */
    public static boolean hasOptionS111(DownloadItem d) { return isOpenOnFinish(d); }
    public static boolean hasOptionS110(DownloadItem d) { return isActionOnFinish(d); }
    public static boolean hasOptionS104(DownloadItem d) { return isCommandOnFinish(d); }
    public static boolean hasOptionS103(DownloadItem d) { return isReleaseOnFinish(d); }
    public static boolean hasOptionS273(DownloadItem d) { return isWifiOffOnFinish(d); }
    public static boolean hasOptionS274(DownloadItem d) { return isDataOffOnFinish(d); }

    // DownloadThread2 opens plain sockets to the host, so a task never goes through a proxy.
    public static boolean hasProxy(DownloadItem d) { return false; }
    /**
     * Empty host and port 0 go with hasProxy being false.
     */
    public static String getProxyHost(DownloadItem d) { return ""; }
    public static int getProxyPort(DownloadItem d) { return 0; }
    public static boolean hasProxyOptionS255(DownloadItem d) { return false; }
    public static boolean hasProxyOptionS256(DownloadItem d) { return false; }
    public static boolean hasProxyOptionS258(DownloadItem d) { return false; }
    public static boolean hasProxyOptionS260(DownloadItem d) { return false; }
    public static boolean hasProxyOptionS262(DownloadItem d) { return false; }
    public static boolean hasProxyOptionS715(DownloadItem d) { return false; }
}
