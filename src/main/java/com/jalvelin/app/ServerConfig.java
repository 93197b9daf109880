/*
 * Keeps the remote server base URL in private shared preferences, with a flag recording whether a
 * server has been chosen, and derives from it the web entry URL, the location API URL and the
 * host. Stored and read values pass through normalizeBaseUrl, so callers get a URL with a scheme
 * and no trailing slash. isAllowedUrl uses this base to decide whether a link belongs to the
 * configured server.
 */
package com.jalvelin.app;

import android.content.Context;
import android.util.Log;

import java.net.URI;

/**
 * Preferencia persistente del servidor remoto.
 */
public final class ServerConfig {
    private static final String TAG = "ServerConfig";
    private static final String PREFS = "JalveLin";
    private static final String KEY_BASE_URL = "server_base_url";
    private static final String KEY_CONFIGURED = "server_configured";

    private ServerConfig() {}

    public static String getDefaultBaseUrl() {
        return normalizeBaseUrl(BuildConfig.DEFAULT_SERVER_URL);
    }

    /**
     * Writes the default only while the flag is false; saveBaseUrl sets the flag, so later calls
     * do nothing.
     */
    public static void ensureDefaultConfigured(Context context) {
        if (isConfigured(context)) {
            return;
        }
        saveBaseUrl(context, getDefaultBaseUrl());
    }

    public static boolean isConfigured(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_CONFIGURED, false);
    }

    /**
     * A missing or blank saved value falls back to the build default instead of an empty base.
     */
    public static String getBaseUrl(Context context) {
        String saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_BASE_URL, "");
        if (saved == null || saved.trim().isEmpty()) {
            return getDefaultBaseUrl();
        }
        return normalizeBaseUrl(saved);
    }

    /**
     * apply writes to disk in the background, but the in-memory preferences change at once, so an
     * immediate getBaseUrl sees the new value.
     */
    public static void saveBaseUrl(Context context, String url) {
        String normalized = normalizeBaseUrl(url);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_BASE_URL, normalized)
            .putBoolean(KEY_CONFIGURED, true)
            .apply();
        Log.i(TAG, "Servidor guardado: " + normalized);
    }

    /**
     * Afterwards isConfigured is false and getBaseUrl returns the default until something is saved
     * again.
     */
    public static void clearConfiguration(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_BASE_URL)
            .putBoolean(KEY_CONFIGURED, false)
            .apply();
        Log.i(TAG, "Configuración de servidor borrada");
    }

    public static String getAppEntryUrl(Context context) {
        return getBaseUrl(context) + "/cadete/";
    }

    /**
     * Null when the base cannot be parsed or has no host part.
     */
    public static String getHost(Context context) {
        try {
            URI uri = new URI(getBaseUrl(context));
            return uri.getHost();
        } catch (Exception e) {
            return null;
        }
    }

    public static String normalizeBaseUrl(String raw) {
        if (raw == null) {
            return getDefaultBaseUrl();
        }

        String value = raw.trim();
        if (value.isEmpty()) {
            return getDefaultBaseUrl();
        }

        if (!value.startsWith("http://") && !value.startsWith("https://")) {
            value = "https://" + value;
        }

        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    public static boolean isAllowedUrl(Context context, String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }

        // These schemes are rejected before any base or host comparison.
        if (url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("sms:")) {
            return false;
        }

        String base = getBaseUrl(context);
        if (url.equals(base) || url.startsWith(base + "/") || url.startsWith(base + "?")
                || url.startsWith(base + "#")) {
            return true;
        }

        String testHost;
        try {
            testHost = new URI(url).getHost();
        } catch (Exception e) {
            // Si la URL no se puede analizar, no se admite.
            return false;
        }
        if (testHost == null || testHost.isEmpty()) {
            return false;
        }

        // These two hosts are accepted whatever the configured base.
        if (testHost.equalsIgnoreCase("localhost") || testHost.equals("10.0.2.2")) {
            return true;
        }

        String host = getHost(context);
        return host != null && !host.isEmpty() && host.equalsIgnoreCase(testHost);
    }

    public static String ubicacionApiUrl(Context context) {
        return getBaseUrl(context) + "/api/cadete.php?action=ubicacion";
    }
}
