/* Stand-in for the maker's com.serotonin.io.StreamUtils: stream copying and hex rendering. */
package com.serotonin.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
    public static void transfer(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
    }

    public static String toHex(short s) {
        return String.format("%04x", s & 0xffff);
    }

    public static String toHex(byte b) {
        return String.format("%02x", b & 0xff);
    }
}
