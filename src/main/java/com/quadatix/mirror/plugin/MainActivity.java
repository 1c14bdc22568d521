/*
 * Launches a cloned target package inside the PMC virtual engine, starting either from a
 * home-screen shortcut or from the service (main) package. onCreate reads the shared
 * VirtualOperatorNative config, requires the service package to be installed, brings the engine up
 * on background threads, and then runs checkInstallAndLaunch on the UI thread. When the first
 * launch in a process does not come from the main package, it first queries a remote
 * engine-upgrade endpoint, whose reply fills hasNewVersion, isForceUpdate and updateContent.
 * runInstallCheck installs or updates the target inside the engine when needed, dispatchLaunch
 * picks targetPackage, and launchDualaidApp walks through the storage and install-source
 * permission steps. Launch parameters come either from the service package's mirror activity, via
 * REQUEST_MIRROR, or straight from the config, and each startPlugin callback reports the result
 * and finishes the activity.
 */
package com.quadatix.mirror.plugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import bd.modzone.Check;

import c10.xamerifeerf.std.moc.x560f85.x0.R;

import com.android.device.net.info.DeviceInfo;
import com.android.download.FileDownloader;
import com.android.gear.GearAnimator;
import com.quadatix.mirror.plugin.common.ApkInfoUtil;
import com.quadatix.mirror.plugin.common.AsyncExecutor;
import com.quadatix.mirror.plugin.common.CommonData;
import com.quadatix.mirror.plugin.common.HttpClient;
import com.quadatix.mirror.plugin.common.Logger;
import com.quadatix.mirror.plugin.report.FileUtil;
import com.quadatix.mirror.plugin.report.ReportUtils;
import com.quadatix.mirror.plugin.view.DownloadDialog;
import com.quadatix.mirror.plugin.wra.PMC;
import com.quadatix.virutal.api.binder.BinderWrapper;
import com.quadatix.virutal.api.virtual.ActivityLaunchCallback;
import com.quadatix.virutal.api.virtual.VirtualOperator;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private static final String TAG = "plugin.MainActivity";

    /**
     * onActivityResult routes results by these codes: REQUEST_MIRROR for the service package's
     * mirror action, REQUEST_DETAIL for the app-details settings screen, and REQUEST_APP_SOURCE
     * for the unknown-sources settings screen. requestStoragePermission also passes
     * REQUEST_PERM_SDCARD to onRequestPermissionsResult.
     */
    private static final int REQUEST_MIRROR = 100;
    private static final int REQUEST_DETAIL = 101;
    private static final int REQUEST_PERM_SDCARD = 101;
    private static final int REQUEST_APP_SOURCE = 102;

    /**
     * The mirror package from the config, set once in onCreate. Install dialogs, process checks
     * and most launch reports use this value, while the actual start uses targetPackage.
     */
    private String packageName;
    /**
     * The package that startPlugin actually starts. dispatchLaunch or prepareLaunchTarget assigns
     * it. onStop and the launch reports send whatever it holds at that moment.
     */
    private String targetPackage;

    /**
     * Set only when startActivityForResult to the service package's mirror action throws, so that
     * onActivityResult can tell a failed hand-off apart from a returned result.
     */
    private boolean notFound;

    /**
     * Taken from the "from" extra, default 0. The value 2 means this activity was opened by the
     * main package and receives its launch parameters and callback binder in the intent. Any other
     * value is treated as a shortcut launch.
     */
    public int intentFrom;
    /**
     * When the "jump" extra is true, dispatchLaunch only pre-starts the target's processes and
     * returns a result instead of launching it.
     */
    private boolean isJump;

    private Context context;

    /**
     * The clone user id from the config. Any value above 0 sends dispatchLaunch straight to the
     * mirror package. Only user 0 can take the direct VM path in requestLaunchParams.
     */
    private int userId;

    private AlertDialog installSourceDialog;

    private AlertDialog sdcardDialog;

    /**
     * These three fields are filled only by parseUpgradeResponse. requestLaunchParams copies
     * forceUpdate and updateContent into the mirror bundle only when hasNewVersion is true.
     */
    private boolean hasNewVersion;
    private boolean isForceUpdate;
    private String updateContent;

    /**
     * Starts from the config. restoreBiInfo can switch it to false when fresh BI info says the
     * user lost VIP status, and that change reroutes dispatchLaunch.
     */
    private boolean isVip;

    private DownloadDialog progressDialog;

    /**
     * Recorded when a storage denial comes back with no rationale to show. The next "agree" tap
     * then opens the app-details settings screen, because the runtime dialog would not appear
     * again.
     */
    private boolean permissionDeniedPermanently;

    private GearAnimator gearAnimator;

    private String servicePackage;

    private boolean isNewUser;

    /**
     * Static, so it is shared by every instance in the process. checkInstallAndLaunch clears it
     * after the first pass, and later launches then skip both the upgrade query and the forced
     * launch animation.
     */
    private static boolean firstLaunch = true;

    private View launchView;

    /**
     * Both flags are set to false in onCreate. dispatchLaunch and requestLaunchParams branch on
     * them to choose the service package or a direct VM start.
     */
    private boolean isGo1, isGp1;

    private AlertDialog installDialog;

    /**
     * Set once the built-in APK has been installed into the engine by installFromLocalApk.
     * checkInstallAndRun only logs it.
     */
    boolean hasInstalled = false;

    /**
     * Guards onStop so that only one stop event is reported per activity instance, even if the
     * activity is stopped and restarted.
     */
    private boolean stopReported;

    /**
     * Set by either launch callback when error is 0 or above. onStop uses it to report a stop
     * after a successful launch rather than a stop during launch.
     */
    private boolean launchSucceeded;

    /**
     * The binder callback from the main package, present only when intentFrom is 2. onLaunchResult
     * forwards the launch outcome to it.
     */
    private ActivityLaunchCallback launchCallback;

    /**
     * Bound to the main looper, so every post to it runs on the UI thread, whatever thread sent
     * it. Worker threads rely on this to reach the launch view and the dialogs.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message 100 is a self-rescheduling progress tick. Each run drops any pending 100s,
            // shows the dialog at 0, sets the progress, and posts progress + 1 one second later.
            // Starting from 0 it reaches 100 and dismisses after about 100 seconds, unless
            // onWechatInstalled removes the messages first.
            if (msg.what == 100) {
                // Removing queued ticks first keeps a single chain running if a second tick chain
                // is started while one is already in flight.
                this.removeMessages(100);
                int progress = msg.arg1;
                Log.d(TAG, "handleMessage: arg1=" + progress);
                if (progress == 0) {
                    progressDialog.show();
                }
                if (progress < 100) {
                    if (progressDialog != null) {
                        progressDialog.setProgress(progress);
                    }
                    progress += 1;
                    msg = uiHandler.obtainMessage(100);
                    msg.arg1 = progress;
                    uiHandler.sendMessageDelayed(msg, 1000);
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Check.check(this);
        Log.d(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);

        this.context = this;

        // Registers this activity with the shared operator, and onDestroy clears it again.
        // initConfig must run before any getConfig() read below.
        VirtualOperatorNative.INSTANCE.setActivity(this);

        VirtualOperatorNative.INSTANCE.initConfig(this);

        this.userId = VirtualOperatorNative.INSTANCE.getConfig().userId;
        this.packageName = VirtualOperatorNative.INSTANCE.getConfig().getMirrorPackageName();
        this.servicePackage = VirtualOperatorNative.INSTANCE.getConfig().getServicePackageName();
        this.isGo1 = false;
        this.isGp1 = false;
        this.isVip = VirtualOperatorNative.INSTANCE.getConfig().isVip();
        this.isNewUser = AppGlobal2.isNewUser();
        Logger.log(TAG, "onCreate: " + "checkIsGO1 = " + isGo1 + ", checkIsGP1 = " + isGp1 + ", newUser = " + isNewUser + ", isVip = " + isVip);

        // The "from" extra defaults to 0. onNewIntent may later overwrite it, but only with a
        // non-negative value.
        this.intentFrom = getIntent().getIntExtra("from", 0);
        isJump = getIntent().getBooleanExtra("jump", false);

        initViews();

        Log.d(TAG, "onCreate: " + "intentFrom = " + intentFrom +
                ", mirrorPkg = " + packageName + ", uid = " + userId + ", isJump = " + isJump);
        // The value is copied into the shared config so that code reading the config sees the same
        // entry point as this activity.
        VirtualOperatorNative.INSTANCE.getConfig().intentFrom = intentFrom;

        // When opened by the main package, the callback binder comes from the "binder" extra. Its
        // onActivityResult is called at once with code 101 and RESULT_OK, before any launch work.
        // Exceptions from the remote call are only printed.
        if (intentFrom == 2) {  // 和主包交互
            launchCallback = BinderWrapper.asInterface(getIntent().getExtras().getBinder("binder"), ActivityLaunchCallback.class);
            Log.d(TAG, "onCreate: callback = " + launchCallback);
            try {
                if (launchCallback != null) {
                    launchCallback.onActivityResult(101, RESULT_OK, targetPackage, userId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Stores the BI info handed over by the main package. Because intentFrom is 2 here,
            // restoreBiInfo neither refreshes the config nor changes isVip.
            restoreBiInfo(getIntent());
        } else {
            // Shortcut path: reports that the app launch started, then possibly refreshes the
            // launch statistics in the background.
            BiReportManager.with(AppGlobal2.getContext())
                    .put("da_pkg", packageName)
                    .put("da_uid", userId)
                    .put("da_launch_status", "开始启动应用")
                    .put("da_launch_position", "快捷方式ICON")
                    .put("da_app_type", "独立分身")
                    .report("da_launch_app");

            // 首次启动或距上次启动超过1小时，后台刷新启动统计
            long lastLaunchTime = AppGlobal2.getLong(AppGlobal2.prefsName, AppGlobal2.keyLastLaunchTime, 0L);
            // Math.abs also covers a clock set backwards. For example, if the last launch was 30
            // minutes ago, diff = 1,800,000 < 3,600,000, so the refresh is skipped unless this is
            // the first launch in the process.
            long diffTime = Math.abs(System.currentTimeMillis() - lastLaunchTime);
            Log.d(TAG, "initLocalAppInfo: " + "absTime = " + diffTime + ", diffTime = " + 3600 * 1000);
            if (firstLaunch || diffTime >= 3600 * 1000) {
                AsyncExecutor.runInBackground(() -> initLaunchStats());
            }
        }

        PackageManager pm = context.getPackageManager();

        // Without a launcher intent for the service package, nothing can be launched. The install
        // dialog is shown and onCreate returns before the engine is ever initialized.
        if (pm.getLaunchIntentForPackage(servicePackage) == null) {
            Dialog installDialog = getInstallDialog(VirtualOperatorNative.INSTANCE.getConfig().getServicePackageName(), context.getResources().getString(R.string.mirror_host));
            installDialog.show();
            return;
        }

        // Update information for the virtual library is pulled in the background on every launch
        // that gets this far, independent of the engine-loaded checks below.
        AsyncExecutor.runInBackground(this::initVirtualLib);

        // An AtomicBoolean is used as a mutable holder. The background steps re-read and set it
        // from pool and worker threads, and the lambdas cannot capture a plain local they change.
        AtomicBoolean ptLoaded = new AtomicBoolean(PMC.getInstance().isLoaded());
        // Shows the animation when this is the first launch or the engine is not loaded. An
        // unloaded engine is brought up off the UI thread, and its completion later calls
        // checkInstallAndLaunch. An engine that is already loaded goes straight on.
        if (firstLaunch || !ptLoaded.get()) {
            showLaunchAnimation();
            if (!ptLoaded.get()) {
                Log.d(TAG, "onCreate: " + "ptLoaded false ");
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> initVmAsync(ptLoaded));
            } else {
                checkInstallAndLaunch();
            }
        } else {
            checkInstallAndLaunch();
        }
    }

    /**
     * The timestamp is written before the reporting calls, so another onCreate within the hour
     * skips the refresh even while this one is still running.
     */
    private static void initLaunchStats() {
        AppGlobal2.putLong(AppGlobal2.prefsName, AppGlobal2.keyLastLaunchTime, System.currentTimeMillis());
        ReportUtils.initUmeng(AppGlobal2.getContext());
        ReportUtils.handleActiveApp();
    }

    private void initVirtualLib() {
        VirtualLibLoader.pullUpdateInfo(context.getApplicationContext());
    }

    /**
     * If VirtualLibLoader is still in its process check, initialization is deferred until that
     * check calls back into finishVmInit. Otherwise initVm runs on a worker thread. The loaded
     * state is read again here because it may have changed since onCreate.
     */
    private void initVmAsync(AtomicBoolean ptLoaded) {
        ptLoaded.set(PMC.getInstance().isLoaded());

        Log.d(TAG, "onCreate: " + "vm init start " + (!ptLoaded.get()) + ", " + VirtualLibLoader.processChecking);
        if (VirtualLibLoader.processChecking) {
            VirtualLibLoader.setNetCallBack(new VirtualLibLoader.VmCallback() {
                @Override
                public void onComplete() {
                    finishVmInit(ptLoaded);
                }
            });
        } else {
            AsyncExecutor.runOnWorker(() -> initVm(ptLoaded));
        }
    }

    /**
     * Runs on a worker thread and may block while the engine starts. The UI thread is reached only
     * through uiHandler.
     */
    private void initVm(AtomicBoolean ptLoaded) {
        ptLoaded.set(PMC.getInstance().isLoaded());

        // 虚拟机未初始化好
        if (!ptLoaded.get()) {
            // The order is fixed: check whether the VM must be installed, then init, then start,
            // then the auto-install check. Any exception is swallowed, so the isLoaded() read
            // afterwards alone decides between launching and reporting the failure.
            try {
                ((App) getApplication()).checkNeedInstallVM();

                // 初始化vm
                PMC.getInstance().init(getApplication(), this);

                PMC.getInstance().start(getApplication());

                // Auto-install packages are checked for virtual user 0, except when the mirror
                // package is the wechatPackage target.
                if (!TextUtils.equals(AppGlobal2.wechatPackage, packageName)) {
                    VirtualLibLoader.checkInstallAutoPackagesForVuid(getApplication(), 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ptLoaded.set(PMC.getInstance().isLoaded());
        Log.d(TAG, "onCreate: " + "vm init end " + (!ptLoaded.get()));
        // On success, only checkInstallAndLaunch is posted to the UI thread. The GMS and
        // cross-space settings and the config logging stay on this worker thread.
        if (ptLoaded.get()) {
            uiHandler.post(this::resumeAfterVmInitUi);
            disableGms();
            logAutoInstallConfig(packageName);
        } else {
            BiReportManager.with(AppGlobal2.getContext())
                    .put("da_pkg", packageName)
                    .put("da_uid", userId)
                    .put("da_launch_status", "vm未初始化好")
                    .put("da_launch_position", "快捷方式ICON")
                    .put("da_app_type", "独立分身")
                    .report("da_launch_app");
        }
    }

    private void resumeAfterVmInitUi() {
        checkInstallAndLaunch();
    }

    /**
     * Called from VirtualLibLoader's completion callback. It does not try to initialize the engine
     * itself, so a still-unloaded engine leads only to the failure report.
     */
    private void finishVmInit(AtomicBoolean ptLoaded) {
        Log.d(TAG, "onCreate: " + "vm init next: ");
        ptLoaded.set(PMC.getInstance().isLoaded());
        Log.d(TAG, "onCreate: " + "vm init end " + (!ptLoaded.get())
                + ", " + Thread.currentThread().getName());
        if (ptLoaded.get()) {
            if (!TextUtils.equals(AppGlobal2.wechatPackage, packageName)) {
                VirtualLibLoader.checkInstallAutoPackagesForVuid(getApplication(), 0);
            }
            uiHandler.post(this::resumeAfterVmInit);
            disableGms();
            logAutoInstallConfig(packageName);
        } else {
            BiReportManager.with(AppGlobal2.getContext())
                    .put("da_pkg", packageName)
                    .put("da_uid", userId)
                    .put("da_launch_status", "vm未初始化好")
                    .put("da_launch_position", "快捷方式ICON")
                    .put("da_app_type", "独立分身")
                    .report("da_launch_app");
        }
    }

    private void resumeAfterVmInit() {
        checkInstallAndLaunch();
    }

    /**
     * Only logs resource values and engine state, and never changes anything. getIdentifier
     * returns 0 for a missing resource, hence the > 0 guards. Throwable is caught so this logging
     * can never break a launch.
     */
    private void logAutoInstallConfig(String checkPkg) {
        try {
            int defaultStateId = getResources().getIdentifier(
                    "lebian_vm_config_pm_autoinstall_default_state", "integer", context.getPackageName());
            int sandboxStateId = getResources().getIdentifier(
                    "lebian_vm_config_pm_sandbox_and_capabilities_default_state", "string", context.getPackageName());
            Logger.log(TAG, "checkInstallAutoPackages: " + "identifier = " + defaultStateId
                    + ", " + sandboxStateId + ", " + context.getPackageName());
            if (defaultStateId > 0) {
                Logger.log(TAG, "checkInstallAutoPackages: " + "defaultState = "
                        + getResources().getInteger(defaultStateId) + ", " + context.getPackageName());
            }

            if (sandboxStateId > 0) {
                Logger.log(TAG, "checkInstallAutoPackages: " + "sandbox = "
                        + getResources().getString(sandboxStateId) + ", " + context.getPackageName());
            }

            Log.d(TAG, "checkInstallAutoPackages: autoInstallState = "
                    + PMC.getInstance().getAutoInstallState() + ", " + context.getPackageName());
            Log.d(TAG, "checkInstallAutoPackages: autoInstallState = "
                    + PMC.getInstance().getAutoInstallState() + ", " + checkPkg);
        } catch (Throwable e) {
            Log.e(TAG, "checkInstallAutoPackages: has exception = " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The launch view starts hidden. showLaunchAnimation reveals it later, so a launch that never
     * needs the animation shows nothing.
     */
    private void initViews() {
        setContentView(R.layout.activity_main);

        gearAnimator = new GearAnimator(this);
        launchView = findViewById(R.id.rl_root);
        launchView.setVisibility(View.GONE);
    }

    /**
     * A GMS state that is null or 1 triggers disableGms(0) inside the engine. A cross-space state
     * that is null or anything other than 1 is set to 1; for example, 0 becomes 1, and 1 is left
     * alone. Throwable is caught so these engine calls cannot stop a launch.
     */
    private void disableGms() {
        // 禁用gms
        try {
            Integer gmsStateStatus = PMC.getInstance().getGmsState();
            Log.d(TAG, "disableGms: gmsStateStatus = " + gmsStateStatus);
            if (gmsStateStatus == null || gmsStateStatus == 1) {
                Log.d(TAG, "disableGms: " + "disable gms = " + PMC.getInstance().disableGms(0));
            }

            // 允许跨空间访问
            Integer allowCrossSpaceState = PMC.getInstance().getCrossSpaceState();
            Log.d(TAG, "disableGms: allowCrossSpaceState = " + allowCrossSpaceState);
            if (allowCrossSpaceState == null || allowCrossSpaceState != 1) {
                PMC.getInstance().setCrossSpaceState(1);
            }
        } catch (Throwable e) {
            Log.e(TAG, "disableGms: has exception = " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Must run on the UI thread. Every caller, including the posts from the background steps and
     * the HTTP callback, reaches it that way.
     */
    private void checkInstallAndLaunch() {
        Log.d(TAG, "onCreate: pkg = " + packageName);
        // The animation is shown only when the target process is not already running, so bringing
        // an existing clone back to the front does not flash the launch view.
        boolean isRunning = VirtualOperatorNative.INSTANCE.findRunningProcess(packageName) != null;
        if (!isRunning) {
            showLaunchAnimation();
            Log.d(TAG, "onCreate: " + "isRunning = " + (isRunning ? "" : null));
        }


        // The first shortcut launch in a process stops here. checkEngineUpgrade resumes the flow
        // from its HTTP callback through scheduleInstallCheck. firstLaunch is cleared on both
        // paths, so later calls skip the upgrade query.
        if (intentFrom != 2 && firstLaunch) {
            checkEngineUpgrade(this);
            firstLaunch = false;

            return;
        }
        firstLaunch = false;

        // Only the wechatPackage target is checked for a built-in import. A true result means an
        // install dialog is now showing and the launch waits on the user.
        if (TextUtils.equals(packageName, AppGlobal2.wechatPackage)) {  // 微信才检测
            if (checkWechatInnerInstall()) {    // 内置导入
                return;
            }
        }

        runInstallCheck();
    }

    /**
     * hasLaunched is captured before any install runs, so dispatchLaunch decides on the state as
     * it was before this attempt.
     */
    private void runInstallCheck() {
        boolean hasLaunched = AppGlobal2.hasLaunched();
        Log.d(TAG, "installCheckStep: " + packageName
                + ", mirrorUserId = " + userId + ", intentFrom = " + intentFrom
                + ", isVip = " + isVip + ", hasLaunched = " + hasLaunched);
        checkInstallAndRun(packageName, () -> dispatchLaunch(hasLaunched));
    }

    /**
     * Branches are checked in order. A jump request only pre-starts and returns. A call from the
     * main package, a user above 0, or VIP launches the mirror package. A previous launch, or both
     * flags false, also launches the mirror package. Otherwise the service package is checked or
     * installed first.
     */
    private void dispatchLaunch(boolean hasLaunched) {
        if (isJump) {
            AsyncExecutor.runInBackground(this::preStartAndReturn);
            return;
        }

        if (intentFrom == 2 || userId > 0 || isVip) {
            targetPackage = VirtualOperatorNative.INSTANCE.getConfig().getMirrorPackageName();
            launchDualaidApp();
            return;
        }

        if (hasLaunched || (!isGo1 && !isGp1)) {
            targetPackage = VirtualOperatorNative.INSTANCE.getConfig().getMirrorPackageName();
            launchDualaidApp();
            return;
        }

        checkInstallAndRun(servicePackage, this::prepareLaunchTarget);
    }

    /**
     * The processes are pre-started on a background thread, and the result is then set and the
     * activity finished on the main thread.
     */
    private void preStartAndReturn() {
        preStartWechatProcess();
        AsyncExecutor.runOnMain(this::returnMirrorResult);
    }

    /**
     * The "mirror_us" extra tells the caller that the jump path finished.
     */
    private void returnMirrorResult() {
        Intent result = new Intent();
        result.putExtra("mirror_us", true);
        this.setResult(RESULT_OK, result);
        finishWithReason(11);
    }

    /**
     * Only the isGp1-and-new-user case pre-starts the service package and launches the mirror
     * package. Every other case launches the service package itself.
     */
    private void prepareLaunchTarget() {
        if (isGp1 && isNewUser) {
            AsyncExecutor.runInBackground(this::preStartService);
            this.targetPackage = VirtualOperatorNative.INSTANCE.getConfig().getMirrorPackageName();
        } else {
            this.targetPackage = VirtualOperatorNative.INSTANCE.getConfig().getServicePackageName();
        }
        launchDualaidApp();
    }

    private void preStartService() {
        preStartServicePackage(servicePackage);
    }

    /**
     * Pre-starts two processes of the target in engine user 0: its launcher activity, then a named
     * service. Each step logs how many milliseconds it took, and failures are only printed, so the
     * second step runs even if the first fails.
     */
    private void preStartWechatProcess() {
        // 预启动主进程
        long start = System.currentTimeMillis();
        Logger.log(TAG, "preStartWxProcess: " + "pre start main");
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setPackage(packageName);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            PMC.getInstance().startPackageActivity(0, packageName, 0, launchIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.log(TAG, "preStartWxProcess: " + "pre end main. diff = " + (System.currentTimeMillis() - start));

        // 预启动push进程
        start = System.currentTimeMillis();
        Logger.log(TAG, "preStartWxProcess: " + "pre start push");
        Intent pushIntent = new Intent();
        pushIntent.setClassName(packageName, "com.tencent.mm.booter.CoreService");
        try {
            pushIntent.setPackage(packageName);
            Logger.log(TAG, "preStartWxProcess: " + PMC.getInstance().startService(0, pushIntent) + ", " + 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.log(TAG, "preStartWxProcess: " + "pre end push. diff = " + (System.currentTimeMillis() - start));
    }

    /**
     * The named IPC service is started only when the engine knows the package. A null PackageInfo
     * skips the start without an error.
     */
    private void preStartServicePackage(String pkg) {
        try {
            PackageInfo packageInfo = PMC.getInstance().getPackageInfo(pkg, 0);
            Log.d(TAG, "preStartServicePkg: " + packageInfo);
            if (packageInfo != null) {
                Intent intent = new Intent();
                intent.setPackage(pkg);
                intent.setClassName(pkg, "com.android.app.alone.ipc.IPCService");
                Logger.log(TAG, "preStartServicePkg: " + PMC.getInstance().startService(0, intent) + ", " + pkg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * checkAndHandleVmUpdate shows UI, so it must run on the main thread. Calls from pool threads,
     * such as the launchStep after checkFirstInstall, are re-posted with runOnUiThread.
     */
    private void launchDualaidApp() {
        Log.d(TAG, "launchDualaidApp: " + Thread.currentThread().getName() + ", " + Looper.myLooper());
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.d(TAG, "launchDualaidApp: " + "main thread");
            VirtualLibLoader.checkAndHandleVmUpdate(this, new VirtualLibLoader.VmCallback() {
                @Override
                public void onComplete() {
                    // When the config's obb flag is set, the permission path runs before the
                    // launch: storage, then install source, then launchApp. Without the flag, the
                    // mirror parameters are requested directly.
                    if (VirtualOperatorNative.INSTANCE.getConfig().obb) {
                        requestSdcardPermission();
                    } else {
                        requestLaunchParams(false);
                    }
                }
            });
        } else {
            Log.d(TAG, "launchDualaidApp: " + "not main thread");
            runOnUiThread(this::launchDualaidOnUi);
        }
    }

    private void launchDualaidOnUi() {
        VirtualLibLoader.checkAndHandleVmUpdate(this, new VirtualLibLoader.VmCallback() {
            @Override
            public void onComplete() {
                if (VirtualOperatorNative.INSTANCE.getConfig().obb) {
                    requestSdcardPermission();
                } else {
                    requestLaunchParams(false);
                }
            }
        });
    }

    // 内置导入微信包逻辑
    private boolean checkWechatInnerInstall() {
        Intent hostMirror = getPackageManager().getLaunchIntentForPackage(packageName);
        PackageInfo packageInfo = PMC.getInstance().getPackageInfoAsUser(0, packageName, PackageManager.GET_META_DATA);
        Log.d(TAG, "checkWxNeedInnerInstall: packageInfo=" + packageInfo + ", " + hostMirror);
        if (TextUtils.equals(packageName, AppGlobal2.wechatPackage)
                && packageInfo == null
                && hostMirror == null) {
            String hostName = VirtualOperatorNative.INSTANCE.getConfig().mirrorLabel;
            Dialog dialog = getInstallDialog(packageName, hostName);
            dialog.show();
            BiReportManager.with(AppGlobal2.getContext())
                    .put("da_pkg", packageName)
                    .put("da_uid", userId)
                    .put("da_launch_status", "弹窗提示用户下载微信内置导入")
                    .put("da_launch_position", intentFrom != 2 ? "快捷方式ICON" : "主界面ICON")
                    .put("da_app_type", "独立分身")
                    .report("da_launch_app");
            return true;
        }
        return false;
    }

    /**
     * Posting lets worker threads call this safely, and the view change always runs on the main
     * looper.
     */
    public void showLaunchAnimation() {
        Log.d(TAG, "showLaunchAnima: ");
        uiHandler.post(this::showLaunchView);
    }

    private void showLaunchView() {
        Log.d(TAG, "showLaunchAnima: " + "post");
        if (launchView != null) {
            launchView.setVisibility(View.VISIBLE);
        }
    }

    //请求SD卡读写权限
    private void requestSdcardPermission() {
        Log.d(TAG, "requestSdcard: ");
        if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, android.os.Process.myPid(), android.os.Process.myUid()) != 0)) {
            requestInstallPermission();
        } else {
            getSdcardDialog().show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The extra defaults to -1, so a new intent without "from" leaves the current entry point
        // unchanged.
        int fromIntent = intent.getIntExtra("from", -1);
        if (fromIntent >= 0) {
            intentFrom = fromIntent;
        }
        Log.d(TAG, "onNewIntent: " + intentFrom + ", " + fromIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
        // The launch view is shown again when the activity leaves the foreground, so it is visible
        // if the user comes back before the activity finishes.
        showLaunchAnimation();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: ");
        // Reports once per instance. The position field follows intentFrom, and the status follows
        // launchSucceeded.
        if (stopReported) {
            return;
        }
        stopReported = true;
        BiReportManager.with(AppGlobal2.getContext())
                .put("da_pkg", targetPackage)
                .put("da_uid", userId)
                .put("da_launch_status", launchSucceeded ? "启动成功后stop" : "启动过程中stop")
                .put("da_launch_position", intentFrom != 2 ? "快捷方式ICON" : "主界面ICON")
                .put("da_app_type", "独立分身")
                .report("da_launch_app");
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
        // Open dialogs are dismissed so they do not outlive the activity window. clearActivity
        // undoes the setActivity call made in onCreate.
        if (installDialog != null) {
            installDialog.dismiss();
        }
        if (gearAnimator != null) {
            gearAnimator.reset();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        VirtualOperatorNative.INSTANCE.clearActivity();
    }

    /**
     * Re-entry point used after permissions, after install-source settings, and after an update is
     * cancelled. It always asks for the mirror parameters without forcing the direct VM path.
     */
    public void launchApp() {
        requestLaunchParams(false);
    }

    public void onInfoUpdated(String info) {

    }

    public void requestLaunchParams(boolean startVm) {
        if (Logger.enabled) {
            Logger.verbose(TAG, "requestLaunchParams");
        }
        String action = getIntent().getAction();
        // The CHECK_VERSION action marks an entry from the home-screen long-press menu. It is
        // stored in the config, and it disables the direct VM shortcut below.
        boolean checkVersion = TextUtils.equals(action, "android.intent.action.CHECK_VERSION");
        VirtualOperatorNative.INSTANCE.getConfig().shortcutCheckUpdate = checkVersion;
        Logger.log(TAG, "processDeepLink action: " + action + ", " + checkVersion);

        if (checkVersion) { // 从桌面长按进入
            BiReportManager.with(AppGlobal2.getContext())
                    .put("da_activity", "桌面长按Icon")
                    .put("da_view", "桌面长按Icon-检查更新")
                    .report("da_click");
        }

        PackageInfo packageInfo = PMC.getInstance().getPackageInfoAsUser(0, targetPackage, PackageManager.GET_META_DATA);
        PackageInfo virtualInfo = VirtualOperatorNative.INSTANCE.getConfig().getPackageInfo(targetPackage);
        Log.d(TAG, "requestLaunchParams: " + targetPackage + ", " + packageInfo + ", " + virtualInfo);
        // The mirror is counted as missing only when both the engine and the config's own package
        // record lack the target. The flag is forwarded so that the service package can handle
        // that case.
        boolean isMissingMirror = packageInfo == null && virtualInfo == null; // 原包和分身包不存在
        boolean hasLogin = AppGlobal2.getBoolean(AppGlobal2.loginPrefsName, AppGlobal2.keyHasLogin, false);
        boolean isWechat = TextUtils.equals(targetPackage, AppGlobal2.wechatPackage);
        // Direct VM path, used only for user 0 when not checking for updates. A new user or a
        // forced startVm, if not VIP, starts the plugin on a pool thread and returns. For example,
        // userId 0, isNewUser true and isVip false goes direct, while the same values with isVip
        // true fall through to the mirror activity.
        if (userId == 0 && !checkVersion) {
            if (isGo1 || isGp1) {
                startVm = true;
            }
            Logger.log(TAG, "requestLaunchParams: " + "isNewUser = " + isNewUser + ", isVip = " + isVip + ", directLaunch = " + startVm);
            if (isNewUser || startVm) {
                if (!isVip) {
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> startVmLaunch(isWechat));
                    return;
                }
            }
        }

        // Shortcut entry: asks the service package's mirror activity for launch parameters, and
        // the result comes back in onActivityResult under REQUEST_MIRROR. An entry from the main
        // package already carries those parameters in its own intent.
        if (intentFrom != 2) {
            if (isWechat) {
                this.onInfoUpdated(packageName);
            }

            Intent intent = new Intent("com.quadatix.mirror.action.mirror");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setPackage(VirtualOperatorNative.INSTANCE.getConfig().getServicePackageName());

            Bundle bundle = new Bundle();
            // The operator binder lets the service package call back into this process's
            // VirtualOperatorNative while it prepares the launch.
            bundle.putBinder("operator", BinderWrapper.asBinder(VirtualOperatorNative.INSTANCE, VirtualOperator.class));
            bundle.putInt("from", this.getIntent().getIntExtra("from", 0));
            bundle.putInt("userId", VirtualOperatorNative.INSTANCE.getConfig().userId);
            bundle.putString("mirrorPackage", packageName);
            bundle.putInt("mirrorApkVer", AppGlobal2.getApkVersion());
            bundle.putInt("mirrorFirstApkVer", AppGlobal2.getFirstApkVersion());
            bundle.putString("attribute", VirtualOperatorNative.INSTANCE.getConfig().attribute);
            bundle.putString("name", VirtualOperatorNative.INSTANCE.getConfig().appName);
            bundle.putString("mirrorName", VirtualOperatorNative.INSTANCE.getConfig().mirrorLabel);
            bundle.putBoolean("missingMirror", isMissingMirror);
            bundle.putBoolean("isVip", isVip);
            Logger.log(TAG, "requestLaunchParams: "
                    + "hasNewVersion = " + hasNewVersion + ", isForceUpdate = " + isForceUpdate + ", updateContent = " + updateContent);
            if (hasNewVersion) {
                bundle.putBoolean("forceUpdate", isForceUpdate);
                bundle.putString("updateContent", updateContent);
            }
            bundle.putBoolean("shortcutCheckUpdate", checkVersion);
            bundle.putBoolean("isQihooShell", isQihooShell(targetPackage, 0));
            if (isWechat) {
                bundle.putBoolean(AppGlobal2.keyHasLogin, hasLogin);
            }
            bundle.putInt("version", 34);
            Log.d(TAG, "requestLaunchParams: " + bundle);

            // replaceExtras drops any extras already on the intent, so the bundle is the only
            // payload the service package receives.
            intent.replaceExtras(bundle);

            try {
                Log.d(TAG, "requestLaunchParams: " + "startActivityForResult: " + REQUEST_MIRROR);
                BiReportManager.with(AppGlobal2.getContext())
                        .put("da_pkg", packageName)
                        .put("da_uid", userId)
                        .put("da_launch_status", "和主包交互")
                        .put("da_launch_position", "快捷方式ICON")
                        .put("da_app_type", "独立分身")
                        .report("da_launch_app");
                startActivityForResult(intent, REQUEST_MIRROR);
            } catch (Throwable thr) {
                thr.printStackTrace();
                Log.e(TAG, "requestLaunchParams: has exception = " + thr.getMessage());
                notFound = true;
                Dialog dialog = getInstallDialog(VirtualOperatorNative.INSTANCE.getConfig().getServicePackageName(), context.getResources().getString(R.string.mirror_host));
                dialog.show();
            }
        } else {
            parseIntentAndLaunch(this.getIntent());
        }
    }

    /**
     * Runs on a pool thread. The config attribute is read as "sandbox,attribute,attribute2". For
     * example, "3,16,null" gives sandbox 3 and attribute 16, with attribute2 left out. A string
     * without a comma leaves the map empty, and a non-numeric field throws from parseInt or
     * parseLong.
     */
    private void startVmLaunch(boolean isWechat) {
        // The two lowercase and capitalized search path names are passed only for the
        // wechatPackage target. Other targets pass null.
        String[] searchPaths = isWechat ? new String[]{"tencent", "Tencent"} : null;
        reportVmLaunch();
        Map<String, Object> startMap = new HashMap<>();
        String attribute = VirtualOperatorNative.INSTANCE.getConfig().attribute;
        Logger.log(TAG, "requestLaunchParams: " + "config = " + attribute);
        if (!TextUtils.isEmpty(attribute) && attribute.contains(",")) {
            String[] attributes = attribute.split(",");
            if (attributes.length > 0) {
                startMap.put("sandbox", Integer.parseInt(attributes[0]));
            }
            if (attributes.length > 1 && !TextUtils.isEmpty(attributes[1])
                    && !"null".equalsIgnoreCase(attributes[1])) {
                startMap.put("attribute", Long.parseLong(attributes[1]));
            }

            if (attributes.length > 2 && !TextUtils.isEmpty(attributes[2])
                    && !"null".equalsIgnoreCase(attributes[2])) {
                startMap.put("attribute2", Long.parseLong(attributes[2]));
            }
        }
        Logger.log(TAG, "requestLaunchParams: " + "map = " + startMap);
        // onLaunchResult does the reporting and finishing. The other two callbacks only log.
        VirtualOperatorNative.INSTANCE.startPlugin(startMap, targetPackage, searchPaths, new ActivityLaunchCallback() {
            @Override
            public void onLaunch(String packageName, int userId, int error) {
                onLaunchResult(packageName, userId, error);
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, String data, int extras) {
                Log.d(TAG, "onActivityResult: " + "requestCode = "
                        + requestCode + ", " + resultCode + ", " + data + ", " + extras);
            }

            @Override
            public void onInfoCallBack(String info) {
                Log.d(TAG, "onInfoCallBack: " + info);
            }
        });
    }

    /**
     * An error of 0 or above counts as success, sets launchSucceeded and marks the app as
     * launched. The report is sent immediately because the activity is about to finish. The main
     * package's callback, if there is one, gets the same three values, and the activity then
     * finishes on the UI thread with reason 10.
     */
    private void onLaunchResult(String packageName, int userId, int error) {
        Log.d(TAG, "requestLaunchParams: " + "onLaunch: " + packageName + ", " + userId + ", " + error);
        if (error >= 0) {
            launchSucceeded = true;
            AppGlobal2.markLaunched();
        }
        BiReportManager launchApp = BiReportManager.with(AppGlobal2.getContext())
                .put("da_pkg", targetPackage)
                .put("da_uid", this.userId)
                .put("da_flags", AppGlobal2.getLaunchFlags(AppGlobal2.getContext(), targetPackage, 0))
                .put("da_launch_status", error >= 0 ? "启动分身成功" : "启动分身失败")
                .put("da_launch_position", intentFrom != 2 ? "快捷方式ICON" : "主界面ICON")
                .put("da_app_type", "独立分身");
        try {
            PackageInfo packageInfo = PMC.getInstance().getPackageInfoAsUser(0, targetPackage, 0);
            if (packageInfo != null) {
                launchApp.put("da_ver", packageInfo.versionName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        launchApp.reportImmediately("da_launch_app");
        try {
            if (launchCallback != null) {
                launchCallback.onLaunch(packageName, userId, error);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        runOnUiThread(this::finishLaunchUi);
    }

    private void finishLaunchUi() {
        finishWithReason(10);
    }

    /**
     * Compares the engine's copy of pkg with the config's record and either runs launchStep at
     * once (returning false) or installs first on a pool thread (returning true). Callers must not
     * assume launchStep runs on the UI thread.
     */
    private boolean checkInstallAndRun(String pkg, Runnable launchStep) {
        PackageInfo packageInfo = PMC.getInstance().getPackageInfoAsUser(0, pkg, PackageManager.GET_META_DATA);
        PackageInfo virtualInfo = VirtualOperatorNative.INSTANCE.getConfig().getPackageInfo(pkg);
        Log.d(TAG, "requestLaunchParams: " + pkg + ", " + packageInfo + ", " + virtualInfo);
        boolean isMissingMirror = packageInfo == null && virtualInfo == null; // 原包和分身包不存在
        boolean hasLogin = AppGlobal2.getBoolean(AppGlobal2.loginPrefsName, AppGlobal2.keyHasLogin, false);

        Log.d(TAG, "requestLaunchParams: " + "hasInstalled= " + hasInstalled + ", " + packageInfo
                + ", isMissingMirror = " + isMissingMirror + ", " + 0 + ", " + hasLogin);
        boolean needInstall = packageInfo == null;
        boolean isWechat = TextUtils.equals(pkg, AppGlobal2.wechatPackage);
        // With both records present, a reinstall is needed when the engine's versionCode is lower
        // or the APK paths differ. For example, engine 800 against record 810 needs a reinstall,
        // and so does 810 against 810 with different sourceDir values.
        if (packageInfo != null && virtualInfo != null) {
            needInstall = packageInfo.versionCode < virtualInfo.versionCode
                    || !TextUtils.equals(packageInfo.applicationInfo.sourceDir,
                    virtualInfo.applicationInfo.sourceDir);
            Logger.log(TAG, "requestLaunchParams: " + "needInstall = " + needInstall
                    + ", " + packageInfo.versionCode + ", " + virtualInfo.versionCode
                    + ", " + packageInfo.applicationInfo.sourceDir + ", "
                    + virtualInfo.applicationInfo.sourceDir);
            // 版本较低或 apk 路径不同时需要重新安装
            if (needInstall) {
                showLaunchAnimation();
                // For the wechatPackage target, when only the version is older, the host's base
                // APK is also copied to the speed path in the background.
                if (isWechat && packageInfo.versionCode < virtualInfo.versionCode) {
                    String hostApkPath = ApkInfoUtil.getSourceDir(virtualInfo);
                    String speedProfilePath = FilePaths.getSpeedPath(context, AppGlobal2.wechatPackage);
                    Log.d(TAG, "requestLaunchParams: " + "sourceDir= " + hostApkPath + ", " + speedProfilePath);

                    // 复制宿主包的base.apk过去
                    AsyncExecutor.runInBackground(() -> installBaseApk(hostApkPath, speedProfilePath));
                }
            }
        }

        Log.d(TAG, "requestLaunchParams: " + "isWechat = " + isWechat
                + ", isMissingMirror = " + isMissingMirror + ", needInstall = " + needInstall);
        // Two cases launch without installing: nothing to install from, with both records missing,
        // or an engine copy that is current. An engine copy missing while the record exists goes
        // through checkFirstInstall before launchStep.
        if (isMissingMirror || !needInstall) {
            launchStep.run();
            return false;
        } else {
            // 安装原包
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> checkFirstInstall(isWechat, pkg, 0, launchStep));
            return true;
        }
    }

    /**
     * The file name is appended to speedProfilePath directly, with no separator added.
     */
    private static void installBaseApk(String hostApkPath, String speedProfilePath) {
        FileUtil.copy(hostApkPath, speedProfilePath + "base.apk");
    }

    /**
     * The install blocks this pool thread, and launchStep then runs on the same thread. For that
     * reason, launchDualaidApp checks the looper before touching UI.
     */
    private static void checkFirstInstall(boolean isWechat, String pkg, int userId, Runnable launchStep) {
        String[] searchPaths = isWechat ? new String[]{"tencent", "Tencent"} : null;
        Log.d(TAG, "requestLaunchParams: " + "checkFirstInstall");
        VirtualOperatorNative.INSTANCE.checkInstallOrUpdate(searchPaths, pkg, userId, true);
        launchStep.run();
    }

    private void reportVmLaunch() {
        BiReportManager.with(AppGlobal2.getContext())
                .put("da_pkg", targetPackage)
                .put("da_uid", userId)
                .put("da_launch_status", "通过VM接口启动")
                .put("da_launch_position", intentFrom != 2 ? "快捷方式ICON" : "主界面ICON")
                .put("da_app_type", "独立分身")
                .report("da_launch_app");
    }

    // Android Q+ 需要请求安装来源
    private Dialog getInstallSourceDialog() {
        Log.d(TAG, "obtainInstallSource: ");
        if (installSourceDialog != null) {
            return installSourceDialog;
        }
        // Lollipop and later use the Material light alert theme. Older versions use the Holo
        // dialog theme without an action bar.
        int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Material_Light_Dialog_Alert : android.R.style.Theme_Holo_Dialog_NoActionBar;
        this.installSourceDialog = new AlertDialog.Builder(this, mode).setMessage("需要同意授权“允许安装应用”权限，否则将导致应用资料缺失，无法运行。")
                .setTitle("提示").setCancelable(false).setNegativeButton("暂不", (di, w) -> {
                    finishWithReason(1);
                }).setPositiveButton("同意授权", (di, which) -> {
                    Uri mPackageURI = Uri.parse("package:" + getApplication().getPackageName());
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, mPackageURI);
                    startActivityForResult(intent, REQUEST_APP_SOURCE);
                }).create();

        return this.installSourceDialog;
    }

    /**
     * The reason is only logged. When the main package opened this activity, RESULT_OK is set so
     * that the caller gets a result.
     */
    private void finishWithReason(int reason) {
        Log.d(TAG, "finish: " + reason + ", " + intentFrom);
        if (intentFrom == 2) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        Log.d(TAG, "finish: ");
    }

    /**
     * The dialog is built once and cached. "Not now" finishes with reason 2, and "agree" hands
     * over to requestStoragePermission.
     */
    private Dialog getSdcardDialog() {
        Log.d(TAG, "obtainSdcard: ");
        if (sdcardDialog != null) {
            return sdcardDialog;
        }
        int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Material_Light_Dialog_Alert : android.R.style.Theme_Holo_Dialog_NoActionBar;
        this.sdcardDialog = new AlertDialog.Builder(this, mode)
                .setMessage("需要同意授权访问“存储权限”，若不授权将导致分身应用无法正常运行。")
                .setTitle("提示").setCancelable(false)
                .setNegativeButton("暂不", (di, w) -> {
                    finishWithReason(2);
                }).setPositiveButton("同意授权",
                        (di, w) -> requestStoragePermission(di, w)).create();

        return this.sdcardDialog;
    }

    private void requestStoragePermission(DialogInterface dialogInterface, int i) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // After a permanent denial, the runtime dialog would not appear again, so the
            // app-details settings screen is opened instead. Otherwise READ_EXTERNAL_STORAGE is
            // requested normally.
            if (permissionDeniedPermanently) {
                Uri mPackageURI = Uri.parse("package:" + getApplication().getPackageName());
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, mPackageURI);
                startActivityForResult(intent, REQUEST_DETAIL);
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERM_SDCARD);
            }
        }
    }

    private void requestInstallPermission() {
        Log.d(TAG, "requestInstallSource: ");
        // Only Q and later ask for the unknown-sources grant. Earlier versions, or an existing
        // grant, go straight to launchApp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android Q+需要处理授权
            if (!getPackageManager().canRequestPackageInstalls()) {
                getInstallSourceDialog().show();
            } else {
                launchApp();
            }
        } else {
            launchApp();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult: ");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant continues to the install-source step. A denial records whether the system will
        // still show the prompt, then shows the storage dialog again, so the user can only go on
        // or finish.
        if (requestCode == REQUEST_PERM_SDCARD && grantResults != null && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestInstallPermission();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    permissionDeniedPermanently = !shouldShowRequestPermissionRationale(permissions[0]);
                }
                getSdcardDialog().show();
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: " + requestCode + ", " + resultCode + ", notFound = " + notFound + ", " + data
                + ", hasNewVersion = " + hasNewVersion + ", isForceUpdate = " + isForceUpdate);
        super.onActivityResult(requestCode, resultCode, data);
        // When the user returns from the unknown-sources screen on O and later, the grant is
        // checked again, which either launches or shows the dialog once more.
        if (requestCode == REQUEST_APP_SOURCE) { // 应用安装来源的请求
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {   // API26+
                requestInstallPermission();
            }
        } else if (requestCode == REQUEST_DETAIL) { // 权限设置
            requestSdcardPermission();
        } else if (requestCode == REQUEST_MIRROR) { // 分身打开
            // 有新版本而用户取消更新时，重新打开分身应用
            if (hasNewVersion && data == null) {
                Log.d(TAG, "onActivityResult: " + "update user chose cancel, need restart");
                launchApp();
                return;
            }

            BiReportManager.with(AppGlobal2.getContext()).put("da_pkg", packageName)
                    .put("da_uid", userId)
                    .put("da_launch_status", resultCode == RESULT_OK ? "和主包交互_打开" : "和主包交互_取消")
                    .put("da_launch_position", "快捷方式ICON")
                    .put("da_app_type", "独立分身")
                    .report("da_launch_app");

            // restoreBiInfo returning true means VIP status was just revoked. The install check
            // and dispatch are then rerun so that the non-VIP branch is chosen.
            if (data != null && data.getExtras() != null) {
                boolean toLaunchHost = restoreBiInfo(data);
                Log.d(TAG, "onActivityResult: " + "toLaunchDualaid = " + toLaunchHost);
                if (toLaunchHost) {
                    runInstallCheck();
                    return;
                }
            }
            // A successful result with extras carries the launch parameters, which are parsed and
            // launched.
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                parseIntentAndLaunch(data);
            } else {
                if (notFound) {
                    if (!notFound) {
                        finishWithReason(7);
                    }
                } else {
                    // For a result without usable parameters: "finish", or a fromFlag of 0, ends
                    // the activity. A positive fromFlag asks again, forcing the direct VM path
                    // unless this was a shortcut update check. A negative fromFlag finishes with
                    // reason 12, and missing extras also ask again.
                    boolean isShortcutCheckUpdate = VirtualOperatorNative.INSTANCE.getConfig().isShortcutCheckUpdate();
                    if (data != null && data.getExtras() != null) {
                        boolean isFinish = data.getBooleanExtra("finish", false);
                        int fromFlag = data.getIntExtra("fromFlag", 0);
                        Log.d(TAG, "onActivityResult: " + "finish = " + isFinish + ", fromFlag = " + fromFlag);
                        if (isFinish || fromFlag == 0) {    // 结束
                            finishWithReason(6);
                        } else if (fromFlag > 0) {  // 重新拉起分身
                            requestLaunchParams(!isShortcutCheckUpdate);
                        } else {
                            finishWithReason(12);
                        }
                    } else {
                        requestLaunchParams(!isShortcutCheckUpdate);
                    }
                }
            }
        }
    }

    /**
     * Parsing into a JSONObject only validates the string; the raw string is what gets stored. For
     * shortcut launches the config is refreshed from it. The method returns true only when isVip
     * was true and the refreshed config says otherwise, and it sets isVip to false in that case.
     * Empty or invalid input returns false.
     */
    private boolean restoreBiInfo(Intent data) {
        // 获取 BI 信息
        String biInfo = data.getStringExtra("biInfo");
        Logger.log(TAG, "retoreBiInfo: " + "biInfo = " + biInfo);
        if (!TextUtils.isEmpty(biInfo)) {
            try {
                // 校验是否为合法 JSON
                JSONObject jo = new JSONObject(biInfo);
                AppGlobal2.putString(AppGlobal2.prefsName, AppGlobal2.keyBiInfo, biInfo);
                Log.d(TAG, "retoreBiInfo: " + "intentFrom = " + intentFrom);
                if (intentFrom != 2) {
                    VirtualOperatorNative.INSTANCE.getConfig().refreshLocalInfo(getApplicationContext(), biInfo);
                    if (isVip && !VirtualOperatorNative.INSTANCE.getConfig().isVip()) {
                        isVip = false;
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Missing extras default to 0 for the numbers, null for paths, and true for userAgree. A
     * refusal launches the service package's launcher and finishes with reason 3, and extras that
     * are null finish with reason 4.
     */
    private void parseIntentAndLaunch(Intent data) {
        long attribute = data.getLongExtra("attribute", 0);
        long attribute2 = data.getLongExtra("attribute2", 0);
        int sandbox = data.getIntExtra("sandbox", 0);
        String[] searchPaths = data.getStringArrayExtra("paths");
        boolean userAgree = data.getBooleanExtra("userAgree", true);

        Logger.log(TAG, "parseIntentAndLaunch: " + "userAgree = " + userAgree
                + ", " + sandbox + ", " + Long.toHexString(attribute)
                + ", " + Long.toHexString(attribute2) + ", " + Arrays.toString(searchPaths));
        if (!userAgree) {   // 用户拒绝授权，拉起主包入口
            String servicePackageName = VirtualOperatorNative.INSTANCE.getConfig().getServicePackageName();
            Logger.log(TAG, "parseIntentAndLaunch: " + "servicePackageName = " + servicePackageName);
            startActivity(getPackageManager().getLaunchIntentForPackage(servicePackageName));
            finishWithReason(3);
            return;
        }

        Bundle bundle = data.getExtras();
        if (bundle == null) {
            finishWithReason(4);
            return;
        }

        // startPlugin runs on a pool thread. The captured Bundle supplies the callback binder once
        // the launch finishes.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            launchWithParams(attribute, attribute2, sandbox, searchPaths, bundle);
        });
    }

    private void launchWithParams(long attribute, long attribute2, int sandbox, String[] searchPaths, Bundle bundle) {
        // Unlike startVmLaunch, all three keys are always present here, even when their values are
        // 0.
        Map<String, Object> map = new HashMap<>();
        map.put("attribute", attribute);
        map.put("attribute2", attribute2);
        map.put("sandbox", sandbox);
        reportVmLaunch();
        VirtualOperatorNative.INSTANCE.startPlugin(map, targetPackage, searchPaths, new ActivityLaunchCallback() {
            @Override
            public void onLaunch(String packageName, int userId, int error) {
                onLaunchWithBundle(packageName, userId, error, bundle);
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, String data, int extras) {
                Log.d(TAG, "onActivityResult: " + "requestCode = "
                        + requestCode + ", " + resultCode + ", " + data + ", " + extras);
            }

            @Override
            public void onInfoCallBack(String info) {
                Log.d(TAG, "onInfoCallBack: " + info);
            }
        });
    }

    /**
     * The callback binder comes from the result bundle's "binder" extra, not from launchCallback.
     * The report uses the config's user id rather than the callback's, and the activity finishes
     * with reason 5 on the UI thread.
     */
    private void onLaunchWithBundle(String packageName, int userId, int error, Bundle bundle) {
        ActivityLaunchCallback callback = BinderWrapper.asInterface(bundle.getBinder("binder"),
                ActivityLaunchCallback.class);
        int mirrorUserId = VirtualOperatorNative.INSTANCE.getConfig().userId;
        Logger.log(TAG, "parseIntentAndLaunch onLaunch: " + packageName + ", " + userId + ", " + error + ", " + mirrorUserId);
        if (error >= 0) {
            AppGlobal2.markLaunched();
            launchSucceeded = true;
        }
        BiReportManager launchApp = BiReportManager.with(AppGlobal2.getContext())
                .put("da_pkg", targetPackage)
                .put("da_uid", mirrorUserId)
                .put("da_flags", AppGlobal2.getLaunchFlags(AppGlobal2.getContext(), targetPackage, 0))
                .put("da_launch_status", error >= 0 ? "启动分身成功" : "启动分身失败")
                .put("da_launch_position", intentFrom != 2 ? "快捷方式ICON" : "主界面ICON")
                .put("da_app_type", "独立分身");
        try {
            PackageInfo packageInfo = PMC.getInstance().getPackageInfoAsUser(0, targetPackage, 0);
            if (packageInfo != null) {
                launchApp.put("da_ver", packageInfo.versionName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        launchApp.reportImmediately("da_launch_app");
        if (callback != null) {
            try {
                callback.onLaunch(packageName, userId, error);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        runOnUiThread(this::finishLaunchFlow);
    }

    private void finishLaunchFlow() {
        finishWithReason(5);
    }

    /**
     * Built once and cached, so the first call's package and label stay fixed even if a later call
     * passes different ones. "Not now" finishes with reason 8, and for the wechatPackage target it
     * also sends a report first.
     */
    private Dialog getInstallDialog(String hostPackageName, String hostName) {
        Log.d(TAG, "obtainInstall: " + hostPackageName + ", " + hostName);
        if (installDialog != null) {
            return installDialog;
        }
        String message = "您尚未安装" + hostName + "，无法启动" + VirtualOperatorNative.INSTANCE.getConfig().appName + "，请先安装后再尝试启动。";
        int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Material_Light_Dialog_Alert : android.R.style.Theme_Holo_Dialog_NoActionBar;
        this.installDialog = new AlertDialog.Builder(this, mode).setMessage(message).setTitle("分身启动失败")
                .setCancelable(false).setNegativeButton("暂不", (di, w) -> {
                    if (TextUtils.equals(hostPackageName, AppGlobal2.wechatPackage)) {
                        BiReportManager.with(AppGlobal2.getContext()).put("da_pkg", hostPackageName)
                                .put("da_uid", userId)
                                .put("da_launch_status", "弹窗提示用户下载微信内置导入-暂不")
                                .put("da_launch_position", intentFrom != 2 ? "快捷方式ICON" : "主界面ICON")
                                .put("da_app_type", "独立分身")
                                .report("da_launch_app");
                    }
                    finishWithReason(8);
                }).setPositiveButton("立即安装", (di, which) -> {
                    if (TextUtils.equals(hostPackageName, AppGlobal2.wechatPackage)) {
                        BiReportManager.with(AppGlobal2.getContext()).put("da_pkg", hostPackageName)
                                .put("da_uid", userId)
                                .put("da_launch_status", "弹窗提示用户下载微信内置导入-立即安装")
                                .put("da_launch_position", intentFrom != 2 ? "快捷方式ICON" : "主界面ICON")
                                .put("da_app_type", "独立分身")
                                .report("da_launch_app");
                    }
                    // For the wechatPackage target with config user 0, the dialog triggers an
                    // in-app download and install on the IO executor. Any other case opens an app
                    // store and finishes with reason 9.
                    if (TextUtils.equals(hostPackageName, AppGlobal2.wechatPackage) && VirtualOperatorNative.INSTANCE.getConfig().userId == 0) {
                        progressDialog = new DownloadDialog.DownloadDialogBuilder()
                                .setHint("耐心等待，微信应用更新中...")
                                .setTitle("正在安装")
                                .setProgress(0)
                                .setMax(100)
                                .setCancelable(false).build(this.context);
                        AsyncExecutor.runOnIo(() -> downloadWechatIfNeeded(hostPackageName));
                    } else {
                        openMarket(this.context, hostPackageName);
                        finishWithReason(9);
                    }
                }).create();

        return this.installDialog;
    }

    /**
     * Runs on the IO executor. A local APK is installed first, and a download is tried only when
     * no local APK exists. With no network it reports the failure, shows a toast, and leaves the
     * activity open.
     */
    private void downloadWechatIfNeeded(String pkg) {
        if (!installFromData()) {
            if (!DeviceInfo.isNetworkAvailable(context)) {
                BiReportManager.with(AppGlobal2.getContext())
                        .put("da_pkg", pkg)
                        .put("da_uid", userId)
                        .put("da_launch_status", "内置微信下载失败")
                        .put("da_launch_position", intentFrom != 2 ? "快捷方式ICON" : "主界面ICON")
                        .put("da_download_fail_reason", "network_error")
                        .put("da_app_type", "独立分身")
                        .report("da_launch_app");
                uiHandler.post(() -> Toast.makeText(this.context, "网络连接失败，请检查网络后重试", Toast.LENGTH_SHORT).show());
                return;
            }
            // The APK is fetched from a fixed path under CommonData.cdnServer, and
            // checkInstalledApk retries the local install once the download has been renamed into
            // place.
            String url = CommonData.cdnServer + "/origapk/3rdapk/upbit/127867/e866cf5dddf21387b735af4c8cde62f9.apk";
            downloadMirrorApp(url, this::checkInstalledApk);
        }
    }

    private void checkInstalledApk() {
        installFromData();
    }

    /**
     * needCopy is only logged. The result comes solely from installFromLocalApk, which is true
     * when the APK file exists.
     */
    private boolean installFromData() {
        boolean needCopy = FilePaths.checkNeedCopyApk(context, AppGlobal2.wechatPackage, "base.apk");
        Log.d(TAG, "installApkInData: exist = " + needCopy);

        return installFromLocalApk();
    }

    /**
     * A zero tick starts the progress chain only when the install dialog exists. The APK path
     * array has two slots with the second left null. After the install, the package flags are set,
     * hasInstalled is set, and onWechatInstalled is posted. The method returns exists() read again
     * after the install.
     */
    private boolean installFromLocalApk() {
        String speedProfilePath = FilePaths.getSpeedProfilePath(context, AppGlobal2.wechatPackage)
                + "base.apk";
        File profile = new File(speedProfilePath);
        FileUtil.check(profile);
        if (profile.exists() && progressDialog != null) {
            Message message = uiHandler.obtainMessage(100);
            message.arg1 = 0;
            uiHandler.sendMessage(message);
        }
        if (profile.exists()) {
            BiReportManager.with(AppGlobal2.getContext())
                    .put("da_pkg", packageName)
                    .put("da_uid", userId)
                    .put("da_launch_status", "开始安装内置导入微信")
                    .put("da_launch_position", intentFrom != 2 ? "快捷方式ICON" : "主界面ICON")
                    .put("da_app_type", "独立分身")
                    .report("da_launch_app");
            String[] apkPaths = new String[2];
            apkPaths[0] = profile.getAbsolutePath();
            VirtualOperatorNative.INSTANCE.checkFirstInstall(apkPaths, AppGlobal2.wechatPackage, 0);
            PMC.getInstance().setPackageFlags(0, AppGlobal2.wechatPackage,
                    Intent.FLAG_ACTIVITY_NEW_TASK, false);
            hasInstalled = true;
            uiHandler.post(this::onWechatInstalled);
        } else {
            Log.e(TAG, "installSpeedProfile: " + "file not exist = " + speedProfilePath);
        }
        return profile.exists();
    }

    /**
     * Stops the progress chain before setting 100, so a late tick cannot reopen or move the
     * dialog. It then reports and reruns the install check, which now finds the target in the
     * engine.
     */
    private void onWechatInstalled() {
        if (progressDialog != null) {
            uiHandler.removeMessages(100);
            progressDialog.setProgress(100);
            progressDialog.dismiss();
        }
        BiReportManager.with(AppGlobal2.getContext())
                .put("da_pkg", packageName)
                .put("da_uid", userId)
                .put("da_flags", AppGlobal2.getLaunchFlags(AppGlobal2.getContext(), packageName, 0))
                .put("da_launch_status", "内置导入微信安装完成")
                .put("da_launch_position", intentFrom != 2 ? "快捷方式ICON" : "主界面ICON")
                .put("da_app_type", "独立分身")
                .report("da_launch_app");
        runInstallCheck();
    }

    /**
     * Downloads into a ".tmp" file next to the target and renames it only on success, so a partial
     * download never takes the base.apk name. If the rename fails, postStep never runs.
     */
    private void downloadMirrorApp(String apkUrl, Runnable postStep) {
        String speedProfilePath = FilePaths.getApkDownloadPath(context, AppGlobal2.wechatPackage)
                + "base.apk";
        File target = new File(speedProfilePath);
        File tempFile = new File(target.getAbsolutePath() + ".tmp");

        Log.d(TAG, "downloadMirrorApp: url=" + apkUrl + ", " + tempFile.getAbsolutePath());
        FileDownloader.download(context.getApplicationContext(), apkUrl, tempFile, new FileDownloader.DownloadListener() {
            private DownloadDialog dialog;

            @Override
            public void onStart() {
                Log.d(TAG, "onStart: ");
                dialog = new DownloadDialog.DownloadDialogBuilder()
                        .setHint("下载中，请耐心等待")
                        .setProgress(0)
                        .setMax(100)
                        .setCancelable(false).build(context);
                dialog.show();
            }

            @Override
            public void onSuccess(String path) {
                Log.d(TAG, "onSuccess: " + path);
                File tempFile = new File(path);
                if (tempFile.exists()) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    Toast.makeText(context, "下载成功", Toast.LENGTH_SHORT).show();
                    // postStep runs only if the rename succeeded and postStep is not null. It is
                    // then handed to the IO executor.
                    boolean move = tempFile.renameTo(new File(target.getAbsolutePath()));
                    Log.d(TAG, "onSuccess: " + "renameTo = " + move);
                    if (move) {
                        if (postStep != null) {
                            BiReportManager.with(AppGlobal2.getContext())
                                    .put("da_pkg", packageName)
                                    .put("da_uid", userId)
                                    .put("da_launch_status", "内置微信下载成功")
                                    .put("da_launch_position", intentFrom != 2 ? "快捷方式ICON" : "主界面ICON")
                                    .put("da_app_type", "独立分身")
                                    .report("da_launch_app");
                            AsyncExecutor.runOnIo(postStep);
                        }
                    }
                }
            }

            @Override
            public void onProgress(int progress) {
                Log.d(TAG, "onProgress: " + progress);
                if (dialog != null) {
                    dialog.setProgress(progress);
                }
            }

            @Override
            public void onFailed(String error) {
                // The temp file is deleted inside the log call. A failure shows a toast, reports
                // the error string, and finishes the activity.
                Log.d(TAG, "onFailed: " + error + ", " + tempFile.delete());
                Toast.makeText(context, "下载失败", Toast.LENGTH_LONG).show();
                if (dialog != null) {
                    dialog.dismiss();
                }
                BiReportManager.with(AppGlobal2.getContext())
                        .put("da_pkg", packageName)
                        .put("da_uid", userId)
                        .put("da_launch_status", "内置微信下载失败")
                        .put("da_launch_position", intentFrom != 2 ? "快捷方式ICON" : "主界面ICON")
                        .put("da_download_fail_reason", error)
                        .put("da_app_type", "独立分身")
                        .report("da_launch_app");
                finish();
            }
        });
    }

    public void openMarket(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        List<ResolveInfo> appStores = context.getPackageManager().queryIntentActivities(intent, 0);
        // When at least one activity handles the market link, a chooser is shown. Otherwise a
        // direct start is tried, and any failure is ignored.
        if (appStores.size() > 0) {
            Intent result = Intent.createChooser(intent, "选择应用商店");
            result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(result);
        } else {
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Log.d(TAG, "requestMarket: uri = " + uri);
            intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (Throwable thr) {
            }
        }
    }

    /**
     * super is not called, so the back key does nothing while this launch activity is showing.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed: ");
    }

    /**
     * 是否是360加固.
     */
    public boolean isQihooShell(String hostPkg, int userId) {
        boolean stub = false;
        try {
            ApplicationInfo ai = PMC.getInstance().getApplicationInfoAsUser(userId, hostPkg, 0);
            if (ai != null) {
                Log.d(TAG, "isQihooShell: " + ai.className);
            }
            if (ai != null && isQihooStub(ai)) {
                stub = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "isQihooShell: " + "result = " + stub);
        return stub;
    }

    private boolean isQihooStub(ApplicationInfo ai) {
        return ai.className != null && (ai.className.startsWith("com.qihoo.util.StubApp")
                || ai.className.startsWith("com.stub.StubApp"));
    }

    /**
     * Builds a GET request with seven URL-encoded query parameters. Success and failure both end
     * in scheduleInstallCheck, so the launch goes on even when the upgrade query fails.
     */
    private void checkEngineUpgrade(Context context) {
        StringBuilder sb = new StringBuilder(CommonData.server + "/apiservice/app/engineUpgrade");

        sb.append("?");
        String mainPackage = VirtualOperatorNative.INSTANCE.getConfig().getServicePackageName();
        sb.append("mainPkg=" + urlEncode(mainPackage));

        sb.append("&");
        String subPackage = context.getPackageName();
        sb.append("subPkg=" + urlEncode(subPackage));

        sb.append("&");
        String innerPackage = VirtualOperatorNative.INSTANCE.getConfig().getMirrorPackageName();
        sb.append("innerPkg=" + urlEncode(innerPackage));

        sb.append("&");
        sb.append("chid=" + urlEncode(VirtualOperatorNative.INSTANCE.getConfig().mainChannelId));

        sb.append("&");
        sb.append("subchid=" + urlEncode(VirtualOperatorNative.INSTANCE.getConfig().subChannelId));

        sb.append("&");
        sb.append("ver=" + urlEncode(String.valueOf(AppGlobal2.getApkVersion())));

        sb.append("&");
        sb.append("verName=" + urlEncode(AppGlobal2.getVersionName()));

        String url = sb.toString();
        Logger.log(TAG, "checkHasNewVersion: " + "url = " + url);
        HttpClient.getInstance().get(url, new HttpClient.ReportCallback() {
            @Override
            public void onSuccess(String response) {
                parseUpgradeResponse(response);
            }

            @Override
            public void onFailed(String error) {
                Log.e(TAG, "onFailed: " + error);
                scheduleInstallCheck();
            }
        });
    }

    private void parseUpgradeResponse(String info) {
        Log.d(TAG, "onSuccess: " + info);

        if (!TextUtils.isEmpty(info)) {
            try {
                JSONObject jo = new JSONObject(info);
                int code = jo.optInt("code");
                // Only code 1 with a data object is read. For example, ver 120 against a current
                // version of 118 with isForce 2 sets hasNewVersion and isForceUpdate. An equal or
                // lower ver leaves both flags false, although updateContent is still stored.
                if (code == 1) {    // 获取到版本信息
                    JSONObject dataJo = jo.optJSONObject("data");
                    if (dataJo != null) {
                        int newVersion = dataJo.optInt("ver");
                        String newVersionName = dataJo.optString("verName");
                        updateContent = dataJo.optString("updateContent");
                        int isForce = dataJo.optInt("isForce");
                        Log.d(TAG, "onSuccess: " + "newVersion = " + newVersion + ", " + newVersionName + ", " + isForce
                                + ", " + updateContent);

                        if (newVersion > AppGlobal2.getApkVersion()) { // 有新版本
                            hasNewVersion = true;
                            isForceUpdate = isForce == 2;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception thr) {
                thr.printStackTrace();
            }
        }
        // Runs whether or not parsing succeeded, so a bad or empty reply still continues the
        // launch.
        scheduleInstallCheck();
    }

    private void scheduleInstallCheck() {
        // Posting keeps the dialog and launch checks on the main looper, whatever thread delivers
        // the HTTP callback.
        uiHandler.post(this::runPendingInstallCheck);
    }

    private void runPendingInstallCheck() {
        if (!checkWechatInnerInstall()) {
            runInstallCheck();
        }
    }

    /**
     * Returns "" when encoding fails. A null param makes URLEncoder throw, which the generic catch
     * turns into "".
     */
    private String urlEncode(String param) {
        String result = "";
        try {
            result = URLEncoder.encode(param, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception thr) {
            thr.printStackTrace();
        }
        return result;
    }
}
