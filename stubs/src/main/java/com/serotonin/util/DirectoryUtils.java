/* Stand-in for the maker's com.serotonin.util.DirectoryUtils: unpacks a zip archive into a directory. */
package com.serotonin.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DirectoryUtils {
    public static void unzip(File zipFile, File targetDir) throws IOException {
        Path root = targetDir.toPath().toAbsolutePath().normalize();
        try (InputStream is = Files.newInputStream(zipFile.toPath()); ZipInputStream zin = new ZipInputStream(is)) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                Path target = root.resolve(entry.getName()).normalize();
                if (!target.startsWith(root))
                    throw new IOException("Zip entry outside the target directory: " + entry.getName());
                if (entry.isDirectory())
                    Files.createDirectories(target);
                else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
