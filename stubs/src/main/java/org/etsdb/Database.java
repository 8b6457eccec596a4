/*
 * Stand-in for the org.etsdb time-series store: hands the storage to H2's MVStore. One file
 * (etsdb.mv.db) in the base directory holds one MVMap per series, time (Long) -> the bytes the
 * Serializer produces. Queries take from inclusive and to exclusive, in time order or reversed.
 */
package org.etsdb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.h2.mvstore.Cursor;
import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;
import org.h2.mvstore.MVStoreException;

public class Database<T> {
    static final String FILE_NAME = "etsdb.mv.db";
    private static final String PREFIX = "series.";

    private final File file;
    private final Serializer<T> serializer;
    private final MVStore store;
    private final Map<String, MVMap<Long, byte[]>> maps = new ConcurrentHashMap<>();
    private final long openVersion;
    private final AtomicLong writeCount = new AtomicLong();
    private final AtomicLong backdateCount = new AtomicLong();
    private Thread shutdownHook;
    private long rateCount;
    private long rateTime = System.currentTimeMillis();
    private int writesPerSecond;

    Database(File baseDir, Serializer<T> serializer, DbConfig config) {
        baseDir.mkdirs();
        this.file = new File(baseDir, FILE_NAME);
        this.serializer = serializer;
        store = new MVStore.Builder().fileName(file.getPath()).open();
        // MVStore commits in its own background thread; the flush interval becomes its delay.
        store.setAutoCommitDelay(config.flushInterval);
        openVersion = store.getCurrentVersion();
        if (config.addShutdownHook) {
            shutdownHook = new Thread(() -> {
                if (!store.isClosed())
                    store.close();
            });
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        }
    }

    private MVMap<Long, byte[]> map(String seriesId, boolean create) {
        MVMap<Long, byte[]> map = maps.get(seriesId);
        if (map == null && (create || store.hasMap(PREFIX + seriesId)))
            map = maps.computeIfAbsent(seriesId, id -> store.openMap(PREFIX + id));
        return map;
    }

    public void write(String seriesId, long time, T value) {
        ByteArrayBuilder b = new ByteArrayBuilder();
        serializer.toByteArray(b, value, time);
        MVMap<Long, byte[]> map = map(seriesId, true);
        Long last = map.lastKey();
        if (last != null && time < last)
            backdateCount.incrementAndGet();
        map.put(time, b.toByteArray());
        writeCount.incrementAndGet();
    }

    private T decode(long ts, byte[] data) {
        return serializer.fromByteArray(new ByteArrayBuilder(data), ts);
    }

    public void query(String seriesId, long from, long to, QueryCallback<T> cb) {
        query(seriesId, from, to, Integer.MAX_VALUE, false, cb);
    }

    public void query(String seriesId, long from, long to, int limit, boolean reverse, QueryCallback<T> cb) {
        MVMap<Long, byte[]> map = map(seriesId, false);
        if (map == null || limit <= 0 || from >= to)
            return;
        Cursor<Long, byte[]> c;
        if (reverse) {
            Long start = map.lowerKey(to);
            if (start == null || start < from)
                return;
            c = map.cursor(start, from, true);
        }
        else
            c = map.cursor(from, null, false);
        int count = 0;
        while (count < limit && c.hasNext()) {
            long ts = c.next();
            if (!reverse && ts >= to)
                break;
            cb.sample(seriesId, ts, decode(ts, c.getValue()));
            count++;
        }
    }

    /**
     * Samples of several series in one time order (from inclusive, to exclusive); equal times
     * keep the order of the ids given.
     */
    public void multiQuery(List<String> seriesIds, long from, long to, QueryCallback<T> cb) {
        class Head {
            final String id;
            final int order;
            final Cursor<Long, byte[]> cursor;
            long ts;

            Head(String id, int order, Cursor<Long, byte[]> cursor) {
                this.id = id;
                this.order = order;
                this.cursor = cursor;
            }

            boolean advance() {
                if (!cursor.hasNext())
                    return false;
                ts = cursor.next();
                return ts < to;
            }
        }
        if (from >= to)
            return;
        PriorityQueue<Head> queue = new PriorityQueue<>((a, b) -> a.ts != b.ts ? Long.compare(a.ts, b.ts)
                : Integer.compare(a.order, b.order));
        for (int i = 0; i < seriesIds.size(); i++) {
            MVMap<Long, byte[]> map = map(seriesIds.get(i), false);
            if (map == null)
                continue;
            Head h = new Head(seriesIds.get(i), i, map.cursor(from, null, false));
            if (h.advance())
                queue.add(h);
        }
        Head h;
        while ((h = queue.poll()) != null) {
            cb.sample(h.id, h.ts, decode(h.ts, h.cursor.getValue()));
            if (h.advance())
                queue.add(h);
        }
    }

