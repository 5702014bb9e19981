/*
 * Holds a URL and title, plus the icon and WebView of an open browser window. The constructor
 * taking a list number files the entry at the head of that BookmarkStore list and writes the list
 * out, while the no-argument constructor with init builds an entry in no list.
 */
package com.dv.get.download;

import android.graphics.Bitmap;
import android.webkit.WebView;

import java.util.ArrayList;

/** An entry of BookmarkStore list 0/1/2, or an open browser window (not stored). */
public class Bookmark implements Comparable<Bookmark> {
    public String url = "", title = "";
    public Bitmap icon;
    public WebView webView;
    public volatile boolean skipCacheLoad;
    int list = -1; // the BookmarkStore list holding it, -1 = none

    public Bookmark() {}

    /** Creates the entry at the head of list n and persists that list; the oldest beyond 512 go. */
    public Bookmark(int n, String url, String title) {
        init(url, title);
        list = n;
        ArrayList<Bookmark> l = BookmarkStore.list(n);
        l.add(0, this);
        while (l.size() > 512) l.remove(512);
        BookmarkFiles.save(n);
    }

    public Bookmark init(String url, String title) {
        this.url = url;
        this.title = title;
        return this;
    }

    /**
     * An entry in no list, or one taken out of its list, gets -1 and so sorts before every listed
     * entry.
     */
    private int position() { return list < 0 ? -1 : BookmarkStore.list(list).indexOf(this); }

    /** Orders by position in the list. */
    @Override
    public int compareTo(Bookmark o) { return Integer.compare(position(), o.position()); }
}
