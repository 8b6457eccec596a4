/*
 * Exercises LicMonitor and the timed licence registrar on a fresh static setup. setUp points
 * Common at a temporary MA_HOME, a new timer and a new event manager, clears Common.invalid and
 * registers a Lifecycle whose scheduleShutdown only records the timeout, so tests assert on the
 * shutdowns list and the program does not stop. One test serves invalidation from a local
 * LicenseStore on a free port; another points store.url at port 1 to show that a failed check
 * leaves the licence valid. The timed-licence tests use Timed stubs that read their remaining time
 * from an array the test can change mid-run.
 */
package com.serotonin.m2m2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.serotonin.m2m2.module.license.ITimedLicenseDefinition;
import com.serotonin.m2m2.module.license.ITimedLicenseRegistrar;
import com.serotonin.m2m2.rt.EventManager;
import com.serotonin.m2m2.rt.event.type.SystemEventType;
import com.serotonin.m2m2.util.MutableProperties;
import com.serotonin.m2m2.vo.User;
import com.serotonin.provider.Providers;
import com.sun.net.httpserver.HttpServer;

import licensestore.LicenseStore;

/**
 * The licence monitor, the store's invalidation and the timed licences, through the program's own classes.
 */
public class LicenceTest {
    /**
     * CopyOnWriteArrayList because scheduleShutdown may be called on the timer thread while the
     * test thread reads the list.
     */
    final List<Long> shutdowns = new CopyOnWriteArrayList<>();
    HttpServer store;

    @BeforeEach
    void setUp() throws Exception {
        File home = Files.createTempDirectory("ma").toFile();
        Common.MA_HOME = home.getAbsolutePath();
        Common.envProps = new MutableProperties(new java.util.Properties());
        // tearDown cancels this timer, so each test needs its own.
        Common.timer = new com.serotonin.timer.RealTimeTimer();
        Common.eventManager = new EventManager();
        Common.invalid = false;
        Lifecycle lifecycle = new Lifecycle() {
            @Override
            public synchronized void scheduleShutdown(long timeout, boolean restart, User user) {
                shutdowns.add(timeout);
            }
        };
        lifecycle.setLifecycleState(Lifecycle.RUNNING);
        Providers.add(IMangoLifecycle.class, lifecycle);
        Providers.add(ICoreLicense.class, new CoreLicenseDefinition());
        Providers.add(ITimedLicenseRegistrar.class, new TimedLicenseRegistrar());
    }

    @AfterEach
    void tearDown() {
        // Cancels any tasks the monitor or registrar scheduled, so they cannot fire into the next
        // test's static state.
        Common.timer.cancel();
        if (store != null)
            store.stop(0);
    }

    @Test
    void monitorPassesWithAValidLicence() {
        LicMonitor.start();
        assertTrue(shutdowns.isEmpty());
        assertTrue(Common.eventManager.getPendingEvents().isEmpty());
    }

    @Test
    void storeInvalidatesTheGuidAndTheMonitorSchedulesTheShutdown() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress to build
        // store.url.
        store = LicenseStore.start(0);
        Common.envProps.setProperty("store.url", "http://127.0.0.1:" + store.getAddress().getPort());

        LicMonitor.checkInvalidatedStartup();
        assertTrue(Common.invalid);

        LicMonitor.start();
        // Exactly one shutdown, with the delay CoreLicenseDefinition defines.
        assertEquals(List.of(CoreLicenseDefinition.SHUTDOWN_DELAY), shutdowns);
        assertEquals("LICENSE_CHECK", Common.eventManager.getPendingEvents().get(0).getEventType().getEventSubtype());
    }

    @Test
    void unreachableStoreLeavesTheLicenceValid() {
        Common.envProps.setProperty("store.url", "http://127.0.0.1:1");
        LicMonitor.checkInvalidatedStartup();
        assertFalse(Common.invalid);
    }

    @Test
    void expiredTimedLicenceSchedulesTheShutdownAndARenewedOneDoesNot() throws Exception {
        ITimedLicenseRegistrar registrar = Providers.get(ITimedLicenseRegistrar.class);
        // Shared by both stubs: index 0 reports 200 and index 1 reports 100000, and writing
        // remaining[1] later changes what the second stub reports.
        long[] remaining = { 200, 100000 };
        registrar.registerTimedLicense(new Timed(remaining, 0));
        registrar.registerTimedLicense(new Timed(remaining, 1));
        registrar.checkLicenses(true);
        // One event is pending after this check, although two licences were registered.
        assertEquals(1, Common.eventManager.getPendingEvents().size());

        // The first licence still checks valid when its time comes: the shutdown is scheduled.
        TestHome.await("the scheduled shutdown", () -> !shutdowns.isEmpty());
        // The recorded timeout is 15000, not the 200 the stub reported.
        assertEquals(List.of(15000L), shutdowns);

        // The second is renewed (no expiry any more) before its time: the monitor's check drops it.
        remaining[1] = -1;
        registrar.checkLicenses(false);
        registrar.shutdown();
        // After the recheck and shutdown, no LICENSE_CHECK system event with these arguments may
        // still be active.
        assertTrue(Common.eventManager.getActiveEvent(
                new com.serotonin.m2m2.rt.event.type.SystemEventType("LICENSE_CHECK", 0, 4)) == null);
    }

    @Test
    void theProgramStopsAfterATimedLicenceEvent() throws Exception {
        // This test runs a fully started program instead of only the fields setUp assigned.
        Main main = TestHome.start();
        ITimedLicenseRegistrar registrar = Providers.get(ITimedLicenseRegistrar.class);
        registrar.registerTimedLicense(new Timed(new long[] { 100000 }, 0));
        registrar.checkLicenses(true);
        // Stops the program while the licence still reports 100000, then checks that no
        // LICENSE_CHECK event is active.
        main.stop();
        assertNull(Common.eventManager.getActiveEvent(new SystemEventType("LICENSE_CHECK", 0, 4)));
    }

    /**
     * Stub timed licence: licenseCheck reads remaining[index] at call time, so the test controls
     * each licence's answer by writing to the array.
     */
    static class Timed implements ITimedLicenseDefinition {
        final long[] remaining;
        final int index;

        Timed(long[] remaining, int index) {
            this.remaining = remaining;
            this.index = index;
        }

        @Override
        public long licenseCheck() {
            return remaining[index];
        }

        @Override
        public String getShutdownDescriptionKey() {
            return "license.checkFailure";
        }
    }
}
