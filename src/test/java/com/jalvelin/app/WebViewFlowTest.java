/*
 * Drives the started activity's WebView clients by hand to check several behaviours: same-origin
 * links stay in the WebView while other schemes open external activities, load errors show an
 * inline error page and then retry, and the file chooser passes the picked URIs to the page. It
 * also checks that pausing and resuming keep the location service running for a logged-in user,
 * and how the back button behaves. Every test starts from the state built in startApp, with the
 * server at BASE and the initial load already done.
 */
package com.jalvelin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class WebViewFlowTest extends AppTest {
    /**
     * Links under this origin are loaded inside the WebView, and any other link leaves the app, as
     * linksStayOrGoOut shows.
     */
    private static final String BASE = "https://app.example";
    private WebView view;
    private WebViewClient client;

    /**
     * Skips first-run setup and grants notification and all three location permissions. The recent
     * last_successful_load keeps resume from clearing the cache, which
     * lifecycleKeepsTrackingForLoggedInUser relies on before it backdates the value. Idling 3000
     * ms gets past the two-second delayed first load.
     */
    @Before
    public void startApp() {
        notFirstRun();
        prefs().edit().putLong("last_successful_load", System.currentTimeMillis()).commit();
        ServerConfig.saveBaseUrl(app, BASE);
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS, FINE, COARSE, BACKGROUND);
        start();
        idle(3000);
        view = activity.getWebView();
        client = web().getWebViewClient();
    }

    /**
     * Requires the client to consume the URL and start exactly the expected activity.
     * getNextStartedActivity removes the intent it returns, so each call checks the next launch in
     * order.
     */
    private void assertLeaves(String url, String action, String data) {
        assertTrue(client.shouldOverrideUrlLoading(view, url));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    @Test
    public void linksStayOrGoOut() {
        // A same-origin link also returns true, but the client loads it itself and no activity is
        // started.
        assertTrue(client.shouldOverrideUrlLoading(view, BASE + "/cadete/viajes.php"));
        assertEquals(BASE + "/cadete/viajes.php", web().getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertLeaves("https://maps.example/?q=1", Intent.ACTION_VIEW, "https://maps.example/?q=1");
        assertLeaves("tel:+541100000000", Intent.ACTION_DIAL, "tel:+541100000000");
        assertLeaves("mailto:soporte@app.example", Intent.ACTION_SENDTO, "mailto:soporte@app.example");
        assertLeaves("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fmaps.example%2Fruta;end",
                Intent.ACTION_VIEW, "https://maps.example/ruta");
        // When the decoded fallback is under BASE, it is loaded in the WebView instead of leaving
        // the app.
        assertTrue(client.shouldOverrideUrlLoading(view,
                "intent://x/#Intent;S.browser_fallback_url=https%3A%2F%2Fapp.example%2Flogin.php;end"));
        assertEquals(BASE + "/login.php", web().getLastLoadedUrl());
    }

    @Test
    public void loadErrorsShowErrorPageThenReloadWithGrowingDelay() {
        // The first error shows an error page built with loadDataWithBaseURL, using BASE + "/" as
        // the base and including the error code and description, and does not reload straight
        // away.
        client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", BASE + "/cadete/");
        ShadowWebView.LoadDataWithBaseURL page = web().getLastLoadDataWithBaseURL();
        assertEquals(BASE + "/", page.baseUrl);
        assertTrue(page.data.contains("Código: -2<br>Descripción: net::ERR_NAME_NOT_RESOLVED"));
        assertEquals(0, web().getReloadInvocations());

        // After this second error nothing reloads at 2999 ms and one reload happens at 3000 ms.
        // After the third error the next reload comes only after 6000 ms more, so the delay grows
        // from 3 s to 6 s.
        client.onReceivedError(view, -6, "net::ERR_CONNECTION_REFUSED", BASE + "/cadete/");
        idle(2999);
        assertEquals(0, web().getReloadInvocations());
        idle(1);
        assertEquals(1, web().getReloadInvocations());
        client.onReceivedError(view, -6, "net::ERR_CONNECTION_REFUSED", BASE + "/cadete/");
        idle(5999);
        assertEquals(1, web().getReloadInvocations());
        idle(1);
        assertEquals(2, web().getReloadInvocations());

        // HTTP 5xx: the page reloads, a subresource does not
        client.onReceivedHttpError(view, request(false), response(503));
        idle(20000);
        assertEquals(2, web().getReloadInvocations());
        client.onReceivedHttpError(view, request(true), response(502));
        idle(9000);
        assertEquals(3, web().getReloadInvocations());
    }

    /**
     * Builds a minimal GET request for BASE + "/cadete/" with no headers; only the main-frame flag
     * varies.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(BASE + "/cadete/");
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }

    /**
     * The status code is the only part the HTTP error handler is tested against; the reason phrase
     * is fixed and the body stream is null.
     */
    private static WebResourceResponse response(int code) {
        return new WebResourceResponse("text/html", "UTF-8", code, "Error", Map.of(), null);
    }

    @Test
    public void fileChooserHandsChosenFilesToPage() {
        // A one-element array lets the lambda store the last value handed to the callback, so the
        // test can read it afterwards.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> received[0] = uris;
        Uri a = Uri.parse("content://docs/a.jpg");
        Uri b = Uri.parse("content://docs/b.jpg");

        Intent picker = choose(callback);
        // The params ask for MODE_OPEN_MULTIPLE, and the picker intent must carry
        // EXTRA_ALLOW_MULTIPLE to match.
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // A result with only setData yields a one-element array.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[]{a}, received[0]);

        Intent several = new Intent();
        several.setClipData(new ClipData("archivos", new String[]{"image/jpeg"}, new ClipData.Item(a)));
        several.getClipData().addItem(new ClipData.Item(b));
        // With ClipData, every item is passed in clip order, here a then b.
        shadowOf(activity).receiveResult(choose(callback), Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{a, b}, received[0]);

        // Cancelling delivers null rather than an empty array, which frees the page's callback.
        shadowOf(activity).receiveResult(choose(callback), Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    /**
     * Each call opens a new chooser with the given callback and requires onShowFileChooser to
     * return true, which claims the callback. It returns the GET_CONTENT intent started for result
     * so the caller can answer it through receiveResult.
     */
    private Intent choose(ValueCallback<Uri[]> callback) {
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }

            public int getMode() {
                return MODE_OPEN_MULTIPLE;
            }

            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }
        };
        assertTrue(web().getWebChromeClient().onShowFileChooser(view, callback, params));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        return picker;
    }

    @Test
    public void lifecycleKeepsTrackingForLoggedInUser() {
        // With user_id 7 stored, pausing starts a service whose intent carries USER_ID 7 and
        // FROM_BACKGROUND true, and stopping sets app_in_background.
        prefs().edit().putInt("user_id", 7).commit();
        controller.pause();
        Intent background = shadowOf(app).getNextStartedService();
        assertEquals(7, background.getIntExtra("USER_ID", 0));
        assertTrue(background.getBooleanExtra("FROM_BACKGROUND", false));
        controller.stop();
        assertTrue(prefs().getBoolean("app_in_background", false));

        // resume: no service running → restarted with the user
        controller.restart().start().resume();
        assertFalse(prefs().getBoolean("app_in_background", true));
        assertFalse(web().wasClearCacheCalled());
        // Drains the queued service starts so that the next one read is the restart that happens
        // on resume.
        while (shadowOf(app).getNextStartedService() != null) {
            // the background starts above
        }
        // The restarted LocationService appears only after 1000 ms, still carrying user 7.
        idle(1000);
        Intent restarted = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), restarted.getComponent().getClassName());
        assertEquals(7, restarted.getIntExtra("USER_ID", 0));

        // service running: pause stores the state, resume runs the location script; over 24 h clears the cache
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LocationService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));
        // Moving last_successful_load back 25 hours puts it past 24 hours, so this resume must
        // clear both the cache and the history.
        prefs().edit().putLong("last_successful_load", System.currentTimeMillis() - 25L * 60 * 60 * 1000).commit();
        controller.pause();
        assertTrue(prefs().getBoolean("app_in_background", false));
        controller.resume();
        // Idling for zero time runs the tasks already due, including the posted JavaScript
        // evaluation.
        idle(0);
        assertTrue(web().getLastEvaluatedJavascript().contains("receiveLocationFromNative"));
        assertTrue(web().wasClearCacheCalled());
        assertTrue(web().wasClearHistoryCalled());
    }

    /**
     * Back navigates within the WebView history when there is one. Otherwise it opens the exit
     * dialog: the neutral button only moves the task to the back, while the positive button stops
     * LocationService and finishes the activity.
     */
    @Test
    public void backGoesBackInHistoryElseAsksToExit() {
        web().setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());

        web().setCanGoBack(false);
        activity.onBackPressed();
        assertEquals("⚠️ Cerrar Sinergia Logística", dialogTitle());
        click(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(LocationService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
