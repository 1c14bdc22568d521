/*
 * Reads and writes int and String values in an allowlisted set of SharedPreferences files, routing
 * every call through getPreferences. getPreferences rejects empty or unlisted names, reuses a
 * cached instance per file name, and otherwise opens the file in private mode and caches it. When
 * it yields null, the put methods do nothing and the get methods return the caller's default.
 */
package com.quadatix.mirror.plugin.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.quadatix.mirror.plugin.AppGlobal2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SharedPreferences管理类
 */
public class SpManager {


    /**
     * Holds one SharedPreferences per allowed file name; getPreferences adds entries and nothing
     * removes them.
     */
    private static Map<String, SharedPreferences> spCache = new HashMap<>();
    /**
     * Allowlist checked by getPreferences; any other name, such as "settings", makes reads return
     * their default and writes do nothing.
     */
    private static final List<String> spFileNames = Arrays.asList(
            "vmUpdate",
            "platform"
    );

    /**
     * When true, getPreferences skips the cache lookup and reopens the file, but still stores the
     * new instance over the cached one.
     */
    public static boolean bypassCache = false;

    /**
     * 保存int值到SharedPreferences文件中.
     * 使用apply方式
     *
     * @see #putInt(Context, String, String, int, boolean)
     */
    public static void putInt(Context context, String spFileName, String key, int value) {
        // Delegates with useCommit false, so the write is queued through apply.
        putInt(context, spFileName, key, value, false);
    }

    /**
     * 保存int值到SharedPreferences文件.
     *
     * @param useCommit true 使用commit进行保存，否则使用apply.
     */
    public static void putInt(Context context, String spFileName, String key, int value, boolean useCommit) {
        SharedPreferences sp = getPreferences(context, spFileName);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit().putInt(key, value);
            // commit writes synchronously on the calling thread, and its success flag is discarded
            // here; apply returns at once and writes in the background.
            if (useCommit) {
                editor.commit();
            } else {
                editor.apply();
            }
        }
    }

    /**
     * 保存String值到SharedPreferences文件中.
     * 使用apply方式
     *
     * @see #putString(Context, String, String, String, boolean)
     */
    public static void putString(Context context, String spFileName, String key, String value) {
        putString(context, spFileName, key, value, false);
    }

    /**
     * 保存String值到SharedPreferences文件.
     *
     * @param useCommit true 使用commit进行保存，否则使用apply.
     */
    public static void putString(Context context, String spFileName, String key, String value, boolean useCommit) {
        SharedPreferences sp = getPreferences(context, spFileName);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit().putString(key, value);
            if (useCommit) {
                editor.commit();
            } else {
                editor.apply();
            }
        }
    }

    /**
     * 获取int value
     *
     * @param defValue 默认值
     */
    public static int getInt(Context context, String spFileName, String key, int defValue) {
        SharedPreferences sp = getPreferences(context, spFileName);
        if (sp != null) {
            return sp.getInt(key, defValue);
        } else {
            return defValue;
        }
    }

    /**
     * 获取String value
     *
     * @param defValue 默认值
     */
    public static String getString(Context context, String spFileName, String key, String defValue) {
        SharedPreferences sp = getPreferences(context, spFileName);
        if (sp != null) {
            return sp.getString(key, defValue);
        } else {
            return defValue;
        }
    }

    /**
     * 获取对应fileName的SharedPreferences对象
     */
    public static SharedPreferences getPreferences(Context context, String spFileName) {
        if (TextUtils.isEmpty(spFileName)) {
            Log.e("SpManager", "spFileName is null");
            return null;
        }

        // sp文件名单检测
        if (!spFileNames.contains(spFileName)) {
            Log.e("SpManager", "getSpObject invalid " + spFileName);
            return null;
        }

        // A null cached value falls through to reopening the file, just like a missing key.
        if (!bypassCache && spCache.containsKey(spFileName)) {
            SharedPreferences sharedPreferences = spCache.get(spFileName);
            if (sharedPreferences != null) {
                return sharedPreferences;
            }
        }

        // Uses the application context when one is available, otherwise the given context; with no
        // context at all, the global application from AppGlobal2 is tried.
        if (context != null) {
            context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        } else {
            context = AppGlobal2.getApplication();
        }

        // With no usable context no file can be opened, so callers fall back to their defaults or
        // skip the write.
        if (context == null) {
            return null;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(spFileName, Context.MODE_PRIVATE);
        spCache.put(spFileName, sharedPreferences);
        return sharedPreferences;
    }
}
