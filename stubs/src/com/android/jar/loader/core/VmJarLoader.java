// Stand-in for the outside jar-loader library: loads an engine jar with a URLClassLoader.
package com.android.jar.loader.core;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.zip.ZipFile;

public class VmJarLoader {
    private static volatile ClassLoader loaded;

    public static ClassLoader loadJar(String jarPath, String dexDir, String libDir,
                                      ClassLoader parent, boolean optimizeDex, boolean loadNativeLibs) {
        if (jarPath == null) return null;
        File jar = new File(jarPath);
        if (!jar.isFile() || !jar.canRead()) return null;
        try (ZipFile zip = new ZipFile(jar)) {
            zip.size();
        } catch (Throwable t) {
            return null;
        }
        try {
            ClassLoader cl = new URLClassLoader(new URL[] {jar.toURI().toURL()}, parent);
            loaded = cl;
            return cl;
        } catch (Throwable t) {
            return null;
        }
    }

    public static ClassLoader getLoaded() {
        return loaded;
    }
}
