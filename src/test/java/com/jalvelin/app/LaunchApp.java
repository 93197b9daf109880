/*
 * Launches MainActivity under Robolectric as a manual check rather than a real test. An optional
 * -Dserver property first saves the server URL. After 3 s of main-looper time it prints the server
 * in use, whether the WebView or the server panel is showing, the last URL the WebView loaded and
 * the title of any open dialog. It asserts nothing, so it fails only if startup throws.
 */
package com.jalvelin.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as Android would, with Robolectric as its host:
 * mvn -q test -Dtest=LaunchApp -Dserver=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() {
        String server = System.getProperty("server");
        // An absent or empty property leaves whatever server URL is already configured.
        if (server != null && !server.isEmpty()) {
            ServerConfig.saveBaseUrl(RuntimeEnvironment.getApplication(), server);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // Read only when it is showing; a dismissed dialog is reported as "ninguno".
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Servidor: " + ServerConfig.getBaseUrl(activity));
        System.out.println("Pantalla: " + (activity.getWebView().getVisibility() == View.VISIBLE ? "WebView" : "panel del servidor"));
        System.out.println("WebView cargó: " + shadowOf(activity.getWebView()).getLastLoadedUrl());
        System.out.println("Diálogo: " + (dialog != null && dialog.isShowing()
                ? shadowOf(dialog).getTitle() : "ninguno"));
    }
}
