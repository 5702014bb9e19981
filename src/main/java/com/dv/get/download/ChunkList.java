/*
 * Every method runs under this object's lock, which ConfigWriter.save also takes while copying the
 * chunk table. The task's thread calls start, then check each second, and stop; each worker
 * reports its end through finish, which restarts waiting chunks and recomputes the task state. The
 * live set keeps a chunk from getting a second worker while its old one still runs.
 */
package com.dv.get.download;

import com.dv.get.Pref;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The chunks of one task (task.chunks), ordered by start, and their DownloadThread2 workers. It moves
 * a running task to state 2 when every chunk is done, and to 4 when every chunk is done or failed
 * (a stopped chunk, state 0, waits for its task's thread to start it again).
 */
public final class ChunkList {
    final ArrayList<Chunk> list = new ArrayList<>();
    // chunks whose worker has not yet called finish()
    private final HashSet<Chunk> live = new HashSet<>();
    private final DownloadItem task;
    /**
     * The writer handed to each new worker; replaced by every start, check and removeWriter call.
     */
    private DownloadThread writer;

    ChunkList(DownloadItem task) { this.task = task; }

    public synchronized int count() { return list.size(); }

    /** The connections the task uses, one per chunk. */
    public synchronized int getConnections() { return list.size(); }

    /** Appends a chunk (one in state 1 gets its worker next); the chunk that held its start now ends just before it. */
    public synchronized void add(Chunk c) {
        // E.g. with a chunk 0..999 and a new one starting at 600, the first now ends at 599; a
        // chunk with an unknown end (-1) is cut the same way.
        for (Chunk p : list) if (p.start < c.start && (p.end == -1 || p.end >= c.start)) p.end = c.start - 1;
        list.add(c);
        if (c.state == 1) live.add(c);
    }

    /**
     * Starts a worker for every unfinished chunk; one whose old worker still ends is marked 3, and
     * finish() starts it then. Returns how many chunks now run or are done.
     */
    public synchronized int start(DownloadThread w) {
        writer = w;
        int n = 0;
        // A done chunk counts without a worker; a still-live one is marked 3 and counted since
        // finish() restarts it; any other gets a worker now and counts only if its thread started.
        for (Chunk c : list) if (c.state == 2 || (live.contains(c) ? (c.state = 3) == 3 : spawn(c))) n++;
        return n;
    }

    /** Called once a second by the task's thread. */
    public synchronized void check(DownloadThread w) {
        writer = w;
        update();
    }

    public synchronized void stop() {
        // Done (2) and failed (4) chunks keep their state, so the next start skips the done ones.
        for (Chunk c : list) if (c.state == 1 || c.state == 3) c.state = 0;
    }

    public synchronized void clear() {
        list.clear();
        live.clear();
    }

    /** Drops a chunk; the one before it takes over its range, and runs again if it had finished. */
    public synchronized void remove(Chunk c) {
        int i = list.indexOf(c);
        if (i < 0) return;
        list.remove(i);
        // The first chunk has no predecessor, so nothing takes over its range.
        if (i == 0) return;
        Chunk p = list.get(i - 1);
        // With the dropped chunk's end unknown, the previous chunk runs to the task's last byte,
        // task.size - 1.
        p.end = c.end != -1 ? c.end : task.size - 1;
        if (p.state == 2) p.state = 3;
    }

    /** Stream mode: a fresh single-chunk download is split into AuthStore.threadCount parts at once. */
    public synchronized void removeWriter(DownloadThread w) {
        writer = w;
        // E.g. a 10 MB file with a 1024 KB minimum and 4 threads gives min(4, 10) = 4 parts of 2.5
        // MB, while 1.5 MB gives 1 part and no split; the max(…, 1) keeps a 0 minimum from
        // dividing by zero.
        long n = Math.min(AuthStore.threadCount(task), task.size / Math.max(Pref.minChunkKb() * 1024L, 1));
        if (list.size() != 1 || n < 2) return;
        long portion = task.size / n;
        for (int i = 1; i < n; i++) {
            Chunk c = new Chunk();
            c.index = i;
            c.start = c.position = portion * i;
            // The end stays unknown; add() cuts the previous chunk to end just before this start,
            // so the last chunk runs to the end of the file.
            c.end = -1;
            add(c);
            spawn(c);
        }
    }

    /**
     * Called by every worker as it ends, also by the header probe and by dropped chunks, which are not
     * listed: restarts the chunks marked 3 whose worker has ended.
     */
    public synchronized void finish(DownloadThread w, Chunk c) {
        // a worker that outlived its task's thread holds a closed writer
        if (writer == null) writer = w;
        boolean listed = list.contains(c);
        live.remove(c);
        // Only chunks with no live worker restart, so the chunk this worker just left can start
        // again here if it was marked 3.
        for (Chunk x : list) if (x.state == 3 && !live.contains(x)) spawn(x);
        if (listed) update();
        // a header probe that found a web page instead of a file (task.failed) fails its running task
        else if (c.state == 4 && task.failed && task.state == 1) task.state = 4;
    }

    /** Bytes written over all chunks; a chunk that reached its end has its position on the last byte. */
    public synchronized long getDownloaded() {
        long n = 0;
        // E.g. a done chunk with start 0, position 999 and end 999 counts 1000 bytes; an
        // unfinished one at position 500 counts 500.
        for (Chunk c : list) n += c.position - c.start + (c.state == 2 && c.end != -1 ? 1 : 0);
        return n;
    }

    private boolean spawn(Chunk c) {
        c.state = 1;
        live.add(c);
        try {
            new DownloadThread2(task, writer, c).start();
            return true;
        } catch (Throwable e) {
            // A worker thread that cannot start fails its chunk.
            c.state = 4;
            return false;
        }
    }

    private void update() {
        // Only a running task changes state here; a stopped or queued one is left alone.
        if (task.state != 1 || list.isEmpty()) return;
        boolean done = true, busy = false;
        for (Chunk c : list) {
            done &= c.state == 2;
            // busy stays true while any chunk is stopped, running, waiting to restart or probing.
            busy |= c.state != 2 && c.state != 4;
        }
        if (done) task.state = 2;
        else if (!busy) task.state = 4;
    }
}
