/*
 * Shows a confirmation page before the app is uninstalled and reports a page-created event, then
 * one click event for whichever control the user picks. The keep button and the top-left back
 * image both finish the page. The uninstall button starts the system uninstall flow for this app's
 * own package, and the back key falls through to the default behavior. Every event carries the
 * same page name under da_activity.
 */
package com.quadatix.mirror.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import c10.xamerifeerf.std.moc.x560f85.x0.R;

//卸载分身 之前的确认页面
public class UninstallSureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uninstall_sure);

        String pageName = "卸载分身提示";

        //页面实例化埋点
        BiReportManager.with(AppGlobal2.getApplication()).put("da_activity", pageName).put("da_ui_event_name", "onCreate").report("da_ui_activity_event");

        findViewById(R.id.not_uninstall).setOnClickListener(v -> onKeepInstalledClick(pageName, v));
        findViewById(R.id.iv_back).setOnClickListener(v -> onBackClick(pageName, v));
        findViewById(R.id.uninstall_still).setOnClickListener(v -> onUninstallClick(pageName, v));
    }

    //点击 “暂不卸载”
    private void onKeepInstalledClick(String pageName, View view) {
        //按钮点击埋点
        BiReportManager.with(AppGlobal2.getApplication()).put("da_activity", pageName).put("da_view", pageName + "-暂不卸载").report("da_click");

        //关闭当前页
        finish();
    }

    //点击 “左上角Back”
    private void onBackClick(String pageName, View view) {
        //按钮点击埋点
        BiReportManager.with(AppGlobal2.getApplication()).put("da_activity", pageName).put("da_view", pageName + "-左上角Back").report("da_click");

        //关闭当前页
        finish();
    }

    //点击 “仍要卸载”
    private void onUninstallClick(String pageName, View view) {
        //按钮点击埋点
        BiReportManager.with(AppGlobal2.getApplication()).put("da_activity", pageName).put("da_view", pageName + "-仍要卸载").report("da_click");

        //仍要卸载分身
        Uri uri = Uri.parse("package:" + getPackageName());
        // ACTION_DELETE with a package: URI asks the system to uninstall that package. This page
        // is not finished, so it is still shown if the user cancels.
        Intent intent = new Intent(Intent.ACTION_DELETE, uri);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Same literal as in onCreate, so these click events share the page's da_activity value.
        String pageName = "卸载分身提示";

        //按钮点击埋点
        BiReportManager.with(AppGlobal2.getApplication()).put("da_activity", pageName).put("da_view", pageName + "-Back键").report("da_click");

        super.onBackPressed();
    }
}
