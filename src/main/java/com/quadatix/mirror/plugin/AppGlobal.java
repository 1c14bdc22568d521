/*
 * Declares a set of preference key names and static native entry points for reading and writing
 * values by preferences-file name and key, for launch, version and per-uid flag queries, and for
 * UI-variant checks. The key fields start as empty strings, and the static block calls initParams
 * once when the class initializes. Every method here is a JNI declaration, so Java callers only
 * see these signatures.
 */
package com.quadatix.mirror.plugin;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class AppGlobal {

    private static final String TAG = "AppGlobal";

    public static native Application getApplication();

    //application的初始化
    protected static native void initialize(Application application);

    private static native void initParams();

    private static final int TAG_MA_JIA_BAO_TYPE = 0;

    protected static String KEY_APP_LAUNCH_TIMES_I = "";
    protected static String KEY_APP_FIRST_LAUNCH_TIME = "";
    protected static String KEY_APP_FIRST_VERSION_CODE_I = "";
    protected static String KEY_APP_HAS_LAUNCH_B = "";
    protected static String KEY_IS_NEW_USER_B = "";

    //bi需要上传的数据存储在本地的key
    protected static String KEY_BI_INFO = "";
    protected static String KEY_REPORT_ACTIVE_TIME_L = "";

    protected static String WX_LOGIN_SUCCESS_BOOLEAN = "";

    protected static String COM_TENCENT_MM = "";

    protected static String KEY_HAS_FAKE_DEVICE_INFO = "";
    protected static String KEY_HAS_FAKE_ANDROID_ID = "";

    //虚拟的配置数据
    protected static String SP_VM_FLAG_CONFIG = "";
    protected static String KEY_VM_FLAG_UPDATE = "";
    //用于判断是否cap删除64位so的文件的key
    protected static String KEY_VM_CAP_FLAG_CAP_REMOVE_64BIT_B = "";
    protected static String SP_APP_INFO = "";

    static {
        // Static initializers run in textual order, so this block runs after the empty-string
        // field initializers above. If initParams stores values in those fields, moving this block
        // above their declarations would let the initializers run afterwards and overwrite those
        // values.
        initParams();
    }

    /**
     * Each accessor below takes the preferences-file name first and the key second. The getters
     * also take a default value of the same type as their result, and sharedPreferences returns
     * the SharedPreferences object for a given file name.
     */
    protected static native void remove(String spName, String key);


    protected static native boolean getBoolean(String spName, String key, boolean defaultvalue);

    protected static native void setBoolean(String spName, String key, boolean value);

    protected static native int getInt(String spName, String key, int defaultvalue);

    protected static native void setInt(String spName, String key, int value);

    protected static native long getLong(String spName, String key, long defaultvalue);

    protected static native void setLong(String spName, String key, long value);

    protected static native String getString(String spName, String key, String defaultvalue);

    protected static native void setString(String spName, String key, String value);

    //标记app启动次数和首次启动
    protected static native void setHasLaunched();

    protected static native boolean isFirstLaunch();

    //返回首次进行启动的时间
    protected static native long getFirstLaunchTime();

    protected static native boolean isNewUser();

    private static native boolean isPastMidnight(long targetTime);

    protected static native int getCurrentApkVersion();

    //获取当前版本名称
    protected static native String getCurrentApkVersionName();

    //apk第一次被安装时候的版本
    protected static native int getFirstApkVersion();

    /**
     * These fake-identifier setters and queries take an int uid instead of a file name and key.
     */
    protected static native void setFakeAndoridId(int uid, boolean fake);

    //是否生成的是假的androidid
    protected static native boolean hasFakeAndroidId(int uid);

    protected static native void setFakeDeviceInfo(int uid, boolean fake);

    //是否生成的假的设备信息
    protected static native boolean hasFakeDeviceInfo(int uid);

    public static native boolean supportVmPreInit();

    protected static native boolean isMainUI();

    protected static native String getAppSandBoxAndFlagsInfo(Context context, String packageName, int forceOverMode);

    protected static native boolean is16UI();

    protected static native boolean is17UI();

    protected static native boolean is18UI();

    protected static native boolean is20UI();

    protected static native boolean is22UI();

    protected static native boolean is25UI();

    protected static native boolean is31UI();

    protected static native boolean is32UI();

    protected static native SharedPreferences sharedPreferences(String spName);
}
