/*
 * Tracks timed licenses and schedules a one-shot timer task for the earliest expiry, raising a
 * system event that announces the coming shutdown. checkLicenses(true) polls every registered
 * definition, turns each non-negative offset into an absolute expiry time, sorts the items and
 * schedules the soonest. checkLicenses(false) re-polls the tracked items, drops those now
 * reporting a negative offset and reschedules if the scheduled item was dropped. When the task
 * fires, ExpiryCheck advances to the next item, re-runs initialization or schedules a shutdown.
 * The fields expiryItems, expiring and expiryTask are shared by these paths.
 */
package com.serotonin.m2m2;

import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.i18n.Translations;
import com.serotonin.m2m2.module.license.ITimedLicenseDefinition;
import com.serotonin.m2m2.module.license.ITimedLicenseRegistrar;
import com.serotonin.m2m2.rt.event.type.SystemEventType;
import com.serotonin.provider.Providers;
import com.serotonin.timer.OneTimeTrigger;
import com.serotonin.timer.TimerTask;
import com.serotonin.timer.TimerTrigger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TimedLicenseRegistrar implements ITimedLicenseRegistrar {
    private final Log LOG = LogFactory.getLog(TimedLicenseRegistrar.class);
    /**
     * Filled by registerTimedLicense and polled only by the initialization branch of
     * checkLicenses.
     */
    private List<ITimedLicenseDefinition> timedLicenses;
    /**
     * Sorted ascending by expiry time during initialization; later code treats index 0 as the
     * soonest item.
     */
    private List<ExpiryItem> expiryItems;
    private ExpiryCheck expiryTask;
    private ExpiryItem expiring;
    /**
     * Set once the event is raised, so shutdown returns the event to normal only when it was
     * actually raised.
     */
    private boolean eventRaised;
    private final SimpleDateFormat dateFormatter =
            new SimpleDateFormat("h:mm:ss d/MM/yyyy");
    private final SystemEventType eventType = 
            new SystemEventType("LICENSE_CHECK", 0, 4);
    
    public TimedLicenseRegistrar() {
        timedLicenses = new ArrayList<ITimedLicenseDefinition>();
        expiryItems = new ArrayList<ExpiryItem>();
        expiryTask = null;
        expiring = null;
    }
    
    public void registerTimedLicense(ITimedLicenseDefinition license) {
        timedLicenses.add(license);
    }

    @Override
    public void checkLicenses(boolean initialization) {
        if(initialization) {
            for(ITimedLicenseDefinition def: timedLicenses) {
                // The offset is in milliseconds and is added to the timer's current time; an
                // offset of 60000 at time T gives an expiry of T + 60000. A negative offset means
                // the item is not tracked.
                long expiryOffset = def.licenseCheck();
                if(expiryOffset >= 0)
                    expiryItems.add(new ExpiryItem(Common.timer.currentTimeMillis() + expiryOffset, def));
            }
            if(expiryItems.size() > 0) {
                Collections.sort(expiryItems);
                // Rescheduling happens only when no task exists or the soonest expiry differs from
                // the one already scheduled; otherwise the existing task is kept.
                if(expiryTask == null || expiryTask.expiring.expiryTime != expiryItems.get(0).expiryTime) {
                    if(expiryTask != null)
                        expiryTask.cancel();
                    expiring = expiryItems.get(0);
                        LOG.warn(new TranslatableMessage(expiring.getShutdownDescriptionKey(), 
                                dateFormatter.format(expiring.getExpiryTime())).translate(Translations.getTranslations()));
                    // The trigger's delay is the soonest expiry minus now, so the task fires at
                    // the absolute expiry time.
                    expiryTask = new ExpiryCheck(new OneTimeTrigger(expiring.getExpiryTime() 
                            - Common.timer.currentTimeMillis()), expiring, this);
                    scheduleExpirationTask(expiryTask, expiring);
                }
            }
        } else {
            // Each tracked item is re-polled, and those now returning a negative offset are
            // removed through the iterator, which keeps the remaining order.
            Iterator<ExpiryItem> iter = expiryItems.iterator();
            while(iter.hasNext()) {
                ExpiryItem item = iter.next();
                long expiryOffset = item.licenseCheck();
                if(expiryOffset < 0) {
                    // If the removed item is the one being timed, its task is cancelled and
                    // cleared so that the block below schedules the new head.
                    if(item == expiring) {
                        expiryTask.cancel();
                        expiryTask = null;
                        expiring = null;
                    }
                    iter.remove();
                }
            }
            // Runs only when nothing is scheduled; because removal kept the sort order, index 0 is
            // still the soonest remaining item.
            if(expiryTask == null && expiryItems.size() > 0) {
                expiring = expiryItems.get(0);
                    LOG.warn(new TranslatableMessage(expiring.getShutdownDescriptionKey(), 
                            dateFormatter.format(expiring.getExpiryTime())).translate(Translations.getTranslations()));
                expiryTask = new ExpiryCheck(new OneTimeTrigger(expiring.getExpiryTime() 
                        - Common.timer.currentTimeMillis()), expiring, this);
                scheduleExpirationTask(expiryTask, expiring);
            }
        }
    }
    
    /**
     * Called by ExpiryCheck when the fired item no longer reports an expiry. It removes the head,
     * assuming that is the item that fired, and schedules the next one if any remain.
     */
    void advanceExpiry(ExpiryCheck check) {
        expiryItems.remove(0);
        if(expiryItems.size() > 0) {
            expiring = expiryItems.get(0);
            expiryTask = new ExpiryCheck(new OneTimeTrigger(expiring.getExpiryTime() 
                    - Common.timer.currentTimeMillis()), expiring, this);
            scheduleExpirationTask(expiryTask, expiring);
        }
    }

    /**
     * The parameters shadow the fields of the same names; the event message is built from the
     * expiring parameter.
     */
    private void scheduleExpirationTask(ExpiryCheck expiryTask, final ExpiryItem expiring) {
        Common.timer.schedule(expiryTask);
        Lifecycle lifecycle = (Lifecycle) Providers.get(IMangoLifecycle.class);
        
        // While still starting up, defer raising the event until startup tasks run
        if(lifecycle.getLifecycleState() <= 110) {
            // The deferred task captures expiring and takes the current time when it runs, not
            // when it is queued.
            lifecycle.addStartupTask(new Runnable(){
                @Override
                public void run() {
                    SystemEventType.raiseEvent(eventType, Common.timer.currentTimeMillis(), true, new TranslatableMessage(expiring.getShutdownDescriptionKey(), 
                            dateFormatter.format(expiring.getExpiryTime())));
                    eventRaised = true;
                }});
        } else
        {
            SystemEventType.raiseEvent(eventType, Common.timer.currentTimeMillis(), true, new TranslatableMessage(expiring.getShutdownDescriptionKey(), 
                    dateFormatter.format(expiring.getExpiryTime())));
            eventRaised = true;
        }


    }

    @Override
    public void shutdown() {
       if(eventRaised) { 
           // Cleared first so that a repeated shutdown call does nothing.
           eventRaised = false;
           SystemEventType.returnToNormal(eventType, Common.timer.currentTimeMillis());
       }
    }
    
    /**
     * Pairs an absolute expiry time with its definition; ordering is ascending by expiry time, so
     * Collections.sort puts the soonest first and equal times compare as 0.
     */
    private class ExpiryItem implements Comparable<ExpiryItem>{
        private final long expiryTime;
        private final ITimedLicenseDefinition license;
        
        public ExpiryItem(long expiryTime, ITimedLicenseDefinition license) {
            this.expiryTime = expiryTime;
            this.license = license;
        }

        @Override
        public int compareTo(ExpiryItem that) {
            if (this.expiryTime < that.expiryTime)
                return -1;
            if (this.expiryTime > that.expiryTime)
                return 1;
            return 0;
        }

        /**
         * Delegates to the definition on each call, so the result reflects its current state.
         */
        long licenseCheck() {
           return license.licenseCheck();
        }

        String getShutdownDescriptionKey() {
            return license.getShutdownDescriptionKey();
        }
        
        long getExpiryTime() {
            return expiryTime;
        }
    }
    
    /**
     * Timer task bound to one item; it re-checks that item when it fires.
     */
    private class ExpiryCheck extends TimerTask{
        TimedLicenseRegistrar registrar;
        ExpiryItem expiring;

        public ExpiryCheck(TimerTrigger trigger, ExpiryItem expiring, 
                TimedLicenseRegistrar registrar) {
            super(trigger, "Timed License Expiry Check Task");
            this.expiring = expiring;
            this.registrar = registrar;
        }

        @Override
        public void run(long runtime) {
            // A negative result at fire time means this item no longer expires, so scheduling
            // moves on to the next item.
            long licenseCheck = expiring.licenseCheck();
            if(licenseCheck < 0L){
                registrar.advanceExpiry(this);
            } else {
                // If the current time is past the expiry by more than this fixed threshold,
                // initialization is re-run instead of shutting down.
                if((Common.timer.currentTimeMillis() - expiring.getExpiryTime()) > 8589934592L){
                    registrar.checkLicenses(true);
                } else {
                    SimpleDateFormat dateFormatter =
                        new SimpleDateFormat("h:mm:ss d/MM/yyyy");
                // Translation uses Common's translations first and falls back to
                // Translations.getTranslations() if that throws.
                try {
                    LOG.fatal(new TranslatableMessage(expiring.getShutdownDescriptionKey(), 
                            dateFormatter.format(expiring.getExpiryTime())).translate(Common.getTranslations()));
                } catch(Exception e) {
                    LOG.fatal(new TranslatableMessage(expiring.getShutdownDescriptionKey(), 
                            dateFormatter.format(expiring.getExpiryTime())).translate(Translations.getTranslations()));
                }
                    LOG.fatal("Mango will shutdown in 15 seconds.");
                IMangoLifecycle lifecycle = Providers.get(IMangoLifecycle.class);
                // The 15000 ms delay matches the logged message; the shutdown runs as the
                // background context user.
                lifecycle.scheduleShutdown(15000L, false, Common.getBackgroundContextUser());
            }
            }
            
        }
    }
}
