/* Stand-in for the org.etsdb time-series store: turns a value into the bytes stored per sample and back. */
package org.etsdb;

public abstract class Serializer<T> {
    public abstract void toByteArray(ByteArrayBuilder b, T value, long ts);

    public abstract T fromByteArray(ByteArrayBuilder b, long ts);
}
