/* Stand-in for the org.etsdb time-series store: the first and last sample times of one or more series. */
package org.etsdb;

public class TimeRange {
    private final long from;
    private final long to;
    private final boolean undefined;

    public TimeRange() {
        from = to = 0;
        undefined = true;
    }

    public TimeRange(long from, long to) {
        this.from = from;
        this.to = to;
        undefined = false;
    }

    public long getFrom() {
        return from;
    }

    public long getTo() {
        return to;
    }

    public boolean isUndefined() {
        return undefined;
    }
}
