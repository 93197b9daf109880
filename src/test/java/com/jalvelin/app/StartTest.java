/*
 * Checks startup: on first launch the default server is saved, the WebView is visible, and the
 * courier page loads two seconds later with the setup dialog open, and a page title is copied to
 * the activity; with a stored refresh token, startup loads the restore URL instead.
 */
package com.jalvelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void firstStartSavesDefaultServerAndLoadsCadeteAfterTwoSeconds() {
        start();
        assertTrue(ServerConfig.isConfigured(app));
        assertEquals(View.VISIBLE, activity.getWebView().getVisibility());
        // Checking at 1900 ms and again 200 ms later places the first load between those two
        // points, which matches a two-second delay.
        idle(1900);
        assertEquals(null, web().getLastLoadedUrl());
        idle(200);
        assertEquals(BuildConfig.DEFAULT_SERVER_URL + "/cadete/", web().getLastLoadedUrl());
        assertEquals("Configuración inicial", dialogTitle());

        // job 18: a page's title becomes the activity's title
        web().getWebChromeClient().onReceivedTitle(activity.getWebView(), "Mis viajes");
        assertEquals("Mis viajes", activity.getTitle().toString());
    }

    @Test
    public void storedRefreshTokenLoadsRestoreUrl() {
        ServerConfig.saveBaseUrl(app, "http://127.0.0.1:8080");
        prefs().edit().putString("refresh_token", "a b+c").commit();
        start();
        idle(2000);
        // The token "a b+c" arrives as a+b%2Bc, because form encoding turns the space into a plus
        // sign and the literal plus into %2B.
        assertEquals("http://127.0.0.1:8080/api/auth.php?action=restore&token=a+b%2Bc", web().getLastLoadedUrl());
    }
}
