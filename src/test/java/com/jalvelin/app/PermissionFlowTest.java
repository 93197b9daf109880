/*
 * Drives MainActivity's permission flows through dialogs and simulated system answers. The
 * first-run wizard must ask for notifications, then fine and coarse location, then background
 * location behind a dialog, then the camera, and end with the battery dialog and a toast; "later"
 * ends it at once. Ordinary starts ask only for what is missing, explain a denied location
 * permission and start tracking once it is granted. Camera requests from web pages are held until
 * the system answers.
 */
package com.jalvelin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PermissionFlowTest extends AppTest {
    private static final String NOTIFICATIONS = android.Manifest.permission.POST_NOTIFICATIONS;
    private static final String CAMERA = android.Manifest.permission.CAMERA;

    @Test
    public void firstRunWizardAsksEachPermissionInOrder() {
        start();
        // First run is left on, and 600 ms lets the delayed welcome dialog appear.
        idle(600);
        assertEquals("Configuración inicial", dialogTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{NOTIFICATIONS}, requested());
        answer(true);
        // Each answer() runs the callback, which immediately issues the next step's request.
        assertArrayEquals(new String[]{FINE, COARSE}, requested());
        answer(true);
        assertEquals("Ubicación en segundo plano", dialogTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{BACKGROUND}, requested());
        answer(true);
        assertArrayEquals(new String[]{CAMERA}, requested());
        // A denied camera still leads on to the battery step.
        answer(false);
        assertEquals("Batería", dialogTitle());
        // Declining the battery dialog finishes the wizard and clears both first-run flags.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Configuración lista", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("isFirstRun", true));
        assertFalse(prefs().getBoolean("configuring_first_time", true));
    }

    @Test
    public void firstRunLaterEndsWizard() {
        start();
        idle(600);
        // Choosing "later" on the first dialog ends the wizard before any permission is requested.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(prefs().getBoolean("isFirstRun", true));
        assertNull(requested());
    }

    @Test
    public void ordinaryStartAsksMissingPermissions() {
        notFirstRun();
        start();
        // No idling is needed here: an ordinary start requests permissions during setup().
        assertArrayEquals(new String[]{NOTIFICATIONS}, requested());
        answer(true);
        assertEquals("✅ Notificaciones activadas correctamente", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{FINE, COARSE}, requested());
        answer(false);
        // A denial shows a rationale dialog, and its positive button requests the same pair again.
        assertEquals("Ubicación necesaria", dialogTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{FINE, COARSE}, requested());
        // user_id is saved before the grant so the service started afterwards carries it; idling 1
        // s runs that delayed start.
        prefs().edit().putInt("user_id", 7).commit();
        answer(true);
        assertEquals("✅ Ubicación GPS activada correctamente", ShadowToast.getTextOfLatestToast());
        idle(1000);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        assertEquals(7, started.getIntExtra("USER_ID", 0));
        assertEquals("Ubicación en segundo plano", dialogTitle());
    }

    @Test
    public void ordinaryStartWithLocationShowsBackgroundAndBatteryDialogs() {
        notFirstRun();
        // With these granted nothing is requested; the battery dialog comes first, and declining
        // it leads to the background dialog.
        shadowOf(app).grantPermissions(NOTIFICATIONS, FINE, COARSE);
        start();
        assertNull(requested());
        assertEquals("Batería", dialogTitle());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Ubicación en segundo plano", dialogTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{BACKGROUND}, requested());
        answer(true);
        assertNull(dialogTitle());
        assertEquals("✅ Ubicación GPS activada correctamente", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraForPages() throws Exception {
        notFirstRun();
        // Everything except the camera is granted, so startup asks nothing and the camera request
        // is the only one pending.
        shadowOf(app).grantPermissions(NOTIFICATIONS, FINE, COARSE, BACKGROUND);
        start();
        assertFalse((Boolean) bridge("hasCameraPermission"));
        WebChromeClient chrome = web().getWebChromeClient();

        // held until the answer: denied, then granted
        FakeRequest first = new FakeRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(first);
        assertArrayEquals(new String[]{CAMERA}, requested());
        // The page request is held, neither granted nor denied, until the system answers, and a
        // denial calls deny().
        assertNull(first.granted);
        answer(false);
        assertTrue(first.denied);
        FakeRequest second = new FakeRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(second);
        answer(true);
        // Once granted, the pending request receives exactly the resources it asked for.
        assertArrayEquals(second.getResources(), second.granted);
        assertTrue((Boolean) bridge("hasCameraPermission"));

        // with the permission: granted at once
        FakeRequest third = new FakeRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(third);
        // With the camera permission already held, the request is granted at once, audio included.
        assertArrayEquals(third.getResources(), third.granted);

        boolean[] allowed = new boolean[1];
        chrome.onGeolocationPermissionsShowPrompt("https://app.example", (origin, allow, retain) -> allowed[0] = allow);
        // With location granted, the geolocation prompt is allowed.
        assertTrue(allowed[0]);
    }

    @Test
    public void requestCameraPermissionFromPage() throws Exception {
        notFirstRun();
        shadowOf(app).grantPermissions(NOTIFICATIONS, FINE, COARSE, BACKGROUND);
        start();
        bridge("requestCameraPermission");
        // idle(0) runs only the tasks already due, enough for the request posted by the bridge.
        idle(0);
        assertArrayEquals(new String[]{CAMERA}, requested());
    }

    /**
     * Records how the WebView client answered: granted stays null until grant() and denied stays
     * false until deny().
     */
    private static class FakeRequest extends PermissionRequest {
        private final String[] resources;
        String[] granted;
        boolean denied;

        FakeRequest(String... resources) {
            this.resources = resources;
        }

        @Override
        public Uri getOrigin() {
            return Uri.parse("https://app.example");
        }

        @Override
        public String[] getResources() {
            return resources;
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }
}
