/*
 * Exercises a SystemRegister through SystemRegisterImpl. A listener added by id before any entry
 * exists must attach to each entry later added under that id, and survive remove-and-add cycles
 * until the listener itself is removed. It must hear only the values the entry's deadband lets
 * through. A second test drives an IntRegisterEntry on its own and checks that setting the value
 * it already holds publishes nothing. Each test builds its own register and entries, so the tests
 * share no state.
 */
package com.serotonin.m2m2.rt.register;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.serotonin.m2m2.rt.dataImage.PointValueTime;

public class SystemRegisterTest {
    @Test
    void listenerParkedByIdFollowsItsEntryAndDeadbandHoldsBackValues() throws Exception {
        SystemRegister reg = new SystemRegisterImpl();
        List<Double> seen = new ArrayList<>();
        SystemRegisterListener l = (oldValue, newValue) -> seen.add(newValue.getDoubleValue());

        // Registered before the entry exists: parked, then handed to the entry.
        reg.addListener("count", l);
        // The fifth constructor argument, 300, is the deadband that the later sleep must outlast;
        // add hands back the entry typed as IntRegisterEntry, so setValue can be called on it.
        IntRegisterEntry e = reg.add(new IntRegisterEntry("count", "g", "n", "", 300));
        e.setValue(1);
        e.setValue(2); // inside the deadband: stored, not published
        assertEquals(1, reg.getValue("count").getDoubleValue());
        // 350 ms exceeds the 300 ms deadband, so the next value is published: seen ends as 1.0
        // then 3.0, and 2 is never heard.
        Thread.sleep(350);
        e.setValue(3);
        assertEquals(List.of(1.0, 3.0), seen);

        // Removed and added again: the listener comes back with the new entry.
        reg.remove("count");
        assertNull(reg.getValue("count"));
        // The new entry is a LongRegisterEntry under the same id, and the parked listener still
        // attaches to it.
        LongRegisterEntry again = reg.add(new LongRegisterEntry("count", "g", "n", "", 0));
        again.setValue(7);
        assertEquals(7.0, seen.get(seen.size() - 1));
        assertEquals(List.of("count"), reg.getIds());

        // A second entry under an id already present is refused with a RuntimeException.
        assertThrows(RuntimeException.class, () -> reg.add(new IntRegisterEntry("count", "g", "n", "", 0)));

        // Taken off its entry, the listener doesn't come back with the next one.
        reg.removeListener("count", l);
        reg.remove("count");
        int heard = seen.size();
        // The new entry publishes 9, yet seen keeps its size, because removeListener also dropped
        // the registration kept for the id.
        reg.add(new IntRegisterEntry("count", "g", "n", "", 0)).setValue(9);
        assertEquals(heard, seen.size());
    }

    @Test
    void unchangedValueNotifiesNobody() {
        IntRegisterEntry e = new IntRegisterEntry("x", "g", "n", "", 0, 5);
        List<PointValueTime> seen = new ArrayList<>();
        e.addListener((o, n) -> seen.add(n));
        // The value equals the constructor's last argument, 5, so the listener is never called.
        e.setValue(5);
        assertEquals(0, seen.size());
    }
}
