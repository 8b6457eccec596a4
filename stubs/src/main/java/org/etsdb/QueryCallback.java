/* Stand-in for the org.etsdb time-series store: receives the samples a query delivers. */
package org.etsdb;

public interface QueryCallback<T> {
    void sample(String seriesId, long ts, T value);
}
