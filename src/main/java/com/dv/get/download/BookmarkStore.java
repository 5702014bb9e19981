/*
 * Keeps the three bookmark lists in memory and changes them in place. Every access goes through
 * list(), which loads the files first, and each changing method here rewrites the affected list at
 * once. removeOne is the exception: it changes memory only and leaves the file to the caller.
 */
package com.dv.get.download;

import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** Lists 0 = bookmarks, 1 = history, 2 = recent folders; newest first. BookmarkFiles persists them. */
@SuppressWarnings("unchecked")
public final class BookmarkStore {
    static final ArrayList<Bookmark>[] lists = new ArrayList[]{new ArrayList<Bookmark>(), new ArrayList<Bookmark>(), new ArrayList<Bookmark>()};

    /** The live list n. */
    public static ArrayList<Bookmark> list(int n) {
        BookmarkFiles.init();
        return lists[n];
    }

    public static Bookmark find(int n, String url) {
        // An exact, case-sensitive URL match; the first, newest, entry wins.
        for (Bookmark b : list(n)) if (b.url.equals(url)) return b;
        return null;
    }

    /** Removes from memory only (BookmarkFiles.delete follows). */
    public static void removeOne(Bookmark b) { if (b.list >= 0) list(b.list).remove(b); }

    public static void removeAll(List<Bookmark> selected) {
        // Only lists that actually lost an entry are rewritten.
        for (int n = 0; n < 3; n++) if (list(n).removeAll(selected)) BookmarkFiles.save(n);
    }

    public static void clearHistory(int n) {
        list(n).clear();
        BookmarkFiles.save(n);
    }

    // The flag is false at every call site.
    public static void moveUp(int n, List<Bookmark> selected, boolean flag) { move(n, selected, -1); }

    public static void moveDown(int n, List<Bookmark> selected, boolean flag) { move(n, selected, 1); }

    /** Moves each selected entry one place, unless its neighbour is selected too. */
    private static void move(int n, List<Bookmark> selected, int step) {
        ArrayList<Bookmark> l = list(n);
        for (int k = 0; k < l.size(); k++) {
            // The walk starts from the edge the entries move toward; e.g. up with [A,B,C] and B,C
            // selected, B swaps with A giving [B,A,C], then C with A giving [B,C,A], so a selected
            // block moves as one, and a block already at the edge stays.
            int i = step < 0 ? k : l.size() - 1 - k, j = i + step;
            Bookmark b = l.get(i);
            if (j >= 0 && j < l.size() && selected.contains(b) && !selected.contains(l.get(j))) {
                l.set(i, l.get(j));
                l.set(j, b);
            }
        }
        BookmarkFiles.save(n);
    }

    /** The hosts of bookmarks and history, for the address bar completion. */
    public static List<String> hostNames() {
        LinkedHashSet<String> hosts = new LinkedHashSet<>();
        for (int n = 0; n < 2; n++) for (Bookmark b : list(n)) {
            // URLs without a host are skipped; the set keeps first-seen order, bookmarks before
            // history, without repeats.
            String h = Uri.parse(b.url).getHost();
            if (h != null) hosts.add(h);
        }
        return new ArrayList<>(hosts);
    }

    /** The newest bookmark (then history entry) of a host given by hostNames(), or null. */
    public static Bookmark byUrl(String host) {
        // The host comparison is case-sensitive, and a null host throws.
        for (int n = 0; n < 2; n++) for (Bookmark b : list(n)) if (host.equals(Uri.parse(b.url).getHost())) return b;
        return null;
    }
}
