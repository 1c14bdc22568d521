package com.quadatix.mirror.plugin.report;

import android.util.Log;

import com.quadatix.virutal.api.virtual.FileRemover;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    private static final String TAG = "FileUtil";

    public static boolean deleteFile(File file) {
        return file != null && file.delete();
    }

    /**
     * Deletes a file or folder with all it holds.
     */
    public static boolean forceDelete(File file) {
        return FileRemover.remove(file);
    }

    /**
     * Copies one file to another path, making its folder. True when the copy is complete.
     */
    public static boolean copyFile(String from, String to) {
        File source = new File(from);
        if (!source.isFile()) {
            return false;
        }
        File target = new File(to);
        check(target);
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "copyFile: " + e);
            target.delete();
            return false;
        }
    }

    public static void copy(String from, String to) {
        Log.d(TAG, "copy: " + from + " -> " + to + " = " + copyFile(from, to));
    }

    /**
     * Makes sure the folder that is to hold the file exists.
     */
    public static void check(File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }
}
