/*
 * Drives the app's launch path end to end under Robolectric. It seeds the server's data directory
 * from stubs/server/data, installs the host and a clone at version 5 in the shadow package
 * manager, marks the install as not new, and launches MainActivity from its launcher intent.
 * MainActivity is expected to start an activity for result; the test answers with a Bundle holding
 * a binder-wrapped ActivityLaunchCallback plus "sandbox" and "attribute" extras. It then waits for
 * the activity to finish and prints what the engine and the server hold. Beyond the assertion
 * inside each waitFor it checks nothing, so its output is the printed trace.
 */
package com.quadatix.mirror.plugin;

import static com.quadatix.mirror.plugin.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import c10.xamerifeerf.std.moc.x560f85.x0.R;

import com.quadatix.mirror.plugin.wra.PMC;
import com.quadatix.virutal.api.binder.BinderWrapper;
import com.quadatix.virutal.api.virtual.ActivityLaunchCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * The start: does the host's part and no more. Run it with
 * {@code mvn -B -q test -Dtest=StartExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // reset deletes upgrade.json, vm.json and reports.log from the same data directory, so it
        // runs before the copy; run after, it would remove copied files of those names.
        reset();
        Path source = new File("stubs/server/data").toPath();
        try (Stream<Path> files = Files.walk(source)) {
            // Only regular files are copied, and directories are recreated from each file's
            // parent, so empty source directories are not reproduced. A file such as
            // stubs/server/data/vm/a.jar lands at data/vm/a.jar.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path target = data.toPath().resolve(source.relativize(file).toString());
                Files.createDirectories(target.getParent());
                Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        System.out.println("stand-in server: " + server.baseUrl());
        // These run before buildActivity, so the activity's create, start and resume already see
        // the installed packages and the old first-launch time.
        installHost();
        installClone(5);
        firstLaunchedYesterday();

        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The one-slot array lets the lambda keep what it found. The null check comes first
        // because waitFor evaluates the condition once more for its assertion, and
        // getNextStartedActivityForResult would otherwise consume a further entry and return null.
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        waitFor(() -> request[0] != null
                || (request[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        System.out.println("screen: launch view "
                + (activity.findViewById(R.id.rl_root).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("request to the host app: " + request[0].intent + " " + request[0].intent.getExtras());

        // The reply: the callback travels as a binder under the key "binder". onLaunch only
        // prints, and the other two callbacks ignore their input.
        Bundle answer = new Bundle();
        answer.putBinder("binder", BinderWrapper.asBinder(new ActivityLaunchCallback() {
            @Override
            public void onLaunch(String packageName, int userId, int error) {
                System.out.println("host app hears onLaunch: " + packageName + ", user " + userId + ", error " + error);
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, String data, int extras) {
            }

            @Override
            public void onInfoCallBack(String info) {
            }
        }, ActivityLaunchCallback.class));
        Intent result = new Intent().putExtras(answer).putExtra("sandbox", 1).putExtra("attribute", 0x1000L);
        // The captured request intent is passed back so that the result is delivered as the answer
        // to that exact request.
        shadowOf(activity).receiveResult(request[0].intent, Activity.RESULT_OK, result);
        // waitFor polls up to 500 rounds, each idling the looper 20 ms and sleeping 20 ms, about
        // 10 s. advance(3) then moves the clock 3 s so that delayed work also runs before the
        // state is read.
        waitFor(activity::isFinishing);
        advance(3);

        PMC engine = PMC.getInstance();
        System.out.println("screen: MainActivity finished = " + activity.isFinishing());
        System.out.println("engine: loaded = " + engine.isLoaded() + ", started = " + engine.getStarted());
        System.out.println("engine: " + CLONE + " " + engine.getSandboxAndFlags(0, CLONE));
        System.out.println("engine jar from the server: version "
                + com.quadatix.mirror.plugin.apkinfo.ApkInfoUser.getServerCompVersion(app()));
        // Prints every line the server recorded during the run.
        for (String line : server.reports()) {
            System.out.println("server got: " + line);
        }
    }
}
