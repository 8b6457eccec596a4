/* Stand-in for the serotonin db library's row callback: receives each mapped row with its index. */
package com.serotonin.db;

public interface MappedRowCallback<T> {
    void row(T item, int index);
}
