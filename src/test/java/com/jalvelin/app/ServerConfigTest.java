/*
 * Checks ServerConfig's URL helpers. Null or blank input normalizes to the build's default URL.
 * Otherwise surrounding spaces and trailing slashes are removed, and https is added when no scheme
 * is given. isAllowedUrl accepts http and https URLs whose host matches the saved server, ignoring
 * case, scheme, port and path, and also accepts localhost. It rejects other hosts, unparsable URLs
 * and other schemes.
 */
package com.jalvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ServerConfigTest extends AppTest {
    @Test
    public void normalizeBaseUrl() {
        assertEquals(BuildConfig.DEFAULT_SERVER_URL, ServerConfig.normalizeBaseUrl(null));
        assertEquals(BuildConfig.DEFAULT_SERVER_URL, ServerConfig.normalizeBaseUrl("   "));
        assertEquals("https://host.example", ServerConfig.normalizeBaseUrl(" host.example// "));
        // An explicit http scheme and port are kept; only the trailing slash goes.
        assertEquals("http://host.example:8080", ServerConfig.normalizeBaseUrl("http://host.example:8080/"));
    }

    @Test
    public void isAllowedUrl() {
        ServerConfig.saveBaseUrl(app, "https://app.example/base");
        assertFalse(ServerConfig.isAllowedUrl(app, null));
        assertFalse(ServerConfig.isAllowedUrl(app, ""));
        assertFalse(ServerConfig.isAllowedUrl(app, "mailto:a@app.example"));
        assertFalse(ServerConfig.isAllowedUrl(app, "tel:123"));
        assertTrue(ServerConfig.isAllowedUrl(app, "https://app.example/base?x=1"));
        // Only the host is compared: a different case, scheme, port and path still pass.
        assertTrue(ServerConfig.isAllowedUrl(app, "http://APP.example:81/other"));
        // localhost passes even though it differs from the saved host.
        assertTrue(ServerConfig.isAllowedUrl(app, "http://localhost:8080/"));
        assertFalse(ServerConfig.isAllowedUrl(app, "https://other.example/base"));
        // A space in the path makes the URL rejected even though the host matches.
        assertFalse(ServerConfig.isAllowedUrl(app, "https://app.example/a b"));
        assertFalse(ServerConfig.isAllowedUrl(app, "file:///sdcard/x"));
    }
}
