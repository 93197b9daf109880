/*
 * Runs LocationService under Robolectric with fine and coarse location granted and the server
 * pointed at a MockWebServer. Each position simulated through the shadow LocationManager should
 * produce one POST to the location endpoint with lat, lng, accuracy and a timestamp. No POST
 * should follow once the service is destroyed or when no user id is known.
 */
package com.jalvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class LocationServiceTest extends AppTest {
    @Rule
    public final MockWebServer server = new MockWebServer();

    @Before
    public void grantLocation() {
        // Either grant passes the service's permission check; with both, the GPS request does not
        // throw.
        shadowOf(app).grantPermissions(FINE, COARSE);
        ServerConfig.saveBaseUrl(app, server.url("/").toString());
        // One success response is queued, enough for the single send each test expects.
        server.enqueue(new MockResponse().setBody("{\"success\":true}"));
    }

    private ServiceController<LocationService> startService(Intent intent) {
        // Follows Android's order: onCreate, then onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
    }

    private void simulate(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(8f);
        location.setTime(System.currentTimeMillis());
        // The fix is delivered to listeners registered for GPS; the service handles it on its own
        // thread, so the test waits for the request instead of asserting at once.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @Test
    public void foregroundServicePostsEachPosition() throws Exception {
        ServiceController<LocationService> controller =
                startService(new Intent(app, LocationService.class).putExtra("USER_ID", 7));
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("JalveLinLocation", notification.getChannelId());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("JalveLinLocation"));

        simulate(-34.6037, -58.3816);
        // The send runs on the service's handler thread, so the POST is waited for for up to 10 s.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("POST", request.getMethod());
        assertEquals("/api/cadete.php?action=ubicacion", request.getPath());
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals(-34.6037, body.getDouble("lat"), 1e-9);
        assertEquals(-58.3816, body.getDouble("lng"), 1e-9);
        assertEquals(8.0, body.getDouble("accuracy"), 1e-6);
        assertTrue(body.getLong("timestamp") > 0);

        // onDestroy removes the listener, so the next fix reaches no one and nothing arrives
        // within 500 ms.
        controller.destroy();
        simulate(-34.7, -58.4);
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void withoutUserNothingIsSent() throws Exception {
        // No USER_ID extra and no user_id in the fresh preferences give 0, so the fix is dropped.
        startService(new Intent(app, LocationService.class));
        simulate(-34.6037, -58.3816);
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }
}
