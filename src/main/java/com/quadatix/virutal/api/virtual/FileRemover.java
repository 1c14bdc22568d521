package com.quadatix.virutal.api.virtual;

import java.io.File;

public class FileRemover {

    /**
     * Deletes a file or a whole folder. True when nothing is left at that path.
     */
    public static boolean remove(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                remove(child);
            }
        }
        return file.delete() || !file.exists();
    }
}
