/*
 * Subclasses name the store and its permission types; getRoot derives the folder from MA_HOME on
 * every call.
 */
package com.serotonin.m2m2.module;

import java.io.File;

import com.serotonin.m2m2.Common;

/**
 * A named folder for user files, under MA_HOME/filestore/STORE_NAME.
 */
abstract public class FileStoreDefinition extends ModuleElementDefinition {
    abstract public String getStoreName();

    abstract protected String getReadPermissionTypeName();

    abstract protected String getWritePermissionTypeName();

    public File getRoot() {
        File root = new File(new File(Common.MA_HOME, "filestore"), getStoreName());
        // Creates any missing folders, filestore included; its result is unchecked and root is
        // returned either way.
        root.mkdirs();
        return root;
    }
}
