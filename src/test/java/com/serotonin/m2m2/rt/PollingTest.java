/*
 * Drives the polling device and auto-discovery base runtimes through anonymous subclasses that
 * only count their calls. The static block installs a real-time timer, registers it with the timer
 * provider and creates a runtime manager before any test runs, since both runtimes schedule work
 * on that timer. The device test checks one poll at start and then repeated polls on a short
 * period. The discovery test checks a first search after start and one more on demand. It also
 * checks that creating a device from a discovered one takes it off the discovered list.
 */
package com.serotonin.m2m2.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.rt.dataSource.LocatorRT;
import com.serotonin.m2m2.rt.dataSource.PollingAutoDiscoveryRT;
import com.serotonin.m2m2.rt.dataSource.PollingDeviceRT;
import com.serotonin.m2m2.TestHome;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.dataSource.AutoDiscoveredDevice;
import com.serotonin.m2m2.vo.dataSource.DeviceVO;
import com.serotonin.m2m2.vo.dataSource.ProductIdentity;
import com.serotonin.provider.Providers;
import com.serotonin.provider.TimerProvider;
import com.serotonin.timer.RealTimeTimer;

/**
 * The polling device and auto-discovery base runtimes, through small subclasses as a module would hand them in.
 */
public class PollingTest {
    static {
        Common.timer = new RealTimeTimer();
        Providers.add(TimerProvider.class, () -> Common.timer);
        Common.runtimeManager = new RuntimeManager();
    }

    @Test
    void deviceStartsPollingAtOnceAndThenOnItsPeriod() throws Exception {
        AtomicInteger polls = new AtomicInteger();
        PollingDeviceRT quantized = device(polls);
        // Quantized to the hour: the timer's first poll is far away, but the device polls once at start.
        quantized.setPollingPeriod(Common.TimePeriods.HOURS, 1, true);
        quantized.beginPolling();
        Thread.sleep(200);
        quantized.terminate();
        // A 200 ms sleep is far short of the hour-quantized first timer poll, so exactly one poll
        // here can only be the one made at start.
        assertEquals(1, polls.get(), "no poll at start");

        polls.set(0);
        PollingDeviceRT device = device(polls);
        device.setPollingPeriod(Common.TimePeriods.MILLISECONDS, 300, false);
        device.beginPolling();
        // await re-checks the condition instead of sleeping a fixed time, and joinTermination
        // waits for the device's work to end before the count is read.
        TestHome.await("3 polls", () -> polls.get() >= 3);
        device.terminate();
        device.joinTermination();
        assertTrue(polls.get() >= 3, "polls: " + polls);
    }

    /**
     * Builds a device with a single data point; its poll asserts that it is handed that one point
     * and counts the call in the caller's counter, and the null argument takes the data source's
     * place.
     */
    static PollingDeviceRT device(AtomicInteger polls) {
        PollingDeviceRT device = new PollingDeviceRT(new DeviceVO(), null) {
            @Override
            protected void poll(List<DataPointRT> points, long time) {
                assertEquals(1, points.size());
                polls.incrementAndGet();
            }
        };
        DataPointVO dp = new DataPointVO();
        dp.setPointLocator(new TestHome.TestLocatorVO());
        device.addDataPoint(new DataPointRT(dp, new LocatorRT(dp.getPointLocator())));
        return device;
    }

    @Test
    void autoDiscoverySearchesOnItsPeriodAndOnDemand() throws Exception {
        AtomicInteger searches = new AtomicInteger();
        PollingAutoDiscoveryRT discovery = new PollingAutoDiscoveryRT(1) {
            @Override
            protected void doSearchImpl() {
                // Each search adds a new device, dev1, dev2 and so on, so the discovered list
                // grows by one per search.
                int n = searches.incrementAndGet();
                addDiscoveredDevice(new Found("dev" + n));
            }

            @Override
            protected DeviceVO createDeviceInstance(AutoDiscoveredDevice dev, ProductIdentity identity) {
                DeviceVO dv = new DeviceVO();
                dv.setName(dev.getId() + " " + identity.getModelName());
                return dv;
            }
        };
        discovery.setSearchPeriod(Common.TimePeriods.MILLISECONDS, 2000, false);
        discovery.initialize();
        // Also waiting for isSearching to turn false ensures the first search has finished before
        // the count is checked; per the message it runs after half of the 2000 ms period, well
        // before a second timed search.
        TestHome.await("a first search", () -> searches.get() >= 1 && !discovery.isSearching());
        assertEquals(1, searches.get(), "first search after half the period");
        discovery.demandSearch();
        TestHome.await("the demanded search", () -> searches.get() >= 2);
        assertEquals(2, searches.get());
        discovery.terminate();
        discovery.joinTermination();

        assertEquals(2, discovery.getDiscoveredDevices().size());
        // Matching product id P1 against Found's identity yields its model name, so the name
        // becomes "dev1 Model"; dev1 then drops off the discovered list, leaving dev2.
        DeviceVO dv = discovery.createDeviceInstance("dev1", "P1");
        assertNotNull(dv);
        assertEquals("dev1 Model", dv.getName());
        assertEquals(1, discovery.getDiscoveredDevices().size());
    }

    /**
     * A discovered device that answers with its id for both id and location and offers one
     * possible identity, P1, which createDeviceInstance matches by product id.
     */
    static class Found extends AutoDiscoveredDevice {
        final String id;

        Found(String id) {
            this.id = id;
            getPossibleIdentities().add(new ProductIdentity("P1", "V", "Model"));
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getLocation() {
            return id;
        }
    }
}
