/* Stand-in for the org.etsdb time-series store: a growable byte buffer the Serializer writes to and reads from. */
package org.etsdb;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ByteArrayBuilder {
    private byte[] buf;
    private int size;
    private int pos;

    public ByteArrayBuilder() {
        buf = new byte[32];
    }

    public ByteArrayBuilder(byte[] data) {
        buf = data;
        size = data.length;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buf, size);
    }

    public int getAvailable() {
        return size - pos;
    }

    public void put(byte b) {
        ensure(1);
        buf[size++] = b;
    }

    public void putInt(int i) {
        ensure(4);
        for (int s = 24; s >= 0; s -= 8)
            buf[size++] = (byte) (i >> s);
    }

    public void putLong(long l) {
        ensure(8);
        for (int s = 56; s >= 0; s -= 8)
            buf[size++] = (byte) (l >> s);
    }

    public void putDouble(double d) {
        putLong(Double.doubleToLongBits(d));
    }

    /** Length-prefixed UTF-8; length -1 stands for null. */
    public void putString(String s) {
        if (s == null) {
            putInt(-1);
            return;
        }
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        putInt(b.length);
        ensure(b.length);
        System.arraycopy(b, 0, buf, size, b.length);
        size += b.length;
    }

    public byte get() {
        if (pos >= size)
            throw new IndexOutOfBoundsException("No more bytes");
        return buf[pos++];
    }

    public int getInt() {
        int i = 0;
        for (int n = 0; n < 4; n++)
            i = (i << 8) | (get() & 0xff);
        return i;
    }

    public long getLong() {
        long l = 0;
        for (int n = 0; n < 8; n++)
            l = (l << 8) | (get() & 0xff);
        return l;
    }

    public double getDouble() {
        return Double.longBitsToDouble(getLong());
    }

    public String getString() {
        int len = getInt();
        if (len == -1)
            return null;
        if (len < 0 || len > getAvailable())
            throw new IndexOutOfBoundsException("Bad string length " + len);
        String s = new String(buf, pos, len, StandardCharsets.UTF_8);
        pos += len;
        return s;
    }

    private void ensure(int n) {
        if (size + n > buf.length)
            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, size + n));
    }
}
