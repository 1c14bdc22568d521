package com.quadatix.mirror.plugin;

import android.app.Application;

import com.quadatix.mirror.plugin.report.ReportUtils;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppGlobal2.init(this);
        PluginProcess.init(this);
        VON.INSTANCE.initHost(this);
        ReportUtils.preInitUmeng(this);
    }

    /**
     * Makes the engine jar ready and loads it; MainActivity calls this before it starts the engine.
     */
    public void checkNeedInstallVM() {
        VLL.getInstance(this).loadVm(this);
    }
}
