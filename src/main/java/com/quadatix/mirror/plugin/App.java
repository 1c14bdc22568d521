package com.quadatix.mirror.plugin;

import android.app.Application;

import com.quadatix.mirror.plugin.report.ReportUtils;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppGlobal2.init(this);
        PluginProcess.init(this);
        VirtualOperatorNative.INSTANCE.initConfig(this);
        ReportUtils.preInitUmeng(this);
    }

    /**
     * Makes the engine jar ready and loads it; MainActivity calls this before it starts the engine.
     */
    public void checkNeedInstallVM() {
        VirtualLibLoader.getInstance(this).loadVm(this);
    }
}
