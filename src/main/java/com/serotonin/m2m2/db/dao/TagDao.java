package com.serotonin.m2m2.db.dao;

import com.serotonin.m2m2.rt.event.EventInstance;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.vo.dataSource.DeviceVO;
import com.serotonin.m2m2.vo.hierarchy.Folder;
import com.serotonin.m2m2.vo.logic.LogicBlockVO;
import com.serotonin.m2m2.vo.publish.PublisherVO;
import com.serotonin.m2m2.vo.schedule.ScheduleVO;
import com.serotonin.m2m2.vo.tag.EntityType;
import com.serotonin.m2m2.vo.tag.TagUtils;
import com.serotonin.m2m2.vo.tag.Taggable;
import com.serotonin.provider.Providers;
import com.serotonin.provider.TimerProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.mutable.MutableInt;
import org.haystack.HDict;
import org.haystack.HFilter;

/**
 * Points and schedules are resolved through their own DAOs. All other taggables come from a shared
 * static map that is rebuilt in the background.
 */
public class TagDao extends BaseDao {
    static volatile Map<String, Taggable> cache = new HashMap<>();
    static volatile long lastCacheLoad = 0;
    /**
     * Counts saves; a reload that saw a save during its run leaves the cache marked stale.
     */
    static volatile int cacheResets = 0;
    /**
     * Values are in milliseconds. After 60 s a reload starts while the old map is still served;
     * after 120 s callers block until the reload ends.
     */
    final static int refreshCacheAge = 60000;
    final static int maxCacheAge = 120000;
    final static Object cacheRefresherLock = new Object();
    static CacheRefresher cacheRefresher;

    TagDao() {
    }

    /**
     * Returns null for a null id. getEntityId returns -1 when the id does not name an entity of
     * that type.
     */
    public Taggable getTaggable(String id) {
        if (id == null)
            return null;

        // Points and schedules are looked up directly
        int entityId = TagUtils.getEntityId(EntityType.point, id);
        if (entityId != -1)
            return dataPointDao.getDataPoint(entityId);

        entityId = TagUtils.getEntityId(EntityType.schedule, id);
        if (entityId != -1)
            return scheduleDao.get(entityId);

        // Else, attempt in the get all cache
        ensureCache();
        return cache.get(id);
    }

    public void saveTags(Taggable taggable, HDict set) {
        taggable.saveUserTags(set);
        // Force a reload of the cache; the next access waits until it has been reloaded.
        cacheResets++;
        lastCacheLoad = 0;
    }

    public Map<String, HDict> getTagSets() {
        Map<String, HDict> result = new HashMap<>();
        for (Taggable t : getTaggables())
            result.put(TagUtils.getTaggableId(t), TagUtils.getTags(t, true, true).toDict());
        return result;
    }

    public List<HDict> getTagSets(User user, HFilter filter, int limit, MutableInt count) {
        // getTaggables fills the cache first; reference lookups then use that map, even if a
        // refresher swaps in a new one during the scan.
        List<Taggable> taggables = getTaggables();
        final Map<String, Taggable> currentCache = cache;
        HFilter.Pather referenceResolver = new HFilter.Pather() {
            @Override
            public HDict find(String ref) {
                // Points and schedules are not in the cache; an unknown reference finds nothing.
                Taggable t = currentCache.containsKey(ref) ? currentCache.get(ref) : getTaggable(ref);
                return t == null ? null : TagUtils.getTags(t, true, true).toDict();
            }
        };
        List<HDict> result = new ArrayList<>();
        for (Taggable t : taggables) {
            if (t.permission(user)) {
                HDict set = TagUtils.getTags(t, true, true).toDict();
                if (filter.include(set, referenceResolver)) {
                    // Only the first limit matches are returned, but count counts every match. For
                    // example, limit 10 with 25 matches returns 10 sets and count becomes 25.
                    if (result.size() < limit)
                        result.add(set);
                    if (count != null)
                        count.increment();
                }
            }
        }
        return result;
    }

    private List<Taggable> getTaggables() {
        List<Taggable> result = new ArrayList<>();

        for (DataPointVO t : dataPointDao.getDataPoints(null))
            result.add(t);

        for (ScheduleVO t : scheduleDao.all())
            result.add(t);

        ensureCache();
        result.addAll(cache.values());
        return result;
    }

    private void ensureCache() {
        long now = System.currentTimeMillis();
        // With a load at time t, a call at t+90 s starts a reload and returns at once, and a call
        // at t+130 s also waits.
        if (now > lastCacheLoad + refreshCacheAge) {
            // Trigger a reload
            synchronized (cacheRefresherLock) {
                // Only one refresher runs at a time. It clears this field itself when it finishes.
                if (cacheRefresher == null) {
                    cacheRefresher = new CacheRefresher();
                    Providers.get(TimerProvider.class).getTimer().execute(cacheRefresher);
                }
            }

            if (now > lastCacheLoad + maxCacheAge) {
                // The cache is too old to use; wait for the reload to finish.
                CacheRefresher cr = cacheRefresher;
                if (cr != null) {
                    synchronized (cr) {
                        try {
                            // The loop also covers a reload that ended before this wait began.
                            while (!cr.done)
                                cr.wait();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }
        }
    }

    static class CacheRefresher implements Runnable {
        /**
         * Set when the run has ended, whether the reload succeeded or failed.
         */
        boolean done;

        @Override
        public void run() {
            try {
                load();
            } finally {
                // Even a failed reload clears the field, so a later call can start another one,
                // and wakes callers blocked in ensureCache on this instance.
                synchronized (cacheRefresherLock) {
                    cacheRefresher = null;
                }
                synchronized (this) {
                    done = true;
                    notifyAll();
                }
            }
        }

        private void load() {
            // The new map is filled privately and swapped in whole, so readers never see a partly
            // built map.
            final Map<String, Taggable> result = new HashMap<>();
            final int resets = cacheResets;

            dataSourceDao.all(new DataSourceCallback() {
                @Override
                public void dataSource(DataSourceVO<?> ds) {
                    result.put(TagUtils.getTaggableId(ds), ds);
                }
            });

            deviceDao.all(new DeviceCallback() {
                @Override
                public void device(DeviceVO dv) {
                    result.put(TagUtils.getTaggableId(dv), dv);
                }
            });

            logicBlockDao.all(true, new LogicBlockDao.LogicBlockCallback() {
                @Override
                public void logicBlock(LogicBlockVO lb) {
                    result.put(TagUtils.getTaggableId(lb), lb);
                }
            });

            eventDao.getPendingEvents(new EventDao.EventCallback() {
                @Override
                public boolean event(EventInstance e) {
                    // Audit-message events are left out of the cache.
                    if (!e.getEventType().isAuditMessage())
                        result.put(TagUtils.getTaggableId(e), e);
                    return true;
                }
            });

            hierarchyDao.allFolders(new HierarchyDao.FolderCallback() {
                @Override
                public void folder(Folder f) {
                    result.put(TagUtils.getTaggableId(f), f);
                }
            });

            publisherDao.all(new PublisherDao.PublisherCallback() {
                @Override
                public void publisher(PublisherVO pb) {
                    result.put(TagUtils.getTaggableId(pb), pb);
                }
            });

            synchronized (cacheRefresherLock) {
                if (resets == cacheResets)
                    lastCacheLoad = System.currentTimeMillis();
                cache = result;
            }
        }
    }
}
