/*
 * Posts the device position as JSON to the configured server, trying up to three times, and offers
 * a single GET probe of the server's login page. Both methods call OkHttp's synchronous execute,
 * so they block the calling thread for up to the 30-second timeouts plus any backoff waits. The
 * base URL is looked up on every call through ServerConfig, from saved preferences when a Context
 * was given and from the build default otherwise. Each instance builds one OkHttpClient that both
 * methods share.
 */
package com.jalvelin.app;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cliente HTTP robusto con reintentos automáticos para ubicación
 */
public class RobustHttpClient {
    private static final String TAG = "RobustHttpClient";
    private static final int MAX_RETRIES = 3;
    private static final int TIMEOUT_SECONDS = 30;
    /**
     * Application context, so no Activity is held; null when the no-argument constructor is used,
     * which makes getBaseUrl skip saved preferences.
     */
    private final Context appContext;

    private OkHttpClient client;

    public RobustHttpClient(Context context) {
        this.appContext = context.getApplicationContext();
        this.client = new OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build();
    }

    public RobustHttpClient() {
        this.appContext = null;
        this.client = new OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build();
    }

    /**
     * Resolved per call rather than cached, so a server saved after construction is picked up by
     * the next request.
     */
    private String getBaseUrl() {
        if (appContext != null) {
            return ServerConfig.getBaseUrl(appContext);
        }
        return ServerConfig.getDefaultBaseUrl();
    }
    
    /**
     * Envía ubicación al servidor con reintentos automáticos
     */
    public boolean sendLocationWithRetry(double lat, double lng, float accuracy) {
        // Built once before the loop, so every retry of one call targets the same server even if
        // the preference changes meanwhile.
        String urlUbicacion = getBaseUrl() + "/api/cadete.php?action=ubicacion";
        
        // Attempts are numbered 1 to MAX_RETRIES; the first 2xx response returns true at once.
        for (int intento = 1; intento <= MAX_RETRIES; intento++) {
            try {
                Log.d(TAG, "🔄 Intento " + intento + "/" + MAX_RETRIES + " - Enviando ubicación");
                
                // Crear JSON body
                JSONObject jsonBody = new JSONObject();
                try {
                    jsonBody.put("lat", lat);
                    jsonBody.put("lng", lng);
                    jsonBody.put("accuracy", accuracy);
                    // Taken inside the loop, so each retry carries its own send time rather than
                    // the time of the first attempt.
                    jsonBody.put("timestamp", System.currentTimeMillis());
                } catch (JSONException e) {
                    Log.e(TAG, "❌ Error creando JSON: " + e.getMessage());
                    // A JSON build failure ends the whole call with no further attempts.
                    return false;
                }
                
                // Crear request
                RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/json"),
                    jsonBody.toString()
                );
                
                Request request = new Request.Builder()
                    .url(urlUbicacion)
                    .post(requestBody)
                    .addHeader("User-Agent", "CadeteApp-Android/1.0")
                    .addHeader("Content-Type", "application/json")
                    .build();
                
                // Ejecutar request
                Response response = client.newCall(request).execute();
                
                // isSuccessful covers status codes 200 to 299; the response is closed on both
                // branches to release its connection.
                if (response.isSuccessful()) {
                    Log.d(TAG, "✅ Ubicación enviada exitosamente en intento " + intento);
                    response.close();
                    return true;
                } else {
                    Log.w(TAG, "⚠️ Respuesta no exitosa: " + response.code() + " - Intento " + intento);
                    // A non-2xx status moves straight to the next attempt; the wait below runs
                    // only after an IOException.
                    response.close();
                }
                
            } catch (IOException e) {
                Log.e(TAG, "❌ Error en intento " + intento + ": " + e.getMessage());
                
                // Si no es el último intento, esperar antes del siguiente
                if (intento < MAX_RETRIES) {
                    try {
                        // Backoff exponencial: 2s, 4s
                        long backoffMs = (long) (Math.pow(2, intento) * 1000);
                        Log.d(TAG, "⏳ Esperando " + backoffMs + "ms antes del siguiente intento");
                        Thread.sleep(backoffMs);
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored and the loop ends, so the method logs the
                        // failure and returns false.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        
        Log.e(TAG, "❌ Falló después de " + MAX_RETRIES + " intentos");
        return false;
    }
    
    /**
     * Test de conectividad al servidor
     */
    public boolean testConnection() {
        // Returns true only for a 2xx status of a GET to /login.php on the current base URL; any
        // IOException yields false.
        String url = getBaseUrl() + "/login.php";
        
        try {
            Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("User-Agent", "CadeteApp-Android/1.0")
                .build();
            
            Response response = client.newCall(request).execute();
            boolean success = response.isSuccessful();
            response.close();
            
            Log.d(TAG, "🔍 Test de conexión: " + (success ? "✅ OK" : "❌ FALLO"));
            return success;
            
        } catch (IOException e) {
            Log.e(TAG, "❌ Error en test de conexión: " + e.getMessage());
            return false;
        }
    }
}
