/* Stand-in for the maker's com.serotonin.util.SerializationHelper: Java serialization to and from bytes and streams. */
package com.serotonin.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import com.serotonin.ShouldNeverHappenException;

public class SerializationHelper {
    public static void writeObject(ObjectOutputStream out, Object o) throws IOException {
        out.writeObject(o);
    }

    /**
     * @return the object's bytes as a stream, ready to be stored in a binary column; null for null
     */
    public static ByteArrayInputStream writeObject(Object o) {
        if (o == null)
            return null;
        return new ByteArrayInputStream(writeObjectToArray(o));
    }

    public static byte[] writeObjectToArray(Object o) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(baos)) {
            out.writeObject(o);
        } catch (IOException e) {
            throw new ShouldNeverHappenException(e);
        }
        return baos.toByteArray();
    }

    /**
     * Reads an object, resolving its classes through the thread's context class loader (module classes included).
     */
    public static Object readObjectInContext(InputStream is) {
        if (is == null)
            return null;
        try (ObjectInputStream in = new ObjectInputStream(is) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                try {
                    return Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader());
                } catch (ClassNotFoundException e) {
                    return super.resolveClass(desc);
                }
            }
        }) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new ShouldNeverHappenException(e);
        }
    }

    public static Object readObjectInContext(byte[] data) {
        return data == null ? null : readObjectInContext(new ByteArrayInputStream(data));
    }
}
