/*
 * Exercises the JavaScript bridge that MainActivity exposes, with the base URL pointed at a
 * MockWebServer. The tests cover the session round trip with its restore URL and its logout
 * revocation, the role check that skips location requests for roles 1 and 5, and the start of
 * tracking with a single "GPS Activado" notification. They also cover the request for location
 * permission when it is missing and the channels used by native notifications.
 */
package com.jalvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class BridgeTest extends AppTest {
    @Rule
    public final MockWebServer server = new MockWebServer();
    private String base;

    @Before
    public void startApp() {
        String url = server.url("/").toString();
        base = url.substring(0, url.length() - 1);
        ServerConfig.saveBaseUrl(app, base);
        start();
        // Lets delayed startup work finish before the bridge is used.
        idle(3000);
    }

    @Test
    public void sessionIsSavedRestoredAndRevoked() throws Exception {
        String session = "{\"user_id\":7,\"refresh_token\":\"tok1\"}";
        // The JSON string is stored as given, and its refresh_token is also copied into the
        // preferences.
        bridge("saveSessionData", session);
        assertEquals(session, bridge("getSessionData"));
        assertEquals("tok1", prefs().getString("refresh_token", null));

        // job 7: the login or /cadete/ page tries the restore URL once
        String restore = base + "/api/auth.php?action=restore&token=tok1";
        // Finishing a /cadete/ page records last_successful_load and, once 500 ms have passed,
        // loads the restore URL with the stored token.
        web().getWebViewClient().onPageFinished(activity.getWebView(), base + "/cadete/");
        assertTrue(prefs().getLong("last_successful_load", 0) > 0);
        idle(500);
        assertEquals(restore, web().getLastLoadedUrl());
        activity.getWebView().loadUrl(base + "/cadete/");
        // After that first attempt, finishing the login page loads nothing new, so the WebView
        // stays on /cadete/; the restore is tried only once per activity.
        web().getWebViewClient().onPageFinished(activity.getWebView(), base + "/login.php");
        idle(500);
        assertEquals(base + "/cadete/", web().getLastLoadedUrl());

        // the next start loads the restore URL
        MainActivity first = activity;
        // A new activity reads the same preferences and loads the restore URL during its own
        // startup.
        start();
        idle(2000);
        assertEquals(restore, web().getLastLoadedUrl());

        // job 8: clearSessionData revokes the token and clears local data
        bridge("saveUserId", 7);
        bridge("saveUserRole", 2, "Cadete");
        // The queued response answers the logout POST; takeRequest waits up to 5 s for that
        // request to arrive.
        server.enqueue(new MockResponse().setBody("{\"success\":true}"));
        bridge("clearSessionData");
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("/api/auth.php?action=logout", request.getPath());
        // The revocation body carries the token saved earlier, and afterwards all the session and
        // role keys are gone from the preferences.
        assertEquals("tok1", new JSONObject(request.getBody().readUtf8()).getString("refresh_token"));
        assertNull(bridge("getSessionData"));
        assertFalse(prefs().contains("user_id"));
        assertFalse(prefs().contains("role_id"));
        assertFalse(prefs().contains("role_name"));
        assertNull(prefs().getString("refresh_token", null));
        first.finish();
    }

    @Test
    public void userDataAndAdminSkipsLocation() throws Exception {
        bridge("saveUserId", 42);
        assertEquals(42, prefs().getInt("user_id", 0));
        assertEquals(base, bridge("getConfiguredServerUrl"));
        bridge("log", "hola");
        bridge("openServerSettings");
        assertEquals(android.view.View.VISIBLE, activity.getWebView().getVisibility());

        bridge("saveUserRole", 3, "Cadete");
        // Role 3 leads to a location request, which is then denied to close it.
        call("checkAndRequestLocationPermissions");
        assertEquals(FINE, requested()[0]);
        answer(false);

        bridge("saveUserRole", 1, null);
        // A null role name is stored as an empty string.
        assertEquals("", prefs().getString("role_name", null));
        Object before = shadowOf(activity).getLastRequestedPermission();
        call("checkAndRequestLocationPermissions");
        // The same request object before and after means roles 1 and 5 caused no new permission
        // request.
        assertSame(before, shadowOf(activity).getLastRequestedPermission());
        bridge("saveUserRole", 5, "Super Admin");
        call("checkAndRequestLocationPermissions");
        assertSame(before, shadowOf(activity).getLastRequestedPermission());
        // the wizard's location step goes on to the camera
        call("requestLocationPermissionsStep");
        assertEquals(android.Manifest.permission.CAMERA, requested()[0]);
    }

    @Test
    public void trackingStartsServiceWithUserAndNotifiesOnce() throws Exception {
        // All three grants let the bridge start the service instead of asking; idling 2.1 s runs
        // its delayed start.
        shadowOf(app).grantPermissions(FINE, COARSE, BACKGROUND);
        bridge("startLocationServiceWithUserId", 7);
        idle(2100);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        assertEquals(7, started.getIntExtra("USER_ID", 0));
        assertEquals(1, gpsNotifications());

        app.getSystemService(NotificationManager.class).cancelAll();
        bridge("startLocationServiceAfterLogin");
        idle(2100);
        assertNotNull(shadowOf(app).getNextStartedService());
        // After the notifications are cleared, a second start through the after-login path posts
        // no new "GPS Activado" notification.
        assertEquals(0, gpsNotifications());
    }

    private int gpsNotifications() {
        int count = 0;
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if ("✅ GPS Activado".equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void trackingWithoutPermissionsAsksForLocation() throws Exception {
        bridge("startLocationServiceWithUserId", 7);
        idle(2100);
        // Without grants, fine and coarse are requested in that order and no service is started.
        assertEquals(FINE, requested()[0]);
        assertEquals(COARSE, requested()[1]);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void nativeNotificationsUseExistingChannels() throws Exception {
        bridge("showNativeNotification", "Mensaje", "Hola", "chat");
        bridge("showNativeNotification", "Nuevo viaje", "Retiro en Centro", "nuevo_viaje");
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        assertEquals(2, all.size());
        for (Notification n : all) {
            String title = n.extras.getString(Notification.EXTRA_TITLE);
            // "nuevo_viaje" maps to its own channel and "chat" maps to the chat channel; each
            // channel must already be registered with the manager.
            assertEquals(title.equals("Nuevo viaje") ? "jalvelin_nuevo_viaje" : "jalvelin_chat_messages", n.getChannelId());
            assertNotNull(title, manager.getNotificationChannel(n.getChannelId()));
        }
    }
}
