/*
 * Builds per-package directory paths under the app's files directory for three APK storage areas,
 * plus the path of a stamp file beside an APK. It also moves or copies an APK into the
 * speed-profile area. Each directory helper returns a path ending in a separator, so callers
 * append a file name directly.
 */
package com.quadatix.mirror.plugin;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quadatix.mirror.plugin.report.FileUtil;

import java.io.File;

public class FilePaths {


    /**
     * Example: files dir /data/f and package com.a give /data/f/packages/download-new-Dir/com.a/.
     * An empty or null package gives the base directory itself.
     */
    public static String getApkDownloadPath(Context context, String packageName) {

        String path = context.getFilesDir() + File.separator + "packages/download-new-Dir" + File.separator;
        if (!TextUtils.isEmpty(packageName)) {
            path = path + packageName + File.separator;
        }
        Log.d("FileConstants", "getApkDownLoadPath: " + path);
        return path;
    }

    /**
     * packages/downloadDir
     * <p>
     * 优先使用老版本的downloadDir, 其次使用downloadDir-2
     */
    public static String getSpeedPath(Context context, String packageName) {
        // Only existence is checked; nothing is created. Example: if neither directory exists for
        // com.a, the downloadDir path is returned, so new files go there.
        String splitPath = "packages/downloadDir";
        String path1 = context.getFilesDir() + File.separator + splitPath + File.separator;

        String path2Split = "packages/downloadDir-2";
        String path2 = context.getFilesDir() + File.separator + path2Split + File.separator;

        if (!TextUtils.isEmpty(packageName)) {
            path1 = path1 + packageName + File.separator;
            path2 = path2 + packageName + File.separator;
        }

        String path = path2;
        File file1 = new File(path1);
        File file2 = new File(path2);
        Log.d("FileConstants", "getSpeedPath: exists = " + file1.exists() + ", " + file2.exists());
        if (file1.exists()) {
            path = path1;
            Log.d("FileConstants", "getSpeedPath: path1 = " + path1);
        } else if (file2.exists()) {
            Log.d("FileConstants", "getSpeedPath: path2 = " + path2);
        } else {
            path = path1;
        }
        Log.d("FileConstants", "getSpeedPath: " + path);
        return path;
    }

    /**
     * packages/speed-profile-Dir
     */
    public static String getSpeedProfilePath(Context context, String packageName) {
        String path = context.getFilesDir() + File.separator + "packages/speed-profile-Dir" + File.separator;
        if (!TextUtils.isEmpty(packageName)) {
            path = path + packageName + File.separator;
        }
        Log.d("FileConstants", "getSpeedProfilePath: " + path);
        return path;
    }

    /**
     * Example: /x/base.apk gives /x/.dex2oat_base.apk_stamp. A null or missing file gives null,
     * which checkDex2OatFileExists turns into false.
     */
    public static String getDex2OatFilePath(Context context, File file) {
        if (file != null && file.exists()) {
            String path = file.getParentFile().getAbsolutePath() + File.separator + ".dex2oat_";
            path = path + file.getName() + "_";
            path = path + "stamp";
            Log.d("FileConstants", "getDex2OatFilePathWithApk: " + path);
            return path;
        }
        return null;
    }

    public static boolean checkDex2OatFileExists(Context context, File file) {
        String path = getDex2OatFilePath(context, file);
        if (!TextUtils.isEmpty(path)) {
            File stampFile = new File(path);
            Log.d("FileConstants", "checkDataDex2OatFileExists: " + stampFile.exists());
            return stampFile.exists();
        }
        return false;
    }

    /**
     * Deletes the old copies of filename in the speed path and speed-profile directories, then
     * moves the downloaded copy, if any, into speed-profile. Returns whether the speed-profile
     * file exists afterwards.
     */
    public static boolean checkNeedCopyApk(Context context, String packageName, String filename) {
        String speedProfileFile = FilePaths.getSpeedProfilePath(context, packageName) + filename;
        String downloadDirPath = FilePaths.getSpeedPath(context, packageName) + filename;

        File file1 = new File(speedProfileFile);
        File file2 = new File(downloadDirPath);
        // 新的本地文件版本： 删除所有老的存储逻辑[开始]
        String path = FilePaths.getApkDownloadPath(context, packageName) + filename;
        File apk = new File(path);
        if (file1.exists()) {
            FileUtil.deleteFile(file1);
        }
        if (file2.exists()) {
            FileUtil.deleteFile(file2);
        }
        // 新的本地文件版本： 删除所有老的存储逻辑[结束]
        if (apk.exists()) {
            // The move takes the APK out of the download directory.
            copyApkIntoSpeedProfile(file1, apk);
        } else {
            if (file2.exists()) {
                boolean copyFile = FileUtil.copyFile(downloadDirPath, speedProfileFile);
                Log.d("FileConstants", "checkNeedCopyApk: copyFile = " + copyFile);
            }
        }
        Log.d("FileConstants", "checkNeedCopyApk: exits = " + file1.exists());
        return file1.exists();
    }

    /**
     * move apk file into speed-profile
     */
    private static boolean copyApkIntoSpeedProfile(File targetFile, File apkFile) {
        // An existing target counts as success, and the APK is left where it is.
        if (targetFile != null && targetFile.exists()) {
            return true;
        }

        if (!targetFile.getParentFile().exists()) {
            targetFile.getParentFile().mkdirs();
        }
        // File.renameTo moves the file and returns false when it cannot, for example across file
        // systems; the APK then stays where it was.
        boolean moved = apkFile.renameTo(targetFile);
        Log.d("FileConstants", "copyApkIntoSpeedProfile: " + moved + ", " + targetFile.getAbsolutePath() + ", " + apkFile.getAbsolutePath());
        return moved;
    }
}
