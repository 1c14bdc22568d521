// Stand-in for the outside utility library: writes a JSON object to a file.
package com.android.e;

import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class a_2 {
    public static void a(String path, JSONObject json, boolean append) {
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory()) parent.mkdirs();
            String text = json == null ? "null" : json.toString();
            try (OutputStream out = new FileOutputStream(file, append)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            Log.e("a_2", "write json to " + path + " failed", t);
        }
    }
}
