/*
 * PrintWriter over a NullWriter, giving callers a print target that discards its output.
 */
package com.tallaren.modbus.publisher;

import com.serotonin.io.NullWriter;

import java.io.PrintWriter;

public class NullPrintWriter extends PrintWriter {

    public NullPrintWriter() {
        super(new NullWriter());
    }

}
