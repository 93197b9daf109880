/*
 * Walks through the server setup panel shown by MainActivity. A blank address shows the empty
 * error, and an address with no listener shows the unreachable error while the panel stays open. A
 * server that answers /login.php, even with 404, is saved without its trailing slash, the panel
 * closes and the WebView loads /cadete/. The reachability check finishes off the main thread, so
 * the test polls with waitFor.
 */
package com.jalvelin.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;

public class ServerPanelTest extends AppTest {
    @Rule
    public final MockWebServer server = new MockWebServer();

    @Test
    public void connectValidatesSavesAndLoads() throws Exception {
        notFirstRun();
        start();
        // Showing the panel hides the WebView.
        call("showServerSetupPanel");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.server_setup_panel).getVisibility());
        assertEquals(View.GONE, activity.getWebView().getVisibility());
        EditText input = activity.findViewById(R.id.server_url_input);
        TextView status = activity.findViewById(R.id.server_setup_status);
        View connect = activity.findViewById(R.id.btn_connect_server);

        input.setText("  ");
        connect.performClick();
        assertEquals(activity.getString(R.string.server_setup_error_empty), status.getText().toString());

        String unreachable = activity.getString(R.string.server_setup_error_unreachable);
        // Nothing listens on port 1, so the check fails and the unreachable message appears.
        input.setText("http://127.0.0.1:1");
        connect.performClick();
        waitFor(() -> status.getText().toString().equals(unreachable));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.server_setup_panel).getVisibility());

        // A 404 is enough for the panel to accept the server, whereas testConnection returns false
        // for it.
        server.enqueue(new MockResponse().setResponseCode(404));
        String url = server.url("/").toString();
        // The URL already ends in "/", so the extra slash makes "//"; both are removed before
        // saving.
        input.setText(url + "/");
        connect.performClick();
        String saved = url.substring(0, url.length() - 1);
        waitFor(() -> ServerConfig.getBaseUrl(app).equals(saved));
        assertEquals("/login.php", server.takeRequest().getPath());
        assertEquals(View.GONE, activity.findViewById(R.id.server_setup_panel).getVisibility());
        assertEquals(View.VISIBLE, activity.getWebView().getVisibility());
        assertEquals(saved + "/cadete/", web().getLastLoadedUrl());
    }
}
