/* Stand-in for the maker's com.serotonin.io.NullWriter: a Writer that discards everything. */
package com.serotonin.io;

import java.io.Writer;

public class NullWriter extends Writer {
    @Override
    public void write(char[] cbuf, int off, int len) {
        // discarded
    }

    @Override
    public void flush() {
        // nothing to flush
    }

    @Override
    public void close() {
        // nothing to close
    }
}
