/*
 * Holds one chunk's byte range, progress and bookkeeping; ChunkList and its workers read and set
 * the volatile fields from different threads.
 */
package com.dv.get.download;

/** One byte range of a task, fetched by one DownloadThread2 worker. */
public final class Chunk {
    /** 0 stopped, 1 running, 2 done, 3 to be restarted, 4 failed, 5 header probe. */
    public volatile int state;
    public int retries, index, bufferSize, pauseMs;
    /** position is the next byte to write; end is inclusive, -1 = unknown. */
    public volatile long start, position, end;
    public long startTime;
}
