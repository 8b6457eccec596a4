/*
 * Runs discovery searches for a subclass on a fixed-rate or cron timer, or on demand, and reports
 * their progress. initialize builds a timer task whose firings reach scheduleTimeout, while
 * demandSearch runs a search on the shared timer's executor. Both paths claim searchThread under
 * this object's monitor, so a second search cannot start while one runs. search calls
 * doSearchImpl, then frees the slot and notifies terminationLock so joinTermination can return.
 * The helpers expand IP masks and ranges and iterate them, updating searchProgress and checking
 * stopSearch after each element.
 */
package com.serotonin.m2m2.rt.dataSource;

import com.serotonin.ShouldNeverHappenException;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.TranslatableException;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.util.HostUtils;
import com.serotonin.m2m2.util.timeout.TimeoutClient;
import com.serotonin.m2m2.util.timeout.TimeoutTask;
import com.serotonin.provider.Providers;
import com.serotonin.provider.TimerProvider;
import com.serotonin.timer.CronTimerTrigger;
import com.serotonin.timer.FixedRateTrigger;
import com.serotonin.timer.TimerTask;
import com.serotonin.util.IpAddressUtils;
import com.serotonin.util.StringUtils;

import java.net.InetAddress;
import java.net.SocketException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

abstract public class PollingAutoDiscoveryRT extends AutoDiscoveryRT implements TimeoutClient {
    private static final Logger logger = LogManager.getLogger(PollingAutoDiscoveryRT.class.getName());
    /**
     * Default of 1800000 ms (30 minutes); setSearchPeriod replaces it, and it is used only when no
     * cron pattern is set.
     */
    private long searchPeriodMillis = 1800000;
    private boolean quantize;
    private String cronPattern;
    private TimerTask timerTask;
    /**
     * Non-null exactly while a search runs; it is written under this object's monitor and read
     * without a lock by isSearching and the status messages.
     */
    private volatile Thread searchThread;
    /**
     * Counts timer firings that started a search; demandSearch changes neither counter.
     */
    private final AtomicLong successfulSearches = new AtomicLong();
    /**
     * Counts timer firings dropped because a search was already running.
     */
    private final AtomicLong unsuccessfulSearches = new AtomicLong();
    /**
     * Both timestamps stay -1 until the first search; lastEndTime != -1 is the test for a finished
     * search.
     */
    private long lastStartTime = -1;
    private long lastEndTime = -1;
    private final AtomicInteger searchProgress = new AtomicInteger();
    /**
     * Set by cancelSearch, read through stopSearch, and cleared when the search ends.
     */
    private boolean searchCancelled;
    /**
     * Created only by joinTermination when a search is running; search's finally block notifies
     * it.
     */
    private Object terminationLock;

    public PollingAutoDiscoveryRT(int dataSourceId) {
        super(dataSourceId);
    }

    public void setCronPattern(String cronPattern) {
        this.cronPattern = cronPattern;
    }

    public void setSearchPeriod(int periodType, int periods, boolean quantize) {
        // Common.getMillis turns the period type and count into milliseconds.
        this.searchPeriodMillis = Common.getMillis(periodType, periods);
        this.quantize = quantize;
    }

    public long getSuccessfulSearches() {
        return successfulSearches.get();
    }

    public void incrementSuccessfulSearches() {
        successfulSearches.incrementAndGet();
    }

    public long getUnsuccessfulSearches() {
        return unsuccessfulSearches.get();
    }

    public void incrementUnsuccessfulSearches() {
        unsuccessfulSearches.incrementAndGet();
    }

    @Override
    public void addStatusMessages(List<TranslatableMessage> messages) {
        super.addStatusMessages(messages);

        if (unsuccessfulSearches.get() > 0) {
            // Example: 3 discarded and 9 successful searches give a sum of 12 and a discarded
            // share of 3 / 12 * 100 = 25 percent.
            long sum = unsuccessfulSearches.longValue() + successfulSearches.longValue();
            messages.add(new TranslatableMessage("autoDiscovery.discardedSearches", unsuccessfulSearches, sum,
                    (int) (unsuccessfulSearches.doubleValue() / sum * 100)));
        }

        // When idle, the last duration is shown only after a search has finished at least once;
        // during a search, the progress percentage is shown instead.
        if (searchThread == null) {
            if (lastEndTime != -1)
                messages.add(new TranslatableMessage("autoDiscovery.lastSearch", StringUtils
                        .durationToString(lastEndTime - lastStartTime)));
        }
        else {
            messages.add(new TranslatableMessage("autoDiscovery.searchProgress", searchProgress.intValue()));
        }
    }