    /** The number of samples from (inclusive) to (exclusive). */
    public long count(String seriesId, long from, long to) {
        MVMap<Long, byte[]> map = map(seriesId, false);
        if (map == null || from >= to)
            return 0;
        return position(map, to) - position(map, from);
    }

    private static long position(MVMap<Long, byte[]> map, long key) {
        long index = map.getKeyIndex(key);
        return index >= 0 ? index : -(index + 1);
    }

    /** Deletes the samples before time; returns how many. */
    public long purge(String seriesId, long time) {
        MVMap<Long, byte[]> map = map(seriesId, false);
        if (map == null)
            return 0;
        long count = 0;
        Long key;
        while ((key = map.firstKey()) != null && key < time) {
            map.remove(key);
            count++;
        }
        return count;
    }

    public List<String> getSeriesIds() {
        List<String> ids = new ArrayList<>();
        for (String name : store.getMapNames())
            if (name.startsWith(PREFIX))
                ids.add(name.substring(PREFIX.length()));
        return ids;
    }

    public void deleteSeries(String seriesId) {
        maps.remove(seriesId);
        if (store.hasMap(PREFIX + seriesId))
            store.removeMap(PREFIX + seriesId);
    }

    public TimeRange getTimeRange(String... seriesIds) {
        return getTimeRange(Arrays.asList(seriesIds));
    }

    /** First and last sample times over the series; undefined when none has a sample. */
    public TimeRange getTimeRange(List<String> seriesIds) {
        long from = Long.MAX_VALUE, to = Long.MIN_VALUE;
        boolean found = false;
        for (String id : seriesIds) {
            MVMap<Long, byte[]> map = map(id, false);
            Long first = map == null ? null : map.firstKey();
            if (first == null)
                continue;
            found = true;
            from = Math.min(from, first);
            to = Math.max(to, map.lastKey());
        }
        return found ? new TimeRange(from, to) : new TimeRange();
    }

    public long getDatabaseSize() {
        return file.length();
    }

    /** Commits, then zips the store file; unzipping into the base directory restores it. */
    public void backup(String filename) throws IOException {
        try {
            store.commit();
            // The store holds its lock and appends without reusing space while the file is copied.
            store.executeFilestoreOperation(() -> {
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(filename))) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    Files.copy(file.toPath(), zip);
                    zip.closeEntry();
                }
                catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
        catch (UncheckedIOException e) {
            throw e.getCause();
        }
        catch (MVStoreException e) {
            throw new IOException(e);
        }
    }

    /** Commits and closes the store. */
    public void close() throws IOException {
        if (shutdownHook != null) {
            try {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            }
            catch (IllegalStateException e) {
                // Already shutting down: the hook closes the store.
            }
        }
        try {
            store.close();
        }
        catch (MVStoreException e) {
            throw new IOException(e);
        }
        maps.clear();
    }

    public synchronized int getWritesPerSecond() {
        long now = System.currentTimeMillis();
        long count = writeCount.get();
        if (now - rateTime >= 1000) {
            writesPerSecond = (int) ((count - rateCount) * 1000 / (now - rateTime));
            rateCount = count;
            rateTime = now;
        }
        return writesPerSecond;
    }

    public long getWriteCount() {
        return writeCount.get();
    }

    /** Commits MVStore has made since this database was opened (each commit is a new version). */
    public long getFlushCount() {
        return store.getCurrentVersion() - openVersion;
    }

    public long getBackdateCount() {
        return backdateCount.get();
    }

    public int getOpenShards() {
        return maps.size();
    }

    public int getOpenFiles() {
        return store.isClosed() ? 0 : 1;
    }

    // MVStore has no write queue and no forced/expired/limit flushes; its commits are not timed.
    public int getQueueSize() {
        return 0;
    }

    public long getFlushForced() {
        return 0;
    }

    public long getFlushExpired() {
        return 0;
    }

    public long getFlushLimit() {
        return 0;
    }

    public int getLastFlushMillis() {
        return 0;
    }
}
