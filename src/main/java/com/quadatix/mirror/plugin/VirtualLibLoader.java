/*
 * Keeps the engine jar in platformcache under the app's data directory and loads it through
 * VmJarLoader. The live jar comes from one of two places: a copy bundled in assets or a copy
 * downloaded from the server. Three version numbers decide which one wins: the bundled (apk) one,
 * the one in use, and the one downloaded. loadVm updates the jar under a file lock in the main or
 * :lbcore process, then loads it. pullUpdateInfo reports to the server in the background, stores
 * the returned config and downloads a newer jar when one is offered. checkAndHandleVmUpdate later
 * uses that config on the UI side to show a notice or restart the app. Static flags
 * (processChecking, netCallBack, needDownloadNewJar, rightClicked, downloading) link the two
 * flows, and a main-looper handler polls them.
 */
package com.quadatix.mirror.plugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import c10.xamerifeerf.std.moc.x560f85.x0.R;

import com.android.download.FileDownloader;
import com.android.crypto.codec.CryptoUtil;
import com.android.jar.loader.core.VmJarLoader;
import com.google.gson.Gson;
import com.quadatix.mirror.plugin.apkinfo.ApkInfoUser;
import com.quadatix.mirror.plugin.bean.VmConfigBean;
import com.quadatix.mirror.plugin.common.AsyncExecutor;
import com.quadatix.mirror.plugin.common.CipherUtil;
import com.quadatix.mirror.plugin.common.CommonData;
import com.quadatix.mirror.plugin.common.Logger;
import com.quadatix.mirror.plugin.net.UrlUtil;
import com.quadatix.mirror.plugin.dialog.NoticeDialogUtil;
import com.quadatix.mirror.plugin.prefs.SpManager;
import com.quadatix.mirror.plugin.report.FileUtil;
import com.quadatix.mirror.plugin.report.Md5Util;
import com.quadatix.mirror.plugin.wra.PMC;
import com.quadatix.virutal.api.virtual.FileRemover;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualLibLoader {

    private static final String TAG = "VirtualLibLoader";
    /**
     * The same name is used for the live jar in platformcache, the asset path sdk/<jarName>, the
     * downloaded copy, and the vmJarName field sent to the server.
     */
    public static String jarName = "dualaidVM.jar";
    public static String cacheDirName = "platformcache";
    /**
     * A relative path; file paths built from it are joined to the app's dataDir.
     */
    public static String downloadDir = cacheDirName + File.separator + "download" + File.separator + "vm";

    /**
     * Holds the absolute path of the jar last handed to VmJarLoader by loadVm.
     */
    private static String currentVmPath = "";
    /**
     * rightClicked is set when the user accepts the update dialog, so a later successful download
     * restarts the app instead of loading in place. needDownloadNewJar is recomputed on each pull
     * and makes the version checks accept the downloaded jar whatever its version.
     */
    private static boolean rightClicked = false, needDownloadNewJar = false;
    /**
     * Together with lastPullTime, this drops a non-forced pull that repeats the same app list
     * within 5 seconds.
     */
    private static String lastAppListStr;
    /**
     * The single callback waiting for a forced check to finish. The handler, or loadVmNow, fires
     * it once and then clears it.
     */
    private static VmCallback netCallBack = null;
    /**
     * The parsed server response, cached in memory; getVmConfigBean refills it from the
     * "server_config_vm_ver" preference when it is empty.
     */
    private static VmConfigBean vmConfigBean = null;
    private static VirtualLibLoader instance;
    private Application application;

    /**
     * Runs on the main looper, so callbacks fired from handleMessage run on the UI thread,
     * whatever thread set them.
     */
    private static final Handler msgHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Polls processChecking every 300 ms. Once the check is over, it cancels the
                // timeout and fires the waiting callback exactly once.
                case MSG_CHECK_DATA_READY: {
                    removeMessages(MSG_CHECK_DATA_READY);
                    Logger.log(TAG, "handleMessage: processChecking = " + processChecking + ", " + netCallBack);
                    if (processChecking) {
                        sendEmptyMessageDelayed(MSG_CHECK_DATA_READY, 300);
                    } else {
                        removeMessages(MSG_CHECK_VM_LOAD_FINISH_OUTTIME);
                        if (netCallBack != null) {
                            netCallBack.onComplete();
                            netCallBack = null;
                        }
                    }
                    break;
                }
                // The 8-second timeout from setNetCallBack. It stops polling and asks
                // loadVmInSerial to load the engine at once, if the forced check is still marked
                // as running.
                case MSG_CHECK_VM_LOAD_FINISH_OUTTIME: {
                    Log.d(TAG, "handleMessage: MSG_CHECK_VM_LOAD_FINISH_OUTTIME processChecking = " + processChecking + ", " + netCallBack);
                    removeMessages(MSG_CHECK_VM_LOAD_FINISH_OUTTIME);
                    removeMessages(MSG_CHECK_DATA_READY);
                    loadVmInSerial(true, AppGlobal2.getApplication());
                    break;
                }
            }

        }
    };

    /**
     * Replaces any earlier waiting callback and restarts both timers. Example: a check that ends
     * at 2.6 s after this call is seen by the poll at 2.8 s (polls at 1.0, 1.3, ... 2.8 s), well
     * before the 8 s timeout.
     */
    public static void setNetCallBack(VmCallback callBack) {
        netCallBack = callBack;
        Log.d(TAG, "setsNetCallBack: " + callBack);
        msgHandler.removeMessages(MSG_CHECK_DATA_READY);
        msgHandler.removeMessages(MSG_CHECK_VM_LOAD_FINISH_OUTTIME);
        msgHandler.sendEmptyMessageDelayed(MSG_CHECK_DATA_READY, 1000);
        msgHandler.sendEmptyMessageDelayed(MSG_CHECK_VM_LOAD_FINISH_OUTTIME, 8_000);
    }

    private static final int MSG_CHECK_DATA_READY = 1000;
    private static final int MSG_CHECK_VM_LOAD_FINISH_OUTTIME = 1001;

    /**
     * Starts at 0, so the first non-forced pull is never caught by the 5-second repeat check.
     */
    private static long lastPullTime = 0L;

    // 检测流程是否在进行
    public static boolean processChecking = false;
    // 是否正在下载
    private static boolean downloading = false;
    // vuid是否已经安装了自动安装的包
    public static Map<Integer, Boolean> uidInstallAutoMap = new HashMap<>();

    /**
     * Only reachable through getInstance; it opens the preference files before any load can read
     * platformPrefs.
     */
    private VirtualLibLoader(Application application) {
        this.application = application;
        initPrefs(application);
    }

    /**
     * Whichever Application is passed on the first call is kept; later arguments are ignored.
     */
    public static VirtualLibLoader getInstance(Application application) {
        if (instance == null) {
            synchronized (VirtualLibLoader.class) {
                if (instance == null) {
                    instance = new VirtualLibLoader(application);
                }
            }
        }
        return instance;
    }

    /**
     * platformPrefs supplies the older "version" value that performVmJarOperations falls back to.
     */
    private SharedPreferences platformPrefs, vmUpdatePrefs;

    public boolean loadVm(Context context) {
        return loadVm(context, false);
    }
    /**
     * Only the main process (named after the package) and the :lbcore process may replace the jar;
     * other processes just load whatever jar is already there. Returns true only when VmJarLoader
     * hands back a class loader. isForce makes performVmJarOperations drop a jar that is not newer
     * than the bundled one.
     */
    public boolean loadVm(Context context, boolean isForce) {
        String processName = PluginProcess.getProcessName();
        Log.d(TAG, "loadVM: start = " + processName + ", " + isForce);
        // Creates the platformcache directory so the lock file and the jar copy have a parent
        // directory.
        String cacheDir = context.getApplicationInfo().dataDir + File.separator+cacheDirName;
        File vmPath = new File(cacheDir);
        if (!vmPath.exists()) {
            vmPath.mkdirs();
        }
        File vmFile = new File(cacheDir + File.separator + jarName);
        if (processName != null && (TextUtils.equals(context.getPackageName(), processName) || processName.endsWith(":lbcore"))) {
            loadVmJar(context, vmFile, isForce);
        }
        // Loading is attempted even when loadVmJar gave up on the lock, as long as some jar file
        // exists.
        if (vmFile.exists()) {
            String vmDir = vmFile.getParent();
            // The lib directory sits beside the jar and is made ahead of time because its path is
            // passed to the loader.
            String vmLib = vmDir + "/lib";
            File libDir = new File(vmLib);
            if (!libDir.exists() || !libDir.isDirectory()) {
                libDir.mkdirs();
            }
            Log.d(TAG, "loadVM: " + PluginProcess.getProcessName() + ", " + vmFile.getAbsolutePath() + ", " + vmDir + ", " + vmLib);
            ClassLoader parent = getClass().getClassLoader();
            // This class's own loader is the parent, so classes in the jar can resolve plugin
            // classes through it.
            ClassLoader classloader = VmJarLoader.loadJar(vmFile.getAbsolutePath(), vmDir, vmLib, parent, false, true);
            Log.d(TAG, "loadVM: end = " + PluginProcess.getProcessName());
            currentVmPath = vmFile.getAbsolutePath();
            return classloader != null;
        } else {
            Log.e(TAG, "loadVM: vmFile not exists");
        }
        return false;
    }

    /**
     * Serialises jar replacement between the main and :lbcore processes through
     * extracting.jar.lock. tryLock does not block: it returns null while another process holds the
     * lock. In that case, and after any exception, the thread sleeps 1 s and tries again. After 5
     * attempts (about 5 s) it logs and returns, leaving the jar as it is.
     */
    private void loadVmJar(Context context, File vmFile, boolean isForce) {
        String processName = PluginProcess.getProcessName();
        Log.d(TAG, "loadVmJar: " + processName + ", isForce = " + isForce);
        // 锁文件路径
        File lockFile = new File(vmFile.getParentFile(), "extracting.jar.lock");
        int maxRetry = 5; // 最大重试次数
        int retryDelay = 1000; // 每次重试的间隔时间（毫秒）
        for (int retryCount = 0; retryCount < maxRetry; retryCount++) {
            Log.d(TAG, "loadVmJar: retryCount = " + retryCount + ", " + processName);
            try {
                // 如果锁文件不存在，尝试创建锁文件
                if (!lockFile.exists() && !lockFile.createNewFile()) {
                    Log.e(TAG, "loadVmJar: Failed to create lock file");
                    return; // 无法创建锁文件，直接退出
                }
                // 获取文件锁
                try (RandomAccessFile lockAccess = new RandomAccessFile(lockFile, "rw")) {
                    // OverlappingFileLockException, caught below, comes from a lock already held
                    // inside this same process rather than by another one.
                    FileLock fileLock = lockAccess.getChannel().tryLock();
                    if (fileLock != null) {
                        try {
                            // If this throws (for example, from parseInt on a bad stored version),
                            // the finally still releases the lock, and the catch blocks below lead
                            // to a retry of the whole check.
                            performVmJarOperations(context, vmFile, isForce, processName);
                        } finally {
                            // 确保释放锁
                            fileLock.release();
                        }
                        return; // 操作成功，退出方法
                    }
                }
            } catch (OverlappingFileLockException e) {
                Log.w(TAG, "loadVmJar: File is locked by another process, retrying... (Attempt " + (retryCount + 1) + ") => " + e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                Log.e(TAG, "loadVmJar: Error while locking or operating on file => " + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Log.e(TAG, "loadVmJar: Error => " + e.getMessage());
                e.printStackTrace();
            }
            // 等待一段时间后重试
            try {
                Thread.sleep(retryDelay);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers higher up can still see it, then gives up
                // without loading a new jar.
                Thread.currentThread().interrupt(); // 恢复中断状态
                Log.e(TAG, "loadVmJar: Interrupted while waiting to retry", e);
                return; // 中断时直接退出
            }
        }
        Log.e(TAG, "loadVmJar: Failed to acquire lock after " + maxRetry + " attempts");
    }

    /**
     * Compares three versions: apk (bundled), current (in use) and server (downloaded to the
     * download directory). It repairs the current version first, then picks one of three outcomes:
     * copy from the download, copy from assets, or leave the jar alone.
     */
    private void performVmJarOperations(Context context, File vmFile, boolean isForce, String processName) {
        int apkCompVersion = ApkInfoUser.getApkCompVersion();
        int currentCompVersion = ApkInfoUser.getCurrentUseCompVersion(context);
        int serverCompVersion = ApkInfoUser.getServerCompVersion(context);

        // When nothing is recorded, it falls back to the older "version" string; a non-numeric
        // value throws and leads loadVmJar to retry.
        if (currentCompVersion == 0) {
            int oldVersion = Integer.parseInt(platformPrefs.getString("version", "-1"));
            if (oldVersion > 0) {
                currentCompVersion = oldVersion;
            }
        }
        Log.d(TAG, "performVmJarOperations: currentCompVersion = " + currentCompVersion + ", apkCompVersion = " + apkCompVersion + ", serverCompVersion = " + serverCompVersion);

        // A missing or unreadable jar counts as version 0, so the asset branch below restores it.
        if (!vmFile.exists()) {
            Log.e(TAG, "performVmJarOperations: vmFile not exists");
            currentCompVersion = 0;
        } else {
            boolean vmJarHasOk = true;
            try {
                // Opening the file as a zip is the integrity check: a truncated or corrupt jar
                // throws here and is deleted.
                new ZipFile(vmFile.getAbsolutePath()).close();
            } catch (IOException e) {
                e.printStackTrace();
                vmJarHasOk = false;
            } catch (Exception e) {
                e.printStackTrace();
                vmJarHasOk = false;
            }
            if (!vmJarHasOk) {
                Log.e(TAG, "performVmJarOperations: vmJar has bad, delete it");
                vmFile.delete();
                currentCompVersion = 0;
            }
        }

        boolean apkHadModify = ApkInfoUser.checkApkHadModified(context);
        Log.d(TAG, "performVmJarOperations: apkHasModify = " + apkHadModify + ", isForce = " + isForce + ", currentCompVersion = " + currentCompVersion + ", apkCompVersion = " + apkCompVersion + ", serverCompVersion = " + serverCompVersion);
        // After the apk has changed, or on a forced load, a jar that is not newer than the bundled
        // one is thrown away. Example: current 5, apk 6 after an update deletes the jar and takes
        // the asset branch. With current 7 from the server and apk 6, the jar is kept.
        if ((apkHadModify || isForce) && currentCompVersion <= apkCompVersion) {
            if (vmFile.exists()) {
                Log.d(TAG, "performVmJarOperations: delete file " + vmFile.getAbsolutePath());
                vmFile.delete();
            }
            currentCompVersion = 0;
        }

        Log.d(TAG, "performVmJarOperations: currentCompVersion = " + currentCompVersion + ", apkCompVersion = " + apkCompVersion + ", serverCompVersion = " + serverCompVersion + ", vm jar exists = " + vmFile.exists());

        boolean vmJarUpdated = false;
        // Uses the download only when the server version beats both the current and the bundled
        // ones. Example: current 6, apk 6, server 7 copies from the download. When this branch is
        // chosen, the asset branch is not tried in the same call.
        if ((currentCompVersion < serverCompVersion) && apkCompVersion < serverCompVersion) {
            boolean loadFromServer = loadVmFromServer(context, vmFile.getAbsolutePath());
            if (loadFromServer) {
                ApkInfoUser.setCurrentUseCompVersion(context, serverCompVersion);
            }
            vmJarUpdated = loadFromServer;
        } else if ((currentCompVersion < apkCompVersion && serverCompVersion <= apkCompVersion) || !vmFile.exists()) {
            boolean loadFromAssets = loadVmFromAssets(context, vmFile.getAbsolutePath());
            if (loadFromAssets) {
                ApkInfoUser.setCurrentUseCompVersion(context, apkCompVersion);
            }
            vmJarUpdated = loadFromAssets;
        }

        Log.d(TAG, "performVmJarOperations: vmJarUpdate = " + vmJarUpdated + ", process = " + PluginProcess.getProcessName());
        // After a new jar, the main process kills the engine processes so they start on it. The
        // engine process instead deletes the extracted lib_ and oat directories, so they are not
        // reused with the new jar.
        if (vmJarUpdated) {
            boolean isMainProcess = TextUtils.equals(processName, context.getPackageName());
            if (isMainProcess) {
                killVMProcess(context);
            } else {
                String vmDir = context.getApplicationInfo().dataDir + File.separator + cacheDirName;
                File lbCoreDir = new File(vmDir);
                deleteVmSoAndAot(lbCoreDir);
            }
        }
    }

    /**
     * Moves the downloaded jar into the live path, deleting the old live jar first. Returns false
     * without touching the live jar when no download exists. Otherwise it returns true only if the
     * copy exists and the chmod command could be started; exec does not wait for chmod to finish.
     */
    private boolean loadVmFromServer(Context context, String vmFilePath) {
        boolean hasVmJar = false;
        File downloadFile = new File(downloadDir);
        if (!downloadFile.exists()) {
            downloadFile.mkdirs();
        }
        String dataDir = context.getApplicationInfo().dataDir;
        // The download location is resolved under dataDir, the same path that downloadNewVmJar
        // writes to.
        File downloadVmFile = new File(dataDir + File.separator + downloadDir + File.separator + jarName);
        boolean downloadFileExists = downloadVmFile.exists();
        Log.d(TAG, "loadVmFromServer: exists = " + downloadFileExists + ", " + downloadVmFile.getAbsolutePath());
        if (!downloadFileExists) {
            Log.e(TAG, "loadVmFromServer: download vm file not exists");
            return false;
        }
        File vmFile = new File(vmFilePath);
        boolean vmFileExists = vmFile.exists();
        if (vmFileExists) {
            Log.d(TAG, "loadVmFromServer: currentUseVmFile md5 = " + getFileMd5String(vmFile));
            boolean deleteResult = deleteQuietly(vmFile);
            Log.d(TAG, "loadVmFromServer: deleteQuietly = " + deleteResult + ", " + vmFile.getAbsolutePath() + ", " + vmFile.exists());
        }
        try {
            // A failed copy is only logged; the existence check that follows decides the result.
            copyFile(downloadVmFile, vmFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        vmFileExists = vmFile.exists();
        Log.d(TAG, "loadVmFromServer: vmFileExists = " + vmFileExists + ", " + getFileMd5String(vmFile));
        if (vmFileExists) {
            String chmod = "chmod 755 " + vmFilePath;
            Runtime runtime = Runtime.getRuntime();
            try {
                runtime.exec(chmod);
                hasVmJar = true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "loadVmFromServer: hasVmJar = " + hasVmJar);
        return hasVmJar;
    }

    /**
     * Refuses to overwrite: it returns false when the target already exists, so callers delete
     * stale jars first. It copies the asset sdk/<jarName> in 1 KB chunks and then runs chmod 755
     * on the result.
     */
    private static boolean loadVmFromAssets(Context context, String vmFilePath) {
        boolean hasVmJar = false;
        if (TextUtils.isEmpty(vmFilePath)) {
            Log.e(TAG, "loadVmFromAssets: vmFilePath is empty");
            return false;
        }
        File vmFile = new File(vmFilePath);
        Log.d(TAG, "loadVmFromAssets: " + vmFilePath + ", exists = " + vmFile.exists());
        if (vmFile.exists()) {
            Log.d(TAG, "loadVmFromAssets: jar has exists");
            return false;
        }
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            String filePath = "sdk" + File.separator + jarName;
            Logger.log(TAG, "loadVmFromAssets: filePath = " + filePath);
            inputStream = context.getAssets().open(filePath);
            fileOutputStream = new FileOutputStream(vmFilePath);
            byte[] buffer = new byte[1024];
            int byteCount = inputStream.read(buffer);
            // read returns -1 at the end of the stream. Example: a 2500-byte asset is written as
            // 1024, 1024 and 452 bytes, then the loop stops.
            while (byteCount > 0) {
                fileOutputStream.write(buffer, 0, byteCount);
                byteCount = inputStream.read(buffer);
            }
            fileOutputStream.flush();
            String chmod = "chmod 755 " + vmFilePath;
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(chmod);
            hasVmJar = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d(TAG, "loadVmFromAssets: hasVmJar = " + hasVmJar);
        return hasVmJar;
    }

    private void initPrefs(Context context) {
        // MODE_MULTI_PROCESS, so the main and :lbcore processes reread values each one may have
        // written.
        platformPrefs = context.getSharedPreferences("platform", Context.MODE_MULTI_PROCESS);
        vmUpdatePrefs = context.getSharedPreferences("vmUpdate", Context.MODE_MULTI_PROCESS);
    }

    /**
     * Deletes only direct subdirectories named lib_* or oat. Files, including the jar, and the
     * plain lib directory are kept.
     */
    private void deleteVmSoAndAot(File lbCoreDir) {
        Log.d(TAG, "deleteVmSoAndAot: " + (lbCoreDir != null ? lbCoreDir.getAbsolutePath() : null));
        if ((lbCoreDir == null) || (!lbCoreDir.exists()) || (lbCoreDir.isFile())) {
            return;
        }
        File[] lbCoreDirFiles = lbCoreDir.listFiles();
        if (lbCoreDirFiles == null || lbCoreDirFiles.length <= 0) {
            return;
        }
        for (File lbFile : lbCoreDirFiles) {
            if (lbFile == null || !lbFile.exists()) {
                continue;
            }
            if (lbFile.isDirectory()) {
                if ((lbFile.getName().startsWith("lib_")) || (TextUtils.equals(lbFile.getName(), "oat"))) {
                    deleteDir(lbFile);
                }
            }
        }
    }

    /**
     * Tries FileRemover first and falls back to FileUtil.forceDelete only if that throws. A false
     * result is just logged.
     */
    public static void deleteDir(File fileOrDir) {
        Log.d(TAG, "deleteDir: " + (fileOrDir != null ? fileOrDir.getAbsolutePath() : null));
        try {
            boolean ret = deleteQuietly(fileOrDir);
            Log.d(TAG, "deleteDir: deleteQuietly = " + ret + ", " + (fileOrDir != null ? fileOrDir.getAbsolutePath() : null));
        } catch (Throwable e) {
            e.printStackTrace();
            FileUtil.forceDelete(fileOrDir);
        }
    }

    private static void copyFile(File fromFile, File toFile) {
        FileUtil.copyFile(fromFile.getAbsolutePath(), toFile.getAbsolutePath());
    }

    // 获取md5
    private static String getFileMd5String(File md5File) {
        String md5str = null;
        if (md5File != null && md5File.exists()) {
            try {
                md5str = Md5Util.getMd5(md5File);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.log(TAG, "getFileMD5String: " + md5str + ", \t" + md5File.exists() + ", \t" + md5File.getAbsolutePath());
        }
        return md5str;
    }

    public static void pullUpdateInfo(Context context) {
        pullUpdateInfo(context, false, null);
    }

    /**
     * A forced call marks the check as running and skips the repeat filter. A non-forced call is
     * dropped while a check is running. The request body is built here; the network work happens
     * later on AsyncExecutor.
     */
    public static void pullUpdateInfo(Context context, boolean force, VmCallback callback) {
        if (force) {
            processChecking = true;
        } else {
            if (processChecking) {
                Log.e(TAG, "pullUpdataInfoFromServer: processChecking...");
                return;
            }
        }
        long curTime = System.currentTimeMillis();
        String allMultiAppListStr = null;
        try {
            JSONArray allAppListArray = new JSONArray();
            JSONObject itemJson = new JSONObject();
            // The list holds a single entry: the mirror package and its versionCode. If that
            // package is not installed, getPackageInfo throws, the string stays null and
            // multiPkgList is left out of the request.
            itemJson.put("pkg", VirtualOperatorNative.INSTANCE.getConfig().mirrorPackageName);
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(VirtualOperatorNative.INSTANCE.getConfig().mirrorPackageName, 0);
            if (packageInfo != null) {
                itemJson.put("ver", packageInfo.versionCode);
            }
            allAppListArray.put(itemJson);
            allMultiAppListStr = allAppListArray.toString();
            logMessage("pullUpdataInfoFromServer: allMultiAppListStr = " + allMultiAppListStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 5s内只提交一次相同信息
        if (!force) {
            long diffTime = Math.abs(curTime - lastPullTime);
            if (diffTime < 5_000) {
                logMessage("pullUpdataInfoFromServer: in 5s , current = " + allMultiAppListStr + ", last = " + lastAppListStr);
                if (TextUtils.equals(allMultiAppListStr, lastAppListStr)) {
                    Log.e(TAG, "pullUpdataInfoFromServer: appList same");
                    return;
                }
            }
        }
        lastAppListStr = allMultiAppListStr;
        lastPullTime = System.currentTimeMillis();
        String url = UrlUtil.buildUrl(CommonData.busChkSdkUpUrl);
        Map<String, Object> reportInfo = ApkInfoUser.collectReportInfo(context);
        // When the version in use is above the bundled one but the live jar is gone, it reports
        // the bundled version as compver and forces a download.
        needDownloadNewJar = false;
        int apkCompVer = ApkInfoUser.getApkCompVersion();
        int curUseCompVer = ApkInfoUser.getCurrentUseCompVersion(context);
        int serUseCompVer = ApkInfoUser.getServerCompVersion(context);
        Log.d(TAG, "pullUpdataInfoFromServer: apkCompVersion = " + apkCompVer + ", currentCompVersion = " + curUseCompVer + ", serverCompVersion = " + serUseCompVer);
        if (curUseCompVer > apkCompVer) {
            String vmDir = context.getApplicationInfo().dataDir + File.separator + cacheDirName;
            File vmFile = new File(vmDir + File.separator + jarName);
            boolean vmFileExists = vmFile.exists();
            Log.d(TAG, "pullUpdataInfoFromServer: vmFile = " + vmFile.getAbsolutePath() + ", exists = " + vmFileExists);
            if (!vmFileExists) {
                reportInfo.put("compver", String.valueOf(apkCompVer));
                needDownloadNewJar = true;
            }
        }
        reportInfo.put("vmJarName", jarName);
        JSONObject infoJson = ApkInfoUser.toJson(reportInfo);
        try {
            if (!TextUtils.isEmpty(allMultiAppListStr)) {
                infoJson.put("multiPkgList", new JSONArray(allMultiAppListStr));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        logInfo(TAG, "pullUpdataInfoFromServer: url = " + url + ", needDownloadNewJar = " + needDownloadNewJar + ", " + infoJson);
        String jsonStr = infoJson.toString();
        // The JSON is encrypted to Base64, and line breaks are stripped so the body is one line.
        String encryptedInfo = CryptoUtil.encryptToBase64(jsonStr).replaceAll("\r|\n", "");
        logInfo(TAG, "pullUpdataInfoFromServer: encryptToBase64 = " + encryptedInfo);
        AsyncExecutor.execute(() -> requestAndParseVmConfig(url, encryptedInfo, context, callback, force));

    }

    /**
     * Posts with 10 s connect and read timeouts. Only a response with status 1 and a non-empty jar
     * url is used: it is saved to preferences and the callback runs at once, before any download.
     * Every other outcome, including exceptions, ends in cancelMst.
     */
    private static void requestAndParseVmConfig(String url, String body, Context context, VmCallback callback, boolean force) {
        try {
            String result = CipherUtil.postRequest(url, body, 10_000, 10_000);
            logInfo(TAG, "result = " + result);
            if (!TextUtils.isEmpty(result)) {
                Gson gson = new Gson();
                vmConfigBean = gson.fromJson(result, VmConfigBean.class);
                logMessage("pullUpdataInfoFromServer: vmConfigBean = " + vmConfigBean);
                if (vmConfigBean.getStatus() == 1 && vmConfigBean.getConfig() != null && !TextUtils.isEmpty(vmConfigBean.getConfig().getUrl())) {
                    if (needDownloadNewJar) {
                        // This changes only the in-memory bean, which getVmConfigBean returns
                        // first. The raw response saved below keeps the server's version.
                        vmConfigBean.getConfig().setVersion(1);
                    }
                    SpManager.putString(context, "platform", "server_config_vm_ver", result);
                    if (callback != null) {
                        callback.onComplete();
                    }
                    int serV = vmConfigBean.getConfig().getVersion();
                    int locV = ApkInfoUser.getServerCompVersion(context);
                    logMessage("pullUpdataInfoFromServer: serV = " + serV + ", locV = " + locV);
                    // 有下发素材版本
                    boolean jarHasExists = false;
                    // A recorded downloaded version whose jar is missing or unusable is reset to
                    // 0, so any positive server version qualifies for a new download.
                    if (locV > 0) {
                        jarHasExists = checkNewVersionVmJarHasExists(context);
                        logMessage("pullUpdataInfoFromServer: jarHasExists = " + jarHasExists);
                        if (!jarHasExists) {
                            locV = 0;
                            ApkInfoUser.setServerCompVersion(context, locV);
                        }
                    }
                    int apkV = ApkInfoUser.getApkCompVersion();
                    logMessage("pullUpdataInfoFromServer: serV = " + serV + ", locV = " + locV + ", apkV = " + apkV + ", curV = " + ApkInfoUser.getCurrentUseCompVersion(context) + ", needDownloadNewJar = " + needDownloadNewJar);
                    // 有版本更新
                    if (needDownloadNewJar || (serV > locV && serV > apkV)) {
                        downloadNewVmJar(context, vmConfigBean, force);
                        // Returning here skips cancelMst; the download listener later calls
                        // loadVmInSerial or restarts the app.
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cancelMst(force);
    }

    /**
     * Acts only for forced checks. If a caller is waiting, the engine is loaded now. Otherwise the
     * flag and both timers are simply cleared.
     */
    private static void cancelMst(boolean isForce) {
        Log.d(TAG, "cancelMst: " + isForce + ", " + netCallBack);
        if (isForce) {
            if (netCallBack != null) {
                loadVmInSerial(true, AppGlobal2.getApplication());
            } else {
                processChecking = false;
                msgHandler.removeMessages(MSG_CHECK_DATA_READY);
                msgHandler.removeMessages(MSG_CHECK_VM_LOAD_FINISH_OUTTIME);
            }
        }
    }

    /**
     * 检测vm jar是否有更新
     */
    public static boolean checkHasNewVmVersionInServer(Context context) {
        VmConfigBean bean = getVmConfigBean(context);
        Log.d(TAG, "checkHasNewVmVersionInServer: " + bean);
        if (bean != null && bean.getConfig() != null) {
            // 获取服务端config里面version字段的值
            int serverVmVersion = bean.getConfig().getVersion();
            int localSeverCompVersion = ApkInfoUser.getServerCompVersion(context);
            int apkCompVersion = ApkInfoUser.getApkCompVersion();
            int currentUseCompVersion = ApkInfoUser.getCurrentUseCompVersion(context);
            Logger.log(TAG, "checkHasNewVmVersionInServer: serverVmVersion = " + serverVmVersion + ", localSeverCompVersion = " + localSeverCompVersion + ", apkCompVersion = " + apkCompVersion + ", currentUseCompVersion = " + currentUseCompVersion + ", needDownloadNewJar =" + needDownloadNewJar);
            return needDownloadNewJar
                    || (serverVmVersion == localSeverCompVersion && localSeverCompVersion > currentUseCompVersion)
                    || (serverVmVersion > localSeverCompVersion && serverVmVersion > apkCompVersion);
        }
        return false;
    }

    /**
     * Prefers the in-memory bean and falls back to the saved response; returns null when neither
     * exists.
     */
    public static VmConfigBean getVmConfigBean(Context context) {
        if (vmConfigBean != null && vmConfigBean.getConfig() != null) {
            return vmConfigBean;
        }
        String vmConfigStr = SpManager.getString(context, "platform", "server_config_vm_ver", "");
        if (!TextUtils.isEmpty(vmConfigStr)) {
            Gson gson = new Gson();
            vmConfigBean = gson.fromJson(vmConfigStr, VmConfigBean.class);
        }
        return vmConfigBean;
    }

    /**
     * 检测是否有vm更新，进行各种更新
     */
    public static void checkAndHandleVmUpdate(Activity activity, VmCallback callback) {
        Log.d(TAG, "checkAndHandleVmUpdate: ");
        if (activity == null) {
            Log.e(TAG, "checkAndHandleVmUpdate: activity is null");
            if (callback != null) {
                callback.onComplete();
            }
            return;
        }
        VmConfigBean vmConfigBean = getVmConfigBean(activity);
        if (vmConfigBean == null || vmConfigBean.getConfig() == null) {
            Log.e(TAG, "checkAndHandleVmUpdate: vmConfigBean is null");
            if (callback != null) {
                callback.onComplete();
            }
        } else {
            boolean newVmVersionInServer = checkHasNewVmVersionInServer(activity);
            if (newVmVersionInServer) {
                // While a forced check is still running, the callback is parked in netCallBack;
                // the handler fires it when the check ends or after the 8 s timeout.
                if (processChecking) {
                    Log.e(TAG, "checkAndHandleVmUpdate: processChecking...");
                    setNetCallBack(callback);
                } else {
                    parseConfigAndHandleVmConfig(activity, vmConfigBean, callback);
                }
            } else {
                if (callback != null) {
                    callback.onComplete();
                }
            }
        }
    }

    // 新版本的jar是否存在，存在返回true， 否则false
    private static boolean checkNewVersionVmJarHasExists(Context context) {
        boolean vmJarHasExists;
        VmConfigBean bean = getVmConfigBean(context);
        if (bean == null || bean.getConfig() == null) {
            Log.e(TAG, "checkNewVersionVmJarHasExists: is empty");
            return false;
        } else {
            int serverVm = bean.getConfig().getVersion();
            int serverLocal = ApkInfoUser.getServerCompVersion(context);
            int apkVersion = ApkInfoUser.getApkCompVersion();
            int currentUser = ApkInfoUser.getCurrentUseCompVersion(context);
            String dataDir = context.getApplicationInfo().dataDir;
            File vmFile = new File(dataDir + File.separator + downloadDir + File.separator + jarName);
            boolean fileExists = vmFile.exists();
            Log.d(TAG, "checkNewVersionVmJarHasExists: " + serverVm + ", " + serverLocal + ", " + apkVersion + ", " + currentUser + ", exists = " + fileExists + ", needDownloadNewJar =" + needDownloadNewJar);
            vmJarHasExists = fileExists && (needDownloadNewJar || (serverVm > 0 && serverVm == serverLocal && serverLocal >= currentUser));
        }
        return vmJarHasExists;
    }

    // 解析config，并对vmjar做处理
    private static void parseConfigAndHandleVmConfig(Activity activity, VmConfigBean vmConfigBean, VmCallback callback) {
        String noticeContent = vmConfigBean.getConfig().getNoticeContent();
        int actionType = vmConfigBean.getConfig().getType();
        int serverVmVersion = vmConfigBean.getConfig().getVersion();
        boolean newVmIsExists = checkNewVersionVmJarHasExists(activity);
        Log.d(TAG, "parseConfigAndHandleVmConfig: " + newVmIsExists + ", " + actionType);
        if (!TextUtils.isEmpty(noticeContent)) {
            showDialogForVmUpdate(activity, noticeContent, actionType, serverVmVersion, callback);
        } else {
            if (actionType == 1 && newVmIsExists) {
                killAllProcess(activity.getApplicationContext());
            }
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    /**
     * Starts DummyActivity3, which kills every process of this package except its own and then
     * relaunches the launcher activity.
     */
    private static void killAllProcess(Context context) {
        Log.d(TAG, "killAllProcess: " + PluginProcess.getProcessName());
        DummyActivity3.start(context);
    }

    /**
     * Kills each listed pid except the current one, then starts the launcher activity. A process
     * can only kill processes of its own uid, so the prefix match in getSelfRunningPids is limited
     * to this app.
     */
    public static void killAllProcessAndReStart(Context context) {
        Log.d(TAG, "killAllProcess: " + PluginProcess.getProcessName() + ", " + android.os.Process.myPid());
        List<Integer> allPids = getSelfRunningPids(context);
        if (allPids != null && !allPids.isEmpty()) {
            Log.d(TAG, "killAllProcessAndReStart: size = " + allPids.size());
            int myPid = android.os.Process.myPid();
            for (Integer pid : allPids) {
                Log.d(TAG, "killAllProcessAndReStart: " + pid + ", " + myPid);
                if (pid != myPid) {
                    Log.d(TAG, "killAllProcessAndReStart: killProcess = " + pid);
                    android.os.Process.killProcess(pid);
                }
            }
        }
        startLauncherActivity(context);
    }

    /**
     * Matches by package-name prefix, so the main process and every ":" subprocess are included;
     * duplicate pids are skipped.
     */
    public static List<Integer> getSelfRunningPids(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
        List<Integer> pids = new ArrayList<>();
        if (processInfos != null) {
            for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                if (info.processName.startsWith(context.getPackageName())) {
                    if (!pids.contains(info.pid)) {
                        pids.add(info.pid);
                        Log.d(TAG, "allSelfRunningPid: " + info.processName);
                    }
                }
            }
        }
        return pids;
    }

    /**
     * Builds a fresh intent that keeps only the launcher's class name, placed under this context's
     * package.
     */
    private static void startLauncherActivity(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Log.d(TAG, "startLauncherActivity: launchIntentForPackage = " + intent);
        if (intent != null) {
            ComponentName componentName = intent.getComponent();
            ComponentName newComponentName = new ComponentName(context, componentName.getClassName());
            intent = new Intent();
            intent.setComponent(newComponentName);
            Log.d(TAG, "startLauncherActivity: " + intent);
            context.startActivity(intent);
        }
    }

    /**
     * Kills only subprocesses ending in :lbcore or containing :platform.gameplugin; the main
     * process is never touched.
     */
    public static void killVMProcess(Context context) {
        Log.d(TAG, "killVMProcess: " + PluginProcess.getProcessName() + ", " + android.os.Process.myPid());

        ActivityManager activityManager = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.startsWith(context.getPackageName())
                        && !appProcess.processName.equals(context.getPackageName())
                        && (appProcess.processName.endsWith(":lbcore") || appProcess.processName.contains(":platform.gameplugin"))) {
                    Log.d(TAG, "killVMProcess: " + appProcess.processName + ", " + appProcess.pid);
                    android.os.Process.killProcess(appProcess.pid);
                }
            }
        }
    }

    /**
     * Type 1 hides the left button and the checkbox, so the user can only accept. Other types are
     * skipped when the user chose not to be reminded about this server version; otherwise they
     * show the checkbox. The dialog is made non-cancelable right after it is shown.
     */
    private static void showDialogForVmUpdate(Activity activity, String noticeContent, int actionType, int serverVmVersion, VmCallback callback) {
        logMessage("showDialogForVmUpdata: " + actionType + ", " + serverVmVersion);
        boolean checkBoxVisible = false;
        boolean hideLeftButton = false;
        if (actionType == 1) {
            hideLeftButton = true;
            checkBoxVisible = false;
        } else {
            int notRemindVerLocal = SpManager.getInt(activity, "platform", "vm_ver_not_remind", 0);
            Log.d(TAG, "showDialogForVmUpdata: " + notRemindVerLocal + ", " + serverVmVersion);
            // Example: stored 8 with server 8 skips the dialog; when the server moves to 9, it is
            // shown again.
            if (notRemindVerLocal == serverVmVersion) {
                if (callback != null) {
                    callback.onComplete();
                }
                return;
            }
            checkBoxVisible = true;
            hideLeftButton = false;
        }
        Dialog dialog = new NoticeDialogUtil.NoticeDialogBuilder()
                .setAlignLeft(true)
                .setContent(noticeContent)
                .setHideLeftButton(hideLeftButton)
                .setLeftButtonText(activity.getResources().getString(R.string.no_check))
                .setRightButtonText(activity.getResources().getString(R.string.yes_check))
                .setShowCheckBox(checkBoxVisible)
                .setCheckBoxText(activity.getResources().getString(R.string.remind_never))
                .setCheckedListener(isChecked -> onNotRemindChanged(serverVmVersion, activity, isChecked))
                .setButtonListener(new NoticeDialogUtil.ButtonListener() {
                    @Override
                    public void onLeftClick(Dialog dialog) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                            if (callback != null) {
                                callback.onComplete();
                            }
                        }
                    }

                    @Override
                    public void onRightClick(Dialog dialog) {
                        boolean newVmIsExists = checkNewVersionVmJarHasExists(activity);
                        Log.d(TAG, "onClickRight: vmJarHasExists = " + newVmIsExists);
                        rightClicked = true;
                        if (newVmIsExists) {
                            killAllProcess(activity);
                        }
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Without the new jar the launch goes on; rightClicked restarts the app once it is downloaded.
                        if (!newVmIsExists && callback != null) {
                            callback.onComplete();
                        }
                    }
                })
                .build(activity);
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
            dialog.setCancelable(false);
        }
    }

    // 不再提醒
    private static void onNotRemindChanged(int serverVmVersion, Activity activity, boolean isChecked) {
        Log.d(TAG, "onCheckedChanged: " + isChecked + ", " + serverVmVersion);
        // 需要提醒
        int notRemindVersion = 0;
        if (isChecked) {
            // 版本号取服务下发的版本型号
            notRemindVersion = serverVmVersion;
        }
        SpManager.putInt(activity, "platform", "vm_ver_not_remind", notRemindVersion);
        Log.d(TAG, "onCheckedChanged: notRemindVer = " + SpManager.getInt(activity, "platform", "vm_ver_not_remind", 0));
    }

    // 下载新的vm  jar 包
    private synchronized static void downloadNewVmJar(Context context, VmConfigBean vmConfigBean, boolean isForce) {
        Log.d(TAG, "downloadNewVmJar: downloading = " + downloading);
        if (downloading) {
            return;
        }
        File downloadFile = new File(downloadDir);
        if (!downloadFile.exists()) {
            downloadFile.mkdirs();
        }
        String dataDir = context.getApplicationInfo().dataDir;
        File downloadVmFile = new File(dataDir + File.separator + downloadDir + File.separator + jarName);
        boolean fileExists = downloadVmFile.exists();
        File tempVmFile = new File(downloadVmFile.getAbsolutePath() + ".tmp");
        Log.d(TAG, "dnv: exists = " + fileExists + ", " + downloadVmFile.getAbsolutePath() + ", tmp exists = " + tempVmFile.exists());
        if (fileExists) {
            downloadVmFile.delete();
        }
        if (tempVmFile.exists()) {
            tempVmFile.delete();
        }
        String url = vmConfigBean.getConfig().getUrl();
        String md5 = vmConfigBean.getConfig().getMd5();
        int actionType = vmConfigBean.getConfig().getType();
        int serverVmVersion = vmConfigBean.getConfig().getVersion();
        // The same condition under which parseConfigAndHandleVmConfig restarts without a dialog:
        // type 1 with no notice text.
        boolean needForceStop = TextUtils.isEmpty(vmConfigBean.getConfig().getNoticeContent()) && actionType == 1;
        Log.d(TAG, "downloadNewVmJar: needForceStop = " + needForceStop);
        FileDownloader.download(context.getApplicationContext(), url, tempVmFile, new FileDownloader.DownloadListener() {
            @Override
            public void onStart() {
                Log.d(TAG, "downloadNewVmJar onStart: ");
                // The downloading flag is set when the downloader reports its start and cleared in
                // onSuccess and onFailed.
                downloading = true;
            }

            @Override
            public void onSuccess(String filePath) {
                Log.d(TAG, "downloadNewVmJar onSuccess: " + filePath);
                File file = new File(filePath);
                Log.d(TAG, "onSuccess: exists = " + file.exists());
                String downloadOkMd5 = getFileMd5String(file);
                Log.d(TAG, "onSuccess: md5 = " + downloadOkMd5 + ", " + md5);
                if (TextUtils.isEmpty(downloadOkMd5) || !TextUtils.equals(downloadOkMd5.toLowerCase(Locale.ROOT), md5.toLowerCase(Locale.ROOT))) {
                    Log.e(TAG, "onSuccess: md5 bad");
                    // A file with a bad checksum is deleted, so the existence check below sends it
                    // to the load-in-place branch.
                    file.delete();
                }
                if (file.exists()) {
                    boolean ret = file.renameTo(downloadVmFile);
                    if (ret) {
                        ApkInfoUser.setServerCompVersion(context, serverVmVersion);
                        boolean vmJarHasExists = checkNewVersionVmJarHasExists(context);
                        Log.d(TAG, "onSuccess: vmJarHasExists = " + vmJarHasExists + ", " + rightClicked);
                        if (vmJarHasExists) {
                            // Restarts when the user has already accepted the dialog or the server
                            // demands a silent restart; otherwise it finishes a forced check by
                            // loading the engine.
                            if (rightClicked || needForceStop) {
                                killAllProcess(context);
                            } else {
                                loadVmInSerial(isForce, context);
                            }
                        }
                    }
                } else {
                    loadVmInSerial(isForce, context);
                }
                downloading = false;
            }

            @Override
            public void onProgress(int progress) {
                Log.d(TAG, "downloadNewVmJar onProgress: " + progress);
            }

            @Override
            public void onFailed(String errorInfo) {
                Log.e(TAG, "downloadNewVmJar onFailed: " + errorInfo);
                downloading = false;
                loadVmInSerial(isForce, context);
            }
        }, true);
    }

    // 同步加载vm jar
    private synchronized static void loadVmInSerial(boolean isForce, Context context) {
        Logger.log(TAG, "loadVmInSerial: " + isForce + ", isPtLoaded = " + PMC.getInstance().isPtLoaded() + ", processChecking = " + processChecking + ", sNetCallBack = " + netCallBack);
        if (isForce) {
            if (!processChecking) {
                return;
            }
            boolean ptInited = PMC.getInstance().isPtLoaded();
            if (!ptInited) {
                AsyncExecutor.post(() -> loadVmNow(context));
            } else {
                processChecking = false;
            }
        }
    }

    /**
     * Checks isPtLoaded again because it runs later, on another thread. The order matters: the jar
     * is loaded, then PMC.init, then start. Only after that are the timers cancelled, the flag
     * cleared and the waiting callback fired once.
     */
    private static void loadVmNow(Context context) {
        if (!PMC.getInstance().isPtLoaded()) {
            long startTime = System.currentTimeMillis();
            Logger.log(TAG, "loadVmInSerial: start");
            VirtualLibLoader.getInstance(AppGlobal2.getApplication()).loadVm(context);
            PMC.getInstance().init(AppGlobal2.getApplication(), context);
            PMC.getInstance().start(AppGlobal2.getApplication());
            long endTime = System.currentTimeMillis();
            Logger.log(TAG, "loadVmInSerial: end " + (endTime - startTime));
            msgHandler.removeMessages(MSG_CHECK_VM_LOAD_FINISH_OUTTIME);
            msgHandler.removeMessages(MSG_CHECK_DATA_READY);
            processChecking = false;
            if (netCallBack != null) {
                netCallBack.onComplete();
                netCallBack = null;
            }
        }
    }

    private static boolean deleteQuietly(File file) {
        return FileRemover.remove(file);
    }

    public interface VmCallback {
        void onComplete();
    }

    /**
     * Installs the auto packages at most once per vuid in each process, because the map lives only
     * in memory. If the engine is not loaded yet, it returns without marking the vuid, so a later
     * call tries again.
     */
    public static void checkInstallAutoPackagesForVuid(Context context, int vuid) {
        Logger.log(TAG, "checkInstallAutoPackagesForVuid: uid = " + vuid);
        // 本地检测，消耗很小
        boolean mapStatus = getUidInstallAutoMapStatus(vuid);
        if (mapStatus) {
            // 该vuid已经自动安装了
            return;
        }
        PMC controller = PMC.getInstance();
        boolean ptLoaded = controller.isPtLoaded();
        Logger.log(TAG, "checkInstallAutoPackagesForVuid: ptLoaded = " + ptLoaded);
        if (!ptLoaded) {
            return;
        }
        Logger.log(TAG, "installAutoPackagesForVuid: start");
        controller.installAutoPackages(vuid);
        Logger.log(TAG, "installAutoPackagesForVuid: end");
        updateUidInstallAutoMap(vuid, true);
    }

    public static void updateUidInstallAutoMap(int uid, boolean installed) {
        Log.d(TAG, "updateUidInstallAutoMap: " + uid + ", " + installed);
        uidInstallAutoMap.put(uid, installed);
    }

    /**
     * A vuid that was never recorded reads as not installed.
     */
    public static boolean getUidInstallAutoMapStatus(int uid) {
        boolean installed = false;
        if (uidInstallAutoMap.containsKey(uid)) {
            installed = uidInstallAutoMap.get(uid);
        }
        Log.d(TAG, "getUidInstallAutoMapStatus: " + uid + ", " + installed);
        return installed;
    }

    private static void logInfo(String tag, String info) {
    }

    private static void logMessage(String info) {
    }
}
