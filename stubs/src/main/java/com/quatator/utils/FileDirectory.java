// Stand-in for the host platform's com.quatator.utils.FileDirectory: makes the folders a file is written to.
package com.quatator.utils;

import java.io.File;
import java.io.IOException;

public final class FileDirectory {

    private FileDirectory() {
    }

    /**
     * Makes the folders of the file's path.
     * @param file the file to be written
     * @param levels how many parent levels the file name has (1 = the file's own folder)
     */
    public static void buildDirectory(File file, int levels) throws IOException {
        File dir = file.getAbsoluteFile();
        for (int i = 0; i < levels; i++) {
            dir = dir.getParentFile();
        }
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create folder " + dir);
        }
    }
}
