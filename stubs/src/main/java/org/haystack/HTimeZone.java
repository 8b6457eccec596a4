/* Stand-in for the Project Haystack Java toolkit (org.haystack): a Haystack time zone, named by its city
   (e.g. "New_York", "UTC") and backed by java.time's ZoneId ("America/New_York", "Etc/UTC"). */
package org.haystack;

import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

public final class HTimeZone {
    private static final List<String> REGIONS = Arrays.asList("Africa", "America", "Antarctica", "Asia", "Atlantic",
            "Australia", "Europe", "Indian", "Pacific", "Etc");
    private static Map<String, String> cityToId;

    /** Haystack name, e.g. "New_York". */
    public final String name;
    /** The java.time zone, or null when the name is unknown (validate() reports it). */
    public final ZoneId java;

    private HTimeZone(String name, ZoneId java) {
        this.name = name;
        this.java = java;
    }

    /** Takes a Haystack city name ("New_York") or a full zone id ("America/New_York"). */
    public static HTimeZone make(String name) {
        if (name == null)
            return new HTimeZone(null, null);
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            try {
                return new HTimeZone(name.substring(slash + 1), ZoneId.of(name));
            }
            catch (RuntimeException e) {
                return new HTimeZone(name.substring(slash + 1), null);
            }
        }
        // A name that is not a known city gives a zone whose java is null in this stub, unlike the
        // toolkit, which throws for an unknown time zone name.
        String id = cities().get(name);
        return new HTimeZone(name, id == null ? null : ZoneId.of(id));
    }

    private static synchronized Map<String, String> cities() {
        if (cityToId == null) {
            Map<String, String> map = new HashMap<>();
            for (String id : new TreeSet<>(ZoneId.getAvailableZoneIds())) {
                int slash = id.indexOf('/');
                if (slash > 0 && REGIONS.contains(id.substring(0, slash)))
                    map.putIfAbsent(id.substring(id.lastIndexOf('/') + 1), id);
            }
            cityToId = map;
        }
        return cityToId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HTimeZone && Objects.equals(name, ((HTimeZone) o).name);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
