package com.quadatix.mirror.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Runs in a process of its own: ends the app's other processes and starts the launcher again.
 */
public class DummyActivity3 extends Activity {

    public static void start(Context context) {
        Intent intent = new Intent(context, DummyActivity3.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VirtualLibLoader.killAllProcessAndReStart(this);
        finish();
    }
}
