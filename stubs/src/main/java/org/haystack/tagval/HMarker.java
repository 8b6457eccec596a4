/* Stand-in for the Project Haystack Java toolkit (org.haystack): the marker value (a tag present without a value),
   Zinc `M`. */
package org.haystack.tagval;

public final class HMarker extends HVal {
    public static final HMarker VAL = new HMarker();

    private HMarker() {
    }

    @Override
    public String toZinc() {
        return "M";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HMarker;
    }

    @Override
    public int hashCode() {
        return 0x1379de;
    }

    @Override
    public String toString() {
        return "marker";
    }
}