    @Override
    public void initialize() throws TranslatableException {
        super.initialize();

        // A cron pattern takes precedence; a null pattern means a fixed period.
        if (cronPattern == null) {
            // Create a regular search period timer task.
            FixedRateTrigger t;
            if (quantize)
                //Set a delay so discovery happens at the designated period
            	t = new FixedRateTrigger(searchPeriodMillis, System.currentTimeMillis(), true); 
            else {
            	// If not quantized, set an initial delay of half the search period.
            	t = new FixedRateTrigger(searchPeriodMillis / 2, searchPeriodMillis);
            }
            timerTask = new TimeoutTask(t, this);
        }
        else {
            // Create a search period that uses a cron pattern.
            try {
                // An unparsable cron pattern surfaces as an unchecked RuntimeException out of
                // initialize.
                timerTask = new TimeoutTask(new CronTimerTrigger(cronPattern), this);
            }
            catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void terminate() {
        // timerTask is null if initialize never ran; cancelling stops further firings but leaves a
        // running search alone, which joinTermination then waits for.
        if (timerTask != null)
            timerTask.cancel();
        super.terminate();
    }

    @Override
    public void joinTermination() {
    	//Also wait for a running search to finish
        super.joinTermination();
        if (searchThread == null)
            return;

        // Published before waiting so that search's finally block can find and notify it.
        terminationLock = new Object();
        // After each 30 s wait that still finds a search running, the loop logs a warning while
        // tries counts down from 10, and it throws on the eleventh such wait, roughly 330 s in
        // all.
        int tries = 10;
        Thread localThread;
        while (true) {
            synchronized (terminationLock) {
                // Kept locally so the stack trace in the error names the thread that was being
                // waited on.
                localThread = searchThread;
                if (localThread == null)
                    return;
                try {
                    // The timed wait and the recheck of searchThread let the loop end even if no
                    // notification arrives.
                    terminationLock.wait(30000);
                }
                catch (InterruptedException e) {/*Do not care*/}
                if (searchThread != null) {
                    if (tries-- <= 0) {
                        String msg = "Timeout waiting for data source to stop: id=" + getDataSourceId() +
                                ", type=" + getClass() + ", stackTrace=" + Arrays.toString(localThread.getStackTrace());
                        logger.error(msg);
                        throw new ShouldNeverHappenException(msg);
                    }
                    logger.warn("Waiting for data source to stop: id=" + getDataSourceId() + ", type=" + getClass());
                }
            }
        }
    }

    @Override
    public boolean isSearching() {
        return searchThread != null;
    }

    @Override
    public void cancelSearch() {
        // The flag is set only while a search runs, so it cannot carry over into the next one.
        synchronized (this) {
            if (searchThread != null)
                searchCancelled = true;
        }
    }

    @Override
    public final void demandSearch() {
        // Execute a timer task to run the search.
    	Providers.get(TimerProvider.class).getTimer().execute(new Runnable() {
            @Override
            public void run() {
            	//Let this run in background on a thread
                synchronized (PollingAutoDiscoveryRT.this) {
                    if (searchThread != null)
                        return;
                    // Claims the slot under the same monitor that scheduleTimeout uses.
                    searchThread = Thread.currentThread();
                }

                search();
            }
        });
    }

    @Override
    public void scheduleTimeout(long fireTime) {
        // Checking and claiming under one monitor makes the test and the assignment of
        // searchThread atomic with respect to demandSearch.
        synchronized (this) {
            // Check if we can do the search.
            if (searchThread != null) {
                this.incrementUnsuccessfulSearches();
                return;
            }

            this.incrementSuccessfulSearches();
            searchThread = Thread.currentThread();
        }

        search();
    }

    private void search() {
        try {
            // Progress restarts at 0; doSearchImpl advances it through forEachIp or forEach.
            lastStartTime = System.currentTimeMillis();
            searchProgress.set(0);
            doSearchImpl();
        }
        finally {
            // Because this runs in finally, an exception from doSearchImpl still frees the slot
            // and clears any cancel request.
            synchronized (this) {
                searchThread = null;
                searchCancelled = false;
            }
            // Set after searchThread is cleared; the status then shows lastEndTime -
            // lastStartTime.
            lastEndTime = System.currentTimeMillis();
            searchProgress.set(100);

            Object _termLock;
            // The field is read once, so the null check and the lock use the same object.
            if ((_termLock = terminationLock) != null) {
                synchronized (_termLock) {
                	//Wake up joinTermination, which waits for the search to end
                    _termLock.notifyAll();
                }
            }
        }
    }

    /**
     * Runs on the thread that claimed searchThread; it should poll stopSearch to end early.
     */
    abstract protected void doSearchImpl();

    protected boolean stopSearch() {
        // True after terminate or after cancelSearch during the current search.
        return isTerminated() || searchCancelled;
    }

    //
    //
    // Helper methods.
    //
    protected byte[][] resolveIpMask(String ipMask) throws TranslatableException {
        // Returns four arrays of candidate octets; for example, "192.168.1-3.*" gives [192],
        // [168], [1,2,3] and 0..255, and a null result from checkIpMask means the mask is valid.
        byte[][] result = new byte[4][];

        String error = IpAddressUtils.checkIpMask(ipMask);
        if (error == null) {
            String[] parts = ipMask.split("\\.");
            for (int i = 0; i < 4; i++) {
                byte[] b;
                String part = parts[i];
                if ("*".equals(part)) {
                    // Values above 127 are stored as negative bytes; forEachIp masks them with
                    // 0xFF.
                    b = new byte[256];
                    for (int j = 0; j < 256; j++)
                        b[j] = (byte) j;
                }
                else {
                    int dash = part.indexOf('-');
                    if (dash == -1)
                        b = new byte[]{(byte) Integer.parseInt(part)};
                    else {
                        // Ranges are inclusive: "10-12" gives three entries, 10, 11 and 12.
                        int from = Integer.parseInt(part.substring(0, dash));
                        int to = Integer.parseInt(part.substring(dash + 1));
                        b = new byte[to - from + 1];
                        for (int j = 0; j < b.length; j++)
                            b[j] = (byte) (from + j);
                    }
                }
                result[i] = b;
            }
        }
        else {
            // Perhaps the given address is an interface. Let's check.
            InetAddress addr = null;
            try {
                for (HostUtils.NICInfo nic : HostUtils.getLocalInet4Addresses(false)) {
                    if (org.apache.commons.lang3.StringUtils.equals(nic.getInterfaceName(), ipMask)) {
                        addr = nic.getInetAddress();
                        break;
                    }
                }
            }
            catch (SocketException e) {/*ignore*/}

            // A missing interface or a SocketException both leave addr null and end up here.
            if (addr == null)
                throw new TranslatableException("autoDiscovery.ipMaskResolve");
            byte[] address = addr.getAddress();
            result[0] = new byte[]{address[0]};
            result[1] = new byte[]{address[1]};
            result[2] = new byte[]{address[2]};
            result[3] = new byte[256];
            for (int j = 0; j < 256; j++)
                result[3][j] = (byte) j;
        }

        return result;
    }

    protected int[] resolveRange(String rangeMask) {
        // Example: "5" gives [5], "3-6" gives [3,4,5,6]; non-numeric text makes parseInt throw
        // NumberFormatException.
        int[] result;
        int dash = rangeMask.indexOf('-');
        if (dash == -1)
            result = new int[]{Integer.parseInt(rangeMask)};
        else {
            int from = Integer.parseInt(rangeMask.substring(0, dash));
            int to = Integer.parseInt(rangeMask.substring(dash + 1));
            result = new int[to - from + 1];
            for (int j = 0; j < result.length; j++)
                result[j] = from + j;
        }
        return result;
    }

    protected interface IpCallback {
        void forIp(String ip);
    }

    protected interface Callback<T> {
        void element(T t);
    }

    protected void forEachIp(byte[][] ips, IpCallback callback) {
        // Computed as a long because a full mask has 256^4 addresses, beyond int range; "10.0.*.*"
        // gives 1*1*256*256 = 65536.
        long total = (long) ips[0].length * (long) ips[1].length * (long) ips[2].length * (long) ips[3].length;
        long completed = 0;
        for (int x0 = 0; x0 < ips[0].length; x0++) {
            for (int x1 = 0; x1 < ips[1].length; x1++) {
                for (int x2 = 0; x2 < ips[2].length; x2++) {
                    for (int x3 = 0; x3 < ips[3].length; x3++) {
                        String ip = Integer.toString(ips[0][x0] & 0xFF) + "." +
                                Integer.toString(ips[1][x1] & 0xFF) + "." +
                                Integer.toString(ips[2][x2] & 0xFF) + "." +
                                Integer.toString(ips[3][x3] & 0xFF);
                        callback.forIp(ip);

                        completed++;
                        // Example: 32768 of 65536 addresses done gives 32768 * 100 / 65536 = 50.
                        searchProgress.set((int) (completed * 100 / total));

                        // Repeating the check at every loop level unwinds all four loops right
                        // after the current address.
                        if (this.stopSearch())
                            break;
                    }

                    if (this.stopSearch())
                        break;
                }

                if (this.stopSearch())
                    break;
            }

            if (this.stopSearch())
                break;
        }
    }

    protected <T> void forEach(List<T> list, Callback<T> callback) {
        // An empty list never enters the loop, so the division by total cannot run with zero.
        int total = list.size();
        long completed = 0;
        for (T t : list) {
            callback.element(t);

            completed++;
            searchProgress.set((int) (completed * 100 / total));

            if (this.stopSearch())
                break;
        }
    }
}
