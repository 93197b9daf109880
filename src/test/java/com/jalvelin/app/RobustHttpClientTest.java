/*
 * Checks RobustHttpClient against a MockWebServer. sendLocationWithRetry must succeed on the
 * second attempt after a 503 and give up after three failures. testConnection must request
 * /login.php and be true only for a 2xx answer.
 */
package com.jalvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class RobustHttpClientTest extends AppTest {
    @Rule
    public final MockWebServer server = new MockWebServer();
    private RobustHttpClient client;

    @Before
    public void pointAtServer() {
        ServerConfig.saveBaseUrl(app, server.url("/").toString());
        // The client is built after the URL is saved, so it uses the mock server.
        client = new RobustHttpClient(app);
    }

    @Test
    public void sendLocationRetriesAfterServerError() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setResponseCode(200));
        assertTrue(client.sendLocationWithRetry(-34.6, -58.4, 5f));
        // A 503 and then a 200 give true after exactly two requests.
        assertEquals(2, server.getRequestCount());
        assertEquals("/api/cadete.php?action=ubicacion", server.takeRequest().getPath());
    }

    @Test
    public void sendLocationGivesUpAfterThreeFailures() {
        // Four errors are queued but only three requests arrive, which shows that three attempts
        // is the limit.
        for (int i = 0; i < 4; i++) {
            server.enqueue(new MockResponse().setResponseCode(500));
        }
        assertFalse(client.sendLocationWithRetry(-34.6, -58.4, 5f));
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void testConnectionIsTrueOnlyOn2xxOfLoginPage() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(204));
        server.enqueue(new MockResponse().setResponseCode(404));
        assertTrue(client.testConnection());
        // Removing the protocol suffix leaves the method and the path.
        assertEquals("GET /login.php", server.takeRequest().getRequestLine().replace(" HTTP/1.1", ""));
        assertFalse(client.testConnection());
    }
}
