/* Stand-in for the org.etsdb time-series store: opens a Database (an H2 MVStore file) in a base directory. */
package org.etsdb;

import java.io.File;

public class DatabaseFactory {
    public static <T> Database<T> createDatabase(File baseDir, Serializer<T> serializer, DbConfig config) {
        return new Database<>(baseDir, serializer, config == null ? new DbConfig() : config);
    }
}
