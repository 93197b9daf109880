/*
 * Provides shared setup for the app's Robolectric tests. It can build MainActivity through its
 * whole startup lifecycle, drive the paused main looper, call bridge methods and private activity
 * methods by reflection, read and answer the last permission request, and find the newest open
 * AlertDialog. Subclasses call start() first, because every helper that reads the activity field
 * depends on it.
 */
package com.jalvelin.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** What the app's tests share: MainActivity as Robolectric builds it, its bridge, dialogs and permission answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String FINE = android.Manifest.permission.ACCESS_FINE_LOCATION;
    static final String COARSE = android.Manifest.permission.ACCESS_COARSE_LOCATION;
    static final String BACKGROUND = android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;

    /**
     * Robolectric supplies a fresh application for each test, so preferences and permission grants
     * do not leak between tests.
     */
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * The same file name and mode that LocationService reads user_id from.
     */
    SharedPreferences prefs() {
        return app.getSharedPreferences("JalveLin", Context.MODE_PRIVATE);
    }

    void notFirstRun() {
        // commit writes synchronously, so the flag is stored before a following start() builds the
        // activity.
        prefs().edit().putBoolean("isFirstRun", false).commit();
    }

    MainActivity start() {
        // setup() takes the activity through create, start and resume. Each call replaces
        // controller and activity, and an earlier activity stays alive until the test finishes it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every posted task that falls due
        // in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until a background thread's work shows. */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times with 20 ms sleeps, about 10 s, and idles the main looper each time
        // so results posted back from worker threads run. The test fails if the condition is still
        // false.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    ShadowWebView web() {
        return shadowOf(activity.getWebView());
    }

    /** Calls a method of the object that MainActivity adds to the WebView as "Android". */
    Object bridge(String name, Object... args) throws Exception {
        // getMethods lists only public methods and matches by name alone, so for an overloaded
        // name the first one found is called.
        Object bridge = web().getJavascriptInterface("Android");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    Object call(String name) throws Exception {
        // getDeclaredMethod with no parameter types finds only no-argument methods, including
        // private ones.
        Method m = MainActivity.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(activity);
    }

    String[] requested() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Returns null when the activity has requested nothing, which tests use to assert that no
        // request was made.
        return request == null ? null : request.requestedPermissions;
    }

    /** Answers the pending permission request as Android does. */
    void answer(boolean granted) {
        // Every permission in the last request gets the same answer.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The grant or denial is also stored in the shadow application, so later permission checks
        // agree with the answer.
        if (granted) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(request.requestedPermissions);
        }
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The answer is delivered through the activity-result route that requestPermissions uses,
        // carrying the original request code.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, answer);
        // Runs whatever the result callback posted, such as the next step of a flow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest dialog still on screen. */
    AlertDialog dialog() {
        // The shown list also holds dismissed dialogs, so it is scanned from the newest entry and
        // only a showing AlertDialog is returned.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    String dialogTitle() {
        AlertDialog dialog = dialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    void click(int button) {
        // Requires a showing AlertDialog; button is one of the AlertDialog.BUTTON_ constants.
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
