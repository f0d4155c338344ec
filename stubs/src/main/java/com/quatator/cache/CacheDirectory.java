// Stand-in for the host platform's com.quatator.cache.CacheDirectory: a folder for temporary files.
package com.quatator.cache;

import java.io.File;
import java.io.FileFilter;

/**
 * A folder for temporary files, created when missing.
 */
public class CacheDirectory {

    private final File directory;

    public CacheDirectory(File directory) {
        this.directory = directory;
        directory.mkdirs();
    }

    public File getDirectory() {
        return directory;
    }

    /** Deletes the files of the folder that the filter accepts. */
    public void clear(FileFilter filter) {
        File[] files = directory.listFiles(filter);
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
