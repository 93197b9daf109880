package com.jalvelin.app;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Set in onCreate. If the layout has no webview, the activity finishes before anything else
     * can use this field.
     */
    private WebView webView;
    /**
     * Assigned in onCreate and cleared in onDestroy. The static startLocationServiceAfterLogin
     * reads it, so a call made while no activity is alive only logs a warning and does nothing.
     */
    private static MainActivity instance;
    /**
     * Built in onCreate with 15-second connect, read and write timeouts. It is used off the main
     * thread, both for the server reachability probes and for refresh-token revocation.
     */
    private OkHttpClient httpClient;

    /**
     * Obtiene SharedPreferences encriptado para refresh_token.
     * Si falla la encriptación, usa SharedPreferences normal como fallback.
     */
    private SharedPreferences getSecurePreferences() {
        try {
            // A new master key handle and preferences object are built on every call. The
            // encrypted file is separate from PREFS_NAME and, in the code shown, only ever holds
            // the "refresh_token" key.
            MasterKey masterKey = new MasterKey.Builder(this)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            return EncryptedSharedPreferences.create(
                    this,
                    "JalveLinSecure",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            // When the encrypted store cannot be opened, the token is read from and written to the
            // plain PREFS_NAME file. A token written during a fallback therefore sits in the plain
            // file, and a later call that succeeds reads only the encrypted file.
            android.util.Log.e("MainActivity", "Error creando EncryptedSharedPreferences, usando SharedPreferences normal: " + e.getMessage());
            // Fallback: usar SharedPreferences normal si falla la encriptación
            return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        }
    }
    /**
     * The plain preference file behind almost all state here: user_id, role_id, role_name,
     * session_data, has_active_session, session_saved_time, last_successful_load,
     * app_in_background, the gps_notification_shown flag and the two wizard flags.
     */
    private static final String PREFS_NAME = "JalveLin";
    /**
     * Missing means true, so a fresh install shows the welcome dialog. It becomes false when the
     * user picks "Más tarde" or when finishFirstRunSetup runs.
     */
    private static final String PREF_FIRST_RUN = "isFirstRun";
    /**
     * Foreground, background and combined location requests all share this code, so the result
     * handler decides what was granted by looking at each permission name, not at the code.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1;
    private static final int BATTERY_OPTIMIZATION_REQUEST = 2;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 3;
    private static final int CAMERA_PERMISSION_REQUEST = 4;
    /**
     * Request code for the WebView file chooser. onActivityResult matches it to deliver the picked
     * URIs back to filePathCallback.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 100;
    /**
     * Holds the WebView's callback from onShowFileChooser until onActivityResult delivers the
     * result, then resets to null. Only one chooser can be pending at a time, and a new one
     * replaces the field.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * A page's camera request that is waiting for the Android CAMERA permission. It is granted or
     * denied in onRequestPermissionsResult and then cleared. Only one is kept, so a second web
     * request overwrites the first without answering it.
     */
    private PermissionRequest pendingWebPermissionRequest;
    /**
     * These three setup views can be null if the layout lacks them. Every use checks for null
     * first.
     */
    private View serverSetupPanel;
    private EditText serverUrlInput;
    private TextView serverSetupStatus;
    
    // Flag para evitar reinicializar el WebView si ya está configurado
    private boolean webViewInitialized = false;
    
    // Flag para evitar múltiples intentos de restauración de sesión
    private boolean sessionRestoreAttempted = false;

    /** URL base del backend configurado. */
    private String getBaseServerUrl() {
        return ServerConfig.getBaseUrl(this);
    }

    private String getServerHost() {
        // A null host becomes an empty string, so clearWebViewCache needs only its empty check to
        // skip cookie expiry.
        String host = ServerConfig.getHost(this);
        return host != null ? host : "";
    }

    public static MainActivity getInstance() {
        // Returns null before onCreate has run and after onDestroy.
        return instance;
    }

    public WebView getWebView() {
        return webView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Any exception during setup is caught so a dialog can appear instead of a crash. Fields
        // assigned before the failure keep their values.
        try {
            setContentView(R.layout.activity_main);
            // Published right after the layout is inflated, so bridge calls that arrive after the
            // page loads can reach this activity.
            instance = this;

            webView = findViewById(R.id.webview);
            serverSetupPanel = findViewById(R.id.server_setup_panel);
            serverUrlInput = findViewById(R.id.server_url_input);
            serverSetupStatus = findViewById(R.id.server_setup_status);

            // Everything after this depends on the WebView, so a layout without it ends the
            // activity at once.
            if (webView == null) {
                android.util.Log.e("MainActivity", "❌ CRÍTICO: webView es NULL - layout incorrecto");
                finish();
                return;
            }

            // With three probes in validateServerReachable, an unreachable server can keep the
            // setup button disabled for several of these 15-second timeouts before the error
            // appears.
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .build();

            // The buttons are bound and the default server is stored before startWebApp, because
            // startWebApp and setupWebView build their URLs from ServerConfig.
            bindServerSetupActions();
            ServerConfig.ensureDefaultConfigured(this);
            startWebApp();
        } catch (Exception e) {
            android.util.Log.e("MainActivity", "❌ ERROR CRÍTICO en onCreate: " + e.getMessage(), e);
            // Mostrar mensaje de error en lugar de crashear
            try {
                // If the dialog itself cannot be shown, the catch below finishes the activity.
                // Either way the user never reaches a half-initialised screen.
                new android.app.AlertDialog.Builder(this)
                    .setTitle("Error de Inicialización")
                    .setMessage("Hubo un error al iniciar la aplicación. Por favor, reinicia la app.")
                    .setPositiveButton("Cerrar", (dialog, which) -> finish())
                    .setCancelable(false)
                    .show();
            } catch (Exception dialogEx) {
                android.util.Log.e("MainActivity", "❌ Error mostrando diálogo de error: " + dialogEx.getMessage());
                finish();
            }
        }
    }

    /**
     * True from the moment the user taps "Continuar" in showFirstRunDialog until
     * finishFirstRunSetup runs. The normal-flow checks return early while it is true, so their
     * dialogs do not mix with the wizard's own steps.
     */
    private boolean isFirstRunSetupInProgress() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getBoolean("configuring_first_time", false);
    }

    // Función para verificar permisos básicos (ubicación y segundo plano)
    private void checkBasicPermissions() {
        // During the wizard, the location step is driven by requestLocationPermissionsStep
        // instead.
        if (isFirstRunSetupInProgress()) {
            return;
        }
        // Verificar permisos básicos de ubicación
        boolean hasFineLocation = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarseLocation = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        
        android.util.Log.d("MainActivity", "📍 Permisos de ubicación - Fine: " + hasFineLocation + ", Coarse: " + hasCoarseLocation);
        
        // Both fine and coarse must be granted to go on. If either is missing, both are requested
        // together, and the answer arrives in the LOCATION_PERMISSION_REQUEST branch of
        // onRequestPermissionsResult.
        if (hasFineLocation && hasCoarseLocation) {
            android.util.Log.d("MainActivity", "✅ Permisos básicos concedidos, verificando segundo plano...");
            checkBackgroundLocationPermissionOnly();
        } else {
            android.util.Log.d("MainActivity", "🔧 Solicitando permisos básicos de ubicación...");
            String[] basicPermissions = {
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            };
            ActivityCompat.requestPermissions(this, basicPermissions, LOCATION_PERMISSION_REQUEST);
        }
    }
    
    /**
     * Same check as checkBasicPermissions, with two differences: admins are skipped, and a full
     * grant leads to checkBackgroundLocationPermission, which can start the service. It is reached
     * from the "Reintentar" dialog and after the battery exemption is granted outside the wizard.
     * It has no wizard guard of its own.
     */
    private void checkAndRequestLocationPermissions() {
        // Verificar si el usuario es administrador
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String userRole = prefs.getString("user_role", "");
        String roleName = prefs.getString("role_name", "");
        int roleId = 0;
        try {
            // If role_id was stored with another type, getInt throws and roleId stays 0, so only
            // the name test can mark the user as admin.
            roleId = prefs.getInt("role_id", 0);
        } catch (Exception e) {
            // Ignorar error si role_id no existe
        }
        
        // Verificar si es administrador (role_id 1 o nombre de rol con "admin")
        boolean isAdmin = (roleId == 1) || 
                         (roleName != null && (roleName.toLowerCase().contains("admin") || roleName.toLowerCase().contains("administrador")));
        
        if (isAdmin) {
            android.util.Log.d("MainActivity", "👤 Usuario es administrador - NO se solicita ubicación");
            // No solicitar ubicación para administradores
            return;
        }
        
        // Verificar permisos básicos de ubicación
        boolean hasFineLocation = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarseLocation = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        
        android.util.Log.d("MainActivity", "📍 Permisos de ubicación - Fine: " + hasFineLocation + ", Coarse: " + hasCoarseLocation);
        
        if (hasFineLocation && hasCoarseLocation) {
            android.util.Log.d("MainActivity", "✅ Permisos básicos concedidos, verificando segundo plano...");
            checkBackgroundLocationPermission();
        } else {
            android.util.Log.d("MainActivity", "🔧 Solicitando permisos básicos de ubicación...");
            String[] basicPermissions = {
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            };
            ActivityCompat.requestPermissions(this, basicPermissions, LOCATION_PERMISSION_REQUEST);
        }
    }
    
    // Función para solo verificar permiso de segundo plano (sin iniciar servicio)
    private void checkBackgroundLocationPermissionOnly() {
        // Like checkBackgroundLocationPermission, but it never starts the service. Here the
        // service waits for the login call from the page.
        if (isFirstRunSetupInProgress()) {
            return;
        }
        // ACCESS_BACKGROUND_LOCATION exists only from Android 10 (API 29). On older versions the
        // foreground grant already covers background use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean hasBackgroundLocation = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
            android.util.Log.d("MainActivity", "📍 Permiso de segundo plano: " + hasBackgroundLocation);
            
            if (!hasBackgroundLocation) {
                android.util.Log.d("MainActivity", "🔧 Mostrando diálogo para permiso de segundo plano...");
                // The explanation dialog appears before the system prompt. "Más tarde" just closes
                // it, so no permission result arrives and nothing else happens until the next
                // check.
                new android.app.AlertDialog.Builder(this)
                    .setTitle("Ubicación en segundo plano")
                    .setMessage("Elegí «Permitir todo el tiempo» para el tracking con la app cerrada.")
                    .setPositiveButton("Solicitar Permiso", (dialog, which) -> {
                        String[] backgroundPermissions = {
                            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        };
                        // Sent under the shared location code. In onRequestPermissionsResult a
                        // granted background permission sets the background result, and a denial
                        // counts as nothing granted.
                        ActivityCompat.requestPermissions(this, backgroundPermissions, LOCATION_PERMISSION_REQUEST);
                    })
                    .setNegativeButton("Más tarde", null)
                    .show();
            } else {
                android.util.Log.d("MainActivity", "✅ Todos los permisos concedidos - Servicio se iniciará después del login");
            }
        } else {
            android.util.Log.d("MainActivity", "✅ Android < 10, no necesita permiso de segundo plano - Servicio se iniciará después del login");
        }
    }
    
    /**
     * Runs after a foreground grant, either directly or from the 1-second delayed call in
     * onRequestPermissionsResult. Unlike the "Only" variant, it starts the service when background
     * access is already granted or not needed.
     */
    private void checkBackgroundLocationPermission() {
        if (isFirstRunSetupInProgress()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean hasBackgroundLocation = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
            android.util.Log.d("MainActivity", "📍 Permiso de segundo plano: " + hasBackgroundLocation);
            
            if (!hasBackgroundLocation) {
                android.util.Log.d("MainActivity", "🔧 Mostrando diálogo para permiso de segundo plano...");
                new android.app.AlertDialog.Builder(this)
                    .setTitle("Ubicación en segundo plano")
                    .setMessage("Elegí «Permitir todo el tiempo» para el tracking con la app cerrada.")
                    .setPositiveButton("Solicitar Permiso", (dialog, which) -> {
                        String[] backgroundPermissions = {
                            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        };
                        ActivityCompat.requestPermissions(this, backgroundPermissions, LOCATION_PERMISSION_REQUEST);
                    })
                    .setNegativeButton("Más tarde", null)
                    .show();
            } else {
                android.util.Log.d("MainActivity", "✅ Todos los permisos concedidos, iniciando servicio...");
                startLocationServiceIfNeeded();
            }
        } else {
            android.util.Log.d("MainActivity", "✅ Android < 10, no necesita permiso de segundo plano");
            startLocationServiceIfNeeded();
        }
    }
    
    /**
     * Reads the service state through isLocationServiceRunning. When the service is not running,
     * it starts it with the stored user_id, which may be 0.
     */
    private void startLocationServiceIfNeeded() {
        // Verificar si el servicio ya está ejecutándose antes de iniciarlo
        if (!isLocationServiceRunning()) {
            android.util.Log.d("MainActivity", "🔧 Iniciando LocationService...");
            startLocationService();
        } else {
            android.util.Log.d("MainActivity", "✅ LocationService ya está ejecutándose");
        }
    }
    
    // Función estática para iniciar el servicio desde JavaScript después del login
    public static void startLocationServiceAfterLogin() {
        // The bridge calls this on a WebView thread, not the main thread. All the work is
        // therefore posted to the UI thread, where dialogs, the looper-bound Handler and
        // permission requests work.
        if (instance != null) {
            android.util.Log.i("MainActivity", "🚀 INICIANDO SERVICIO DESPUÉS DE LOGIN EXITOSO...");
            
            // Ejecutar en el hilo principal
            instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Verificar permisos y iniciar servicio
                    boolean hasPermissions = instance.checkLocationPermissions();
                    // Starts as true so that devices below Android 10, where background access is
                    // implied, take the full-permission branch.
                    boolean hasBackgroundPermission = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        hasBackgroundPermission = ContextCompat.checkSelfPermission(instance, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
                    }
                    
                    // Verificar también la optimización de batería con manejo de errores
                    boolean isIgnoringBatteryOptimizations = false;
                    // The battery exemption state only changes what gets logged. It never blocks
                    // the service from starting.
                    try {
                        PowerManager pm = (PowerManager) instance.getSystemService(Context.POWER_SERVICE);
                        if (pm != null) {
                            String packageName = instance.getPackageName();
                            if (packageName != null && !packageName.isEmpty()) {
                                isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(packageName);
                            }
                        }
                    } catch (Exception e) {
                        android.util.Log.e("MainActivity", "❌ Error verificando optimización de batería: " + e.getMessage());
                    }
                    
                    android.util.Log.i("MainActivity", "🔍 Verificación completa - Básicos: " + hasPermissions + ", Segundo plano: " + hasBackgroundPermission + ", Batería: " + isIgnoringBatteryOptimizations);
                    // Copied to a final local so the delayed Runnable below can capture it.
                    final boolean batteryOptDisabled = isIgnoringBatteryOptimizations;
                    
                    // Three outcomes. With foreground and background access, the service restarts
                    // and the one-time notification shows. With foreground access only, the
                    // service restarts and background access is requested. With neither, basic
                    // permissions are requested and the service is not started.
                    if (hasPermissions && hasBackgroundPermission) {
                        android.util.Log.i("MainActivity", "✅ Permisos de ubicación correctos, iniciando servicio...");
                        
                        // Advertir si la optimización de batería está activa
                        if (!batteryOptDisabled) {
                            android.util.Log.w("MainActivity", "⚠️ Optimización de batería activa - el tracking podría pausarse en segundo plano");
                        }
                        
                        // Detener el servicio existente si está corriendo
                        Intent stopIntent = new Intent(instance, LocationService.class);
                        // The service starts after two delays in a row: 1 s here, then
                        // startLocationService stops it again and waits another 1 s inside
                        // startLocationServiceWithUserId. The start therefore lands about 2 s
                        // after login, and the running check follows about 2 s later.
                        instance.stopService(stopIntent);
                        
                        // Esperar un momento antes de iniciar
                        new android.os.Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // After the start is scheduled, showServiceStartNotification runs.
                                // It posts its notification only the first time ever, because the
                                // gps_notification_shown flag is stored.
                                instance.startLocationService();
                                android.util.Log.i("MainActivity", "✅ SERVICIO INICIADO DESPUÉS DE LOGIN");
                                
                                // Mostrar notificación
                                instance.showServiceStartNotification();
                                
                                // Advertir sobre batería si es necesario
                                if (!batteryOptDisabled) {
                                    android.util.Log.w("MainActivity", "💡 Sugerencia: Desactiva optimización de batería para mejor tracking");
                                }
                            }
                        }, 1000);
                    } else if (hasPermissions && !hasBackgroundPermission) {
                        // The service is started anyway. Right after scheduling the start, and
                        // before the delay ends, the system prompt for background access is
                        // requested, and its answer goes to the location branch of
                        // onRequestPermissionsResult.
                        android.util.Log.w("MainActivity", "⚠️ Sin permiso de segundo plano - Iniciando servicio con limitaciones...");
                        // Iniciar servicio de todas formas, pero con limitaciones
                        Intent stopIntent = new Intent(instance, LocationService.class);
                        instance.stopService(stopIntent);
                        
                        new android.os.Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                instance.startLocationService();
                                android.util.Log.i("MainActivity", "✅ SERVICIO INICIADO (modo limitado sin background)");
                            }
                        }, 1000);
                        
                        // Solicitar permiso de segundo plano
                        instance.requestBackgroundPermission();
                    } else {
                        // No service is started. The basic request's result is handled outside the
                        // wizard, where any grant starts the service through
                        // startLocationServiceIfNeeded.
                        android.util.Log.w("MainActivity", "❌ Sin permisos básicos de ubicación");
                        // Solicitar permisos básicos
                        instance.requestBasicPermissions();
                    }
                }
            });
        } else {
            android.util.Log.w("MainActivity", "⚠️ Instancia de MainActivity no disponible");
        }
    }
    
    /**
     * The service counts as running when a RunningServiceInfo's component class name equals
     * LocationService's name. A null manager, a null list or any exception all give false, and
     * most callers treat false as a reason to start the service again.
     */
    private boolean isLocationServiceRunning() {
        try {
            android.app.ActivityManager manager = (android.app.ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                android.util.Log.w("MainActivity", "⚠️ ActivityManager es NULL");
                return false;
            }
            
            // Integer.MAX_VALUE as the limit keeps the list from being cut short. On Android 8 and
            // later this call still lists the caller's own services, which is all that is checked
            // here.
            java.util.List<android.app.ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
            if (services == null) {
                android.util.Log.w("MainActivity", "⚠️ Lista de servicios es NULL");
                return false;
            }
            
            for (android.app.ActivityManager.RunningServiceInfo service : services) {
                if (service != null && service.service != null && 
                    LocationService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            android.util.Log.e("MainActivity", "❌ Error verificando servicio: " + e.getMessage(), e);
        }
        return false;
    }
    
    /**
     * Reads user_id, where 0 means none is stored, and passes it on. The start itself happens
     * later through the delayed path in startLocationServiceWithUserId.
     */
    private void startLocationService() {
        try {
            // Obtener user_id de SharedPreferences (si existe)
            android.content.SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs == null) {
                android.util.Log.w("MainActivity", "⚠️ SharedPreferences es NULL");
                return;
            }
            
            int userId = prefs.getInt("user_id", 0);
            startLocationServiceWithUserId(userId);
        } catch (Exception e) {
            android.util.Log.e("MainActivity", "❌ Error obteniendo user_id: " + e.getMessage(), e);
        }
    }
    
    private void startLocationServiceWithUserId(int userId) {
        try {
            // Every caller ends up here except the onPause/onStop path, which uses
            // startLocationServiceWithUserIdBackground without delays.
            android.util.Log.d("MainActivity", "🔧 Iniciando LocationService con user_id: " + userId);
            
            // Si userId es 0, iniciar el servicio de todas formas
            if (userId == 0) {
                // A user_id of 0 is not rejected. The service still starts with USER_ID 0 in its
                // intent.
                android.util.Log.w("MainActivity", "⚠️ No hay user_id, el servicio no enviará ubicaciones");
            }
            
            // Guardar user_id
            try {
                android.content.SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                if (prefs != null) {
                    // Writing the id back keeps the stored user_id in line with the one passed to
                    // the service, even when the caller got it from somewhere other than
                    // preferences.
                    prefs.edit().putInt("user_id", userId).apply();
                } else {
                    android.util.Log.w("MainActivity", "⚠️ SharedPreferences es NULL al guardar user_id");
                }
            } catch (Exception e) {
                android.util.Log.e("MainActivity", "❌ Error guardando user_id: " + e.getMessage(), e);
                // Continuar aunque no se pueda guardar
            }
            
            // Detener el servicio existente si está corriendo
            Intent stopIntent = new Intent(this, LocationService.class);
            // Stopping first and starting 1 s later means a running service always gets a fresh
            // start with the new USER_ID extra, rather than a second start on a live instance.
            stopService(stopIntent);
            
            // Esperar un momento antes de iniciar el nuevo servicio
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // userId is a method parameter that is never reassigned, so both nested
                        // Runnables can capture it.
                        Intent serviceIntent = new Intent(MainActivity.this, LocationService.class);
                        serviceIntent.putExtra("USER_ID", userId);
                        // From Android 8 (API 26) a service started in the background must be
                        // started as a foreground service. The service then has to call
                        // startForeground within the system's time limit.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(serviceIntent);
                        } else {
                            startService(serviceIntent);
                        }
                        android.util.Log.d("MainActivity", "✅ LocationService iniciado exitosamente con user_id: " + userId);
                        
                        // Verificar que el servicio se inició
                        new android.os.Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A single check about 2 s after the start. If the service is
                                // missing, exactly one more start is sent and its outcome is not
                                // checked again.
                                if (isLocationServiceRunning()) {
                                    android.util.Log.d("MainActivity", "✅ LocationService confirmado ejecutándose");
                                } else {
                                    android.util.Log.w("MainActivity", "⚠️ LocationService no se inició correctamente, reintentando...");
                                    // Reintentar iniciar el servicio
                                    Intent retryIntent = new Intent(MainActivity.this, LocationService.class);
                                    retryIntent.putExtra("USER_ID", userId);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        startForegroundService(retryIntent);
                                    } else {
                                        startService(retryIntent);
                                    }
                                }
                            }
                        }, 2000); // Verificar después de 2 segundos
                    } catch (Exception e) {
                        android.util.Log.e("MainActivity", "❌ Error iniciando LocationService en delay: " + e.getMessage());
                    }
                }
            }, 1000); // Esperar 1 segundo antes de reiniciar
        } catch (Exception e) {
            android.util.Log.e("MainActivity", "❌ Error iniciando LocationService: " + e.getMessage());
        }
    }
    
    /**
     * Needs both fine and coarse, so a device with only approximate location granted reports false
     * here.
     */
    private boolean checkLocationPermissions() {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
               ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void checkBatteryOptimization() {
        // Skipped during the wizard, which asks about battery in requestBatteryOptimizationStep
        // instead.
        if (isFirstRunSetupInProgress()) {
            return;
        }
        try {
            android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null) {
                android.util.Log.w("MainActivity", "⚠️ PowerManager es NULL");
                return;
            }
            
            String packageName = getPackageName();
            if (packageName == null || packageName.isEmpty()) {
                android.util.Log.w("MainActivity", "⚠️ PackageName es NULL o vacío");
                return;
            }
            
            // True when the user has already exempted this package, in which case no dialog
            // appears.
            boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(packageName);
            
            android.util.Log.d("MainActivity", "🔋 Optimización de batería ignorada: " + isIgnoringBatteryOptimizations);
            
            if (!isIgnoringBatteryOptimizations) {
                android.util.Log.d("MainActivity", "🔧 Solicitando ignorar optimización de batería...");
                try {
                    // Only this dialog is wrapped in its own try, so a failure to show it is
                    // logged without reaching the outer catch.
                    new AlertDialog.Builder(this)
                        .setTitle("Batería")
                        .setMessage("Desactivá la optimización de batería para mantener el GPS activo en ruta.")
                        .setPositiveButton("Ir a Configuración", (dialog, which) -> {
                            try {
                                Intent intent = new Intent();
                                // Opens the system prompt for this package. Its result comes back
                                // to onActivityResult under BATTERY_OPTIMIZATION_REQUEST, and
                                // outside the wizard a granted exemption then leads to
                                // checkAndRequestLocationPermissions.
                                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                intent.setData(android.net.Uri.parse("package:" + packageName));
                                startActivityForResult(intent, BATTERY_OPTIMIZATION_REQUEST);
                            } catch (Exception e) {
                                android.util.Log.e("MainActivity", "❌ Error abriendo configuración de batería: " + e.getMessage());
                            }
                        })
                        .setNegativeButton("Más tarde", null)
                        .show();
                } catch (Exception e) {
                    android.util.Log.e("MainActivity", "❌ Error mostrando diálogo de batería: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            android.util.Log.e("MainActivity", "❌ Error en checkBatteryOptimization: " + e.getMessage(), e);
        }
    }

    /**
     * Fills the input with the default URL and attaches the two buttons. "Connect" validates
     * whatever was typed. "Use default" resets the text to the default and then validates that.
     */
    private void bindServerSetupActions() {
        if (serverUrlInput != null) {
            serverUrlInput.setText(ServerConfig.getDefaultBaseUrl());
        }
        View btnConnect = findViewById(R.id.btn_connect_server);
        View btnDefault = findViewById(R.id.btn_use_default_server);
        if (btnConnect != null) {
            btnConnect.setOnClickListener(v -> connectToConfiguredServer());
        }
        if (btnDefault != null) {
            btnDefault.setOnClickListener(v -> {
                if (serverUrlInput != null) {
                    serverUrlInput.setText(ServerConfig.getDefaultBaseUrl());
                }
                connectToConfiguredServer();
            });
        }
    }

    private void showServerSetupPanel() {
        if (serverSetupPanel != null) {
            serverSetupPanel.setVisibility(View.VISIBLE);
        }
        if (webView != null) {
            webView.setVisibility(View.GONE);
        }
        // If no server is configured yet, the input gets the default URL. Otherwise it shows the
        // current base URL so the user can edit it.
        if (serverUrlInput != null && !ServerConfig.isConfigured(this)) {
            serverUrlInput.setText(ServerConfig.getDefaultBaseUrl());
        } else if (serverUrlInput != null) {
            serverUrlInput.setText(getBaseServerUrl());
        }
        if (serverSetupStatus != null) {
            serverSetupStatus.setVisibility(View.GONE);
        }
    }

    /**
     * The raw input is trimmed and must not be empty. It is then normalised, probed on a worker
     * thread and saved only if some probe answers.
     */
    private void connectToConfiguredServer() {
        if (serverUrlInput == null) {
            return;
        }
        // Surrounding spaces are removed, so input made only of spaces counts as empty and shows
        // the empty-input error.
        String raw = serverUrlInput.getText().toString().trim();
        if (raw.isEmpty()) {
            showServerSetupError(getString(R.string.server_setup_error_empty));
            return;
        }

        // Normalising before the probe means the URL that is probed is exactly the URL that gets
        // saved.
        String candidate = ServerConfig.normalizeBaseUrl(raw);
        if (serverSetupStatus != null) {
            serverSetupStatus.setVisibility(View.VISIBLE);
            // The neutral status colour is set here, and showServerSetupError uses a different
            // colour for failures.
            serverSetupStatus.setTextColor(0xFF94A3B8);
            serverSetupStatus.setText(getString(R.string.server_setup_validating));
        }

        // The button stays disabled until the probe thread reports back, which blocks a second,
        // overlapping probe. It is enabled again on the UI thread whatever the result.
        View btnConnect = findViewById(R.id.btn_connect_server);
        if (btnConnect != null) {
            btnConnect.setEnabled(false);
        }

        // OkHttp's execute() blocks, and Android throws NetworkOnMainThreadException for network
        // calls on the main thread, so the probes run on a separate thread.
        new Thread(() -> {
            boolean ok = validateServerReachable(candidate);
            // View updates and ServerConfig.saveBaseUrl run back on the main thread once the
            // probes finish.
            runOnUiThread(() -> {
                if (btnConnect != null) {
                    btnConnect.setEnabled(true);
                }
                if (ok) {
                    // Saved only on success, so an unreachable entry never replaces a working
                    // configuration.
                    ServerConfig.saveBaseUrl(this, candidate);
                    hideServerSetupAndStart();
                } else {
                    showServerSetupError(getString(R.string.server_setup_error_unreachable));
                }
            });
        }).start();
    }

    private boolean validateServerReachable(String baseUrl) {
        // Tried in order, stopping at the first response with status 200–499. For example, a 404
        // on /login.php still returns true because the server answered, while a 503 or a
        // connection error moves on to "/cadete/" and then "/". Three failures return false.
        String[] probes = {
                baseUrl + "/login.php",
                baseUrl + "/cadete/",
                baseUrl + "/"
        };
        for (String probe : probes) {
            try {
                // HEAD fetches only status and headers, which is enough to tell whether the server
                // answers.
                Request request = new Request.Builder()
                        .url(probe)
                        .head()
                        .addHeader("User-Agent", "JalveLin-Android/1.0")
                        .build();
                try (Response response = httpClient.newCall(request).execute()) {
                    int code = response.code();
                    // A 4xx response still proves the server is there. Only 5xx responses and
                    // network failures count as unreachable.
                    if (code >= 200 && code < 500) {
                        return true;
                    }
                }
            } catch (Exception e) {
                android.util.Log.w("MainActivity", "Probe falló " + probe + ": " + e.getMessage());
            }
        }
        return false;
    }

    private void showServerSetupError(String message) {
        if (serverSetupStatus != null) {
            serverSetupStatus.setVisibility(View.VISIBLE);
            serverSetupStatus.setTextColor(0xFFFCA5A5);
            serverSetupStatus.setText(message);
        }
    }

    /**
     * Shows the WebView again and restarts the web flow. startWebApp sets the same visibilities
     * itself, so the order here makes no difference to the result.
     */
    private void hideServerSetupAndStart() {
        if (serverSetupPanel != null) {
            serverSetupPanel.setVisibility(View.GONE);
        }
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
        startWebApp();
    }

    private void startWebApp() {
        if (serverSetupPanel != null) {
            serverSetupPanel.setVisibility(View.GONE);
        }
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
        // Inicializar WebView
        if (!webViewInitialized) {
            // The first call configures the WebView and schedules its first load. Later calls, for
            // example after the server URL changes, only reload the entry URL.
            setupWebView();
            webViewInitialized = true;
        } else if (webView != null) {
            // ServerConfig.getAppEntryUrl is read again here, so a server saved by
            // connectToConfiguredServer is used on this reload.
            webView.loadUrl(ServerConfig.getAppEntryUrl(this));
        }
        // Detectar primer inicio
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Missing counts as true, so a fresh install takes the wizard branch.
        boolean isFirstRun = prefs.getBoolean(PREF_FIRST_RUN, true);
        if (isFirstRun) {
            android.util.Log.d("MainActivity", "🎉 PRIMER INICIO - Mostrando diálogo de bienvenida y permisos");
            // Waiting for the WebView's first layout pass and another 500 ms lets the welcome
            // dialog appear over a screen that is already drawn.
            webView.post(() -> {
                new Handler().postDelayed(() -> {
                    showFirstRunDialog();
                }, 500);
            });
        } else {
            android.util.Log.d("MainActivity", "🔧 Inicio normal - Verificando permisos...");
            // Android 13 (API 33) added the POST_NOTIFICATIONS runtime permission, so devices
            // below that skip the request.
            boolean askingNotifications = false;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                boolean hasNotificationPermission = ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
                if (!hasNotificationPermission) {
                    askingNotifications = true;
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                            NOTIFICATION_PERMISSION_REQUEST);
                }
            }
            // Android atiende una solicitud de permisos a la vez: la ubicación sigue a la respuesta de notificaciones
            if (!askingNotifications) {
                checkBasicPermissions();
            }
            // The battery check runs whether or not a permission request is in flight, so its
            // dialog can appear together with a system prompt.
            checkBatteryOptimization();
        }
        android.util.Log.d("MainActivity", "🔧 MainActivity lista — esperando login antes de iniciar servicio GPS");
    }

    private void setupWebView() {
        try {
            android.util.Log.d("MainActivity", "🔧 Configurando WebView con mejoras de conexión...");

            // The WebView is needed for everything below, so nothing is configured without it.
            if (webView == null) {
                android.util.Log.e("MainActivity", "❌ CRÍTICO: webView es NULL en setupWebView");
                return;
            }

            // ✅ Seguro llamar getSettings() después de verificar webView
            WebSettings webSettings = webView.getSettings();
            if (webSettings == null) {
                android.util.Log.e("MainActivity", "❌ CRÍTICO: webSettings es NULL");
                return;
            }
            // JavaScript is needed both for the web app and for the "Android" bridge added below.
            // DOM storage and database storage let the page keep data locally.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setLoadsImagesAutomatically(true);
            // MIXED_CONTENT_ALWAYS_ALLOW lets an https page load http subresources instead of
            // having them blocked.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            // Geolocation is enabled here and granted per origin in
            // onGeolocationPermissionsShowPrompt. sendImmediateLocationUpdate depends on both.
            webSettings.setGeolocationEnabled(true);

            // Configuración de caché
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSettings.setDatabasePath(getDatabasePath("webview.db").getParent());
            
            // ✅ CONFIGURAR COOKIES PARA QUE PERSISTAN COMPLETAMENTE
            CookieManager cookieManager = CookieManager.getInstance();
            // Third-party cookies are turned on for this WebView too. flush() writes the cookie
            // store to disk, and onPause and onDestroy repeat it.
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
            
            // Persistir cookies
            cookieManager.flush();
            
            android.util.Log.d("MainActivity", "✅ Cookies configuradas con persistencia");
            
            // Configurar User-Agent
            String userAgent = webSettings.getUserAgentString();
            // The default user agent is kept, and the app's own token is appended, so the server
            // can tell requests from this app apart from plain browser requests.
            webSettings.setUserAgentString(userAgent + " JalveLin-Android/2.9.1-Final");
            
            // One client instance owns the retry state. retryCount is shared by network and HTTP
            // 5xx retries, and onPageFinished sets it back to zero.
            webView.setWebViewClient(new WebViewClient() {
                // Caps the automatic reloads at five. The delay before each one grows as 3000 ms
                // times the attempt number.
                private int retryCount = 0;
                private static final int MAX_RETRIES = 5;
                private boolean isFirstLoad = true;
                
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // This older overload reports errors for the main page only, not for its
                    // subresources.
                    android.util.Log.e("MainActivity", "❌ Error WebView: " + errorCode + " - " + description + " URL: " + failingUrl);
                    
                    // En el primer error de la primera carga, mostrar la página de error sin reintentar
                    if (isFirstLoad && retryCount == 0) {
                        // The very first failure shows the error page at once without retrying.
                        // Clearing isFirstLoad sends every later failure through the retry path.
                        isFirstLoad = false;
                        showErrorPage(view, errorCode, description);
                        return;
                    }
                    
                    // ✅ ESTRATEGIA LIVIANA: reintentar sin borrar sesión
                    if (retryCount < MAX_RETRIES) {
                        // The counter goes up before the delay is worked out, so attempts 1 to 5
                        // wait 3, 6, 9, 12 and 15 seconds before view.reload().
                        retryCount++;
                        android.util.Log.d("MainActivity", "🔄 Reintentando carga (intento " + retryCount + "/" + MAX_RETRIES + ")");
                        new android.os.Handler().postDelayed(() -> {
                            view.reload();
                        }, 3000 * retryCount); // Incrementar delay: 3s, 6s, 9s, 12s, 15s
                    } else {
                        android.util.Log.e("MainActivity", "❌ Máximo de reintentos alcanzado");
                        // After the fifth retry the counter goes back to 0 before the error page
                        // is shown, so a later failure starts again at a 3-second delay.
                        retryCount = 0; // Resetear para futuros intentos
                        showErrorPage(view, errorCode, description);
                    }
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    // Failed images, scripts and other subresources are only logged. They never
                    // trigger a reload of the whole page.
                    if (request != null && !request.isForMainFrame()) {
                        android.util.Log.w("MainActivity",
                                "HTTP error subresource (sin reload): " + errorResponse.getStatusCode()
                                        + " URL: " + request.getUrl());
                        return;
                    }
                    android.util.Log.e("MainActivity", "❌ Error HTTP documento: "
                            + errorResponse.getStatusCode() + " URL: "
                            + (request != null ? request.getUrl() : "unknown"));
                    // For the main page, only status 500 and above is retried, using the same
                    // counter and delays as network errors. A 4xx response is left as the server
                    // sent it.
                    if (errorResponse.getStatusCode() >= 500 && retryCount < MAX_RETRIES) {
                        retryCount++;
                        android.util.Log.d("MainActivity", "🔄 Reintentando por error HTTP documento (intento " + retryCount + "/" + MAX_RETRIES + ")");
                        new android.os.Handler().postDelayed(() -> {
                            view.reload();
                        }, 3000 * retryCount);
                    }
                }
                
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Manejar intents especiales
                    if (url.startsWith("intent://")) {
                        try {
                            if (url.contains("S.browser_fallback_url=")) {
                                String fallbackUrl = url.split("S.browser_fallback_url=")[1];
                                if (fallbackUrl.contains(";end")) {
                                    fallbackUrl = fallbackUrl.split(";end")[0];
                                }
                                String decodedUrl = java.net.URLDecoder.decode(fallbackUrl, "UTF-8");
                                if (ServerConfig.isAllowedUrl(MainActivity.this, decodedUrl)) {
                                    view.loadUrl(decodedUrl);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(decodedUrl));
                                    startActivity(intent);
                                }
                                return true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    
                // Manejar enlaces de teléfono
                if (url.startsWith("tel:")) {
                    // Dial and mail links open the system dialer or mail app. If no app can handle
                    // them, the exception is caught and the URL continues to the remaining checks.
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                    
                // Manejar enlaces de email
                if (url.startsWith("mailto:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                    
                    // URLs que no pertenecen al backend configurado: abrir en navegador
                    if (!ServerConfig.isAllowedUrl(MainActivity.this, url)) {
                        // URLs outside the allowed server go to an external handler. If starting
                        // it throws, the URL ends up loaded in the WebView by the default case.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    
                    // Por defecto, cargar en WebView
                    view.loadUrl(url);
                    // The method always returns true, so the WebView never loads a navigation on
                    // its own. Allowed URLs go through view.loadUrl explicitly.
                    return true;
                }
                
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    android.util.Log.d("MainActivity", "✅ Página web cargada: " + url);
                    // Resetear contador de reintentos en caso de carga exitosa
                    retryCount = 0;
                    // Any finished load clears the retry state, and the time is stored under
                    // last_successful_load. onResume uses that time to decide whether to clear the
                    // cache.
                    isFirstLoad = false;
                    
                    // Guardar timestamp de última carga exitosa
                    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    prefs.edit().putLong("last_successful_load", System.currentTimeMillis()).apply();
                    
                    // ✅ VERIFICAR Y ESTABLECER SESIÓN AUTOMÁTICAMENTE
                    // Si estamos en login.php y no hemos intentado restaurar la sesión
                    if (!sessionRestoreAttempted) {
                        // Restore runs on the first finished page whose URL contains "login.php"
                        // or "/cadete/", or equals the base URL followed by "/". A page such as
                        // chofer_app.php does not start it.
                        boolean shouldRestore = url.contains("login.php") || 
                                               url.equals(getBaseServerUrl() + "/") ||
                                               url.contains("/cadete/");
                        
                        if (shouldRestore) {
                            android.util.Log.d("MainActivity", "🔐 Intentando restaurar sesión automáticamente...");
                            // The flag is set even when no refresh token is stored.
                            // attemptAutoLogin then returns without doing anything, and no later
                            // page in this login cycle tries again.
                            sessionRestoreAttempted = true;
                            
                            // Esperar un momento para que la página esté lista
                            new android.os.Handler().postDelayed(() -> {
                                // attemptAutoLogin navigates to the restore endpoint only when a
                                // refresh token is stored.
                                attemptAutoLogin();
                            }, 500);
                        }
                    } else {
                        // Si ya intentamos restaurar y estamos en chofer_app.php o index.php, verificar sesión
                        if (url.contains("chofer_app.php") || url.contains("index.php")) {
                            android.util.Log.d("MainActivity", "✅ Usuario ya logueado en: " + url);
                        }
                    }
                }
            });
            
            // Handles the browser-level requests from the page: geolocation prompts, camera and
            // other media requests, title changes and file inputs.
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    try {
                        android.util.Log.d("MainActivity", "📍 Permitiendo geolocalización para: " + origin);
                        if (callback != null) {
                            // Every origin that asks gets geolocation (allow = true). With retain
                            // = false the grant is not remembered, so the same callback runs again
                            // on the next request.
                            callback.invoke(origin, true, false);
                        }
                    } catch (Exception e) {
                        android.util.Log.e("MainActivity", "❌ Error en geolocalización: " + e.getMessage(), e);
                    }
                }
                
                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    // runOnUiThread runs the handler inline when already on the main thread and
                    // posts it otherwise, because it may start an Android permission request.
                    runOnUiThread(() -> handleWebViewPermissionRequest(request));
                }
                
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    try {
                        if (title != null && !title.isEmpty()) {
                            // The page's non-empty title becomes the activity title.
                            setTitle(title);
                        }
                    } catch (Exception e) {
                        android.util.Log.e("MainActivity", "❌ Error estableciendo título: " + e.getMessage());
                    }
                }
                
                // Soporte para selector de archivos
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    // The lambda parameter filePathCallback hides the field, so MainActivity.this
                    // is needed below to store it.
                    try {
                        android.util.Log.d("MainActivity", "📁 Abriendo selector de archivos...");
                        
                        // Stored for onActivityResult, which must call it once with the picked
                        // URIs or with null.
                        MainActivity.this.filePathCallback = filePathCallback;
                        
                        Intent intent = fileChooserParams.createIntent();
                        // Several files may be picked whatever the page's input element allows.
                        // onActivityResult reads ClipData for that case.
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); // Permitir múltiples archivos
                        
                        // The picker's result comes back to onActivityResult under
                        // FILE_CHOOSER_REQUEST_CODE.
                        startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
                        return true;
                    } catch (Exception e) {
                        android.util.Log.e("MainActivity", "❌ Error abriendo selector de archivos: " + e.getMessage(), e);
                        // If the picker cannot be opened, the WebView gets a null result at once,
                        // so its pending file input is completed as empty.
                        if (filePathCallback != null) {
                            filePathCallback.onReceiveValue(null);
                        }
                        return false;
                    }
                }
            });
            
            // Agregar interfaz JavaScript
            webView.addJavascriptInterface(new Object() {
                // Registered below under the name "Android", so the page calls these methods as
                // window.Android.methodName(...). They run on a WebView background thread, not the
                // main thread, which is why UI and permission work is handed to runOnUiThread or
                // goes through the static starter.
                @JavascriptInterface
                public boolean hasCameraPermission() {
                    return hasCameraPermissionNative();
                }

                @JavascriptInterface
                public void requestCameraPermission() {
                    // Passing false means no web request is stored. If permission is already
                    // granted, the call only tries grantPendingWebCameraPermission, which does
                    // nothing when nothing is pending.
                    runOnUiThread(() -> requestCameraPermissionNative(false));
                }

                @JavascriptInterface
                public void log(String message) {
                    android.util.Log.d("WebView", message);
                }
                
                @JavascriptInterface
                public void startLocationServiceAfterLogin() {
                    android.util.Log.d("WebView", "🚀 Iniciando servicio desde JavaScript después del login");
                    // Hands off to the static starter, which posts its checks and delays to the
                    // main thread.
                    MainActivity.startLocationServiceAfterLogin();
                }
                
                @JavascriptInterface
                public void saveUserId(int userId) {
                    // onResume, onPause and onStop read this id to decide whether to restart the
                    // service, so after a login the service is restarted when the app goes to the
                    // background.
                    android.util.Log.i("WebView", "💾 Guardando user_id: " + userId);
                    getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                        .edit()
                        .putInt("user_id", userId)
                        .apply();
                }
                
                @JavascriptInterface
                public void saveUserRole(int roleId, String roleName) {
                    // Read later by the admin checks in checkAndRequestLocationPermissions and
                    // isUserAdminRole. A null name is stored as "".
                    android.util.Log.i("WebView", "💾 Guardando role_id: " + roleId + ", role_name: " + roleName);
                    getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                        .edit()
                        .putInt("role_id", roleId)
                        .putString("role_name", roleName != null ? roleName : "")
                        .apply();
                }
                
                @JavascriptInterface
                public void startLocationServiceWithUserId(int userId) {
                    // Saves the id and then follows the same path as
                    // startLocationServiceAfterLogin. The service later reads the id back from
                    // preferences inside startLocationService, not from this argument.
                    android.util.Log.i("WebView", "🚀 Iniciando servicio con user_id: " + userId);
                    getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                        .edit()
                        .putInt("user_id", userId)
                        .apply();
                    MainActivity.startLocationServiceAfterLogin();
                }
                
                @JavascriptInterface
                public void saveSessionData(String sessionDataJson) {
                    // The JSON is stored as given, with a save time and an active flag. If it
                    // holds a refresh_token field, that value is also copied into the encrypted
                    // store.
                    android.util.Log.i("WebView", "💾 Guardando datos de sesión completos");
                    // commit() blocks until the write is on disk. That is acceptable here because
                    // bridge calls run off the main thread.
                    try {
                        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                        
                        // Usar commit() en lugar de apply() para asegurar escritura inmediata y síncrona
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("session_data", sessionDataJson);
                        editor.putLong("session_saved_time", System.currentTimeMillis());
                        editor.putBoolean("has_active_session", true);
                        
                        // Guardar de forma síncrona para asegurar que se escriba antes de cerrar la app
                        editor.commit();
                        // Guardar el refresh_token, si viene, en almacenamiento seguro
                        try {
                            // If the text is not valid JSON, only the token copy fails. The plain
                            // session_data was already committed above.
                            JSONObject sessionJson = new JSONObject(sessionDataJson);
                            if (sessionJson.has("refresh_token")) {
                                String refreshToken = sessionJson.getString("refresh_token");
                                SharedPreferences securePrefs = getSecurePreferences();
                                // Stored with apply(). Later reads in this process see the new
                                // value at once, even before it reaches disk.
                                securePrefs.edit().putString("refresh_token", refreshToken).apply();
                                android.util.Log.i("WebView", "🔐 Refresh token guardado de forma segura");
                            }
                        } catch (JSONException e) {
                            // A missing refresh_token key never reaches this catch, because of the
                            // has() check. The catch only runs when the JSON itself cannot be
                            // parsed.
                            android.util.Log.w("WebView", "⚠️ No se encontró refresh_token en los datos de sesión");
                        }
                        
                        android.util.Log.i("WebView", "✅ Datos de sesión guardados exitosamente");
                    } catch (Exception e) {
                        android.util.Log.e("WebView", "❌ Error guardando datos de sesión: " + e.getMessage());
                    }
                }
                
                @JavascriptInterface
                public String getSessionData() {
                    try {
                        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                        // Without the has_active_session flag, the method returns null even if
                        // session_data is still stored.
                        boolean hasSession = prefs.getBoolean("has_active_session", false);
                        
                        if (hasSession) {
                            String sessionData = prefs.getString("session_data", null);
                            long savedTime = prefs.getLong("session_saved_time", 0);
                            long currentTime = System.currentTimeMillis();
                            // Whole days, using integer division and used only for the log. For
                            // example, a session saved 36 hours ago gives 129,600,000 / 86,400,000
                            // = 1. A missing save time of 0 gives the days since the epoch.
                            long days = (currentTime - savedTime) / (1000 * 60 * 60 * 24);
                            
                            android.util.Log.i("WebView", "📋 Sesión encontrada (guardada hace " + days + " días)");
                            if (sessionData != null) {
                                return sessionData;
                            }
                        }
                        
                        android.util.Log.i("WebView", "ℹ️ No hay sesión guardada");
                        return null;
                    } catch (Exception e) {
                        android.util.Log.e("WebView", "❌ Error recuperando datos de sesión: " + e.getMessage());
                        return null;
                    }
                }
                
                @JavascriptInterface
                public void clearSessionData() {
                    // The server-side logout runs on its own thread, while the local keys are
                    // removed right away without waiting for it. session_saved_time and the
                    // running LocationService are left alone.
                    android.util.Log.i("WebView", "🗑️ Limpiando datos de sesión");
                    try {
                        // ✅ REVOCAR REFRESH TOKEN EN EL SERVIDOR
                        SharedPreferences securePrefs = getSecurePreferences();
                        // The token is read before it is removed below. The worker thread captures
                        // this local value, so it still has the token after the local clear.
                        String refreshToken = securePrefs.getString("refresh_token", null);
                        
                        if (refreshToken != null) {
                            // Revocar refresh token en el servidor
                            new Thread(() -> {
                                // Sends a POST with {"refresh_token": ...} to the auth endpoint's
                                // logout action. Only the status code is logged, and a failure
                                // does not bring back any local data.
                                try {
                                    JSONObject requestBody = new JSONObject();
                                    requestBody.put("refresh_token", refreshToken);
                                    
                                    RequestBody body = RequestBody.create(
                                            MediaType.parse("application/json; charset=utf-8"),
                                            requestBody.toString()
                                    );
                                    
                                    // The base URL is read when the worker thread runs, not when
                                    // clearSessionData was called.
                                    Request request = new Request.Builder()
                                            .url(getBaseServerUrl() + "/api/auth.php?action=logout")
                                            .post(body)
                                            .addHeader("Content-Type", "application/json")
                                            .build();
                                    
                                    // try-with-resources closes the Response, which releases the
                                    // connection back to OkHttp's pool.
                                    try (Response response = httpClient.newCall(request).execute()) {
                                        android.util.Log.i("WebView", "🔐 Refresh token revocado en servidor: " + response.code());
                                    }
                                } catch (Exception e) {
                                    android.util.Log.e("WebView", "❌ Error revocando refresh token: " + e.getMessage());
                                }
                            }).start();
                        }
                        
                        // Limpiar datos locales
                        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                        
                        // Usar commit() para asegurar escritura inmediata y síncrona
                        SharedPreferences.Editor editor = prefs.edit();
                        // Removing user_id means onPause and onStop stop restarting the service.
                        // Removing the role keys means the admin checks count this user as
                        // non-admin until roles are saved again.
                        editor.remove("session_data");
                        editor.remove("has_active_session");
                        editor.remove("user_id");
                        editor.remove("role_id");
                        editor.remove("role_name");
                        
                        // Guardar de forma síncrona
                        editor.commit();
                        
                        // Limpiar refresh token seguro
                        securePrefs.edit().remove("refresh_token").apply();
                        
                        // ✅ RESETEAR FLAG DE RESTAURACIÓN DE SESIÓN
                        sessionRestoreAttempted = false;
                        // sessionRestoreAttempted was cleared on the line above, so the next
                        // finished login or root page tries automatic restore again.
                        android.util.Log.i("WebView", "✅ Datos de sesión limpiados y flag reseteada");
                    } catch (Exception e) {
                        android.util.Log.e("WebView", "❌ Error limpiando datos de sesión: " + e.getMessage());
                    }
                }

                @JavascriptInterface
                public String getConfiguredServerUrl() {
                    // Lets the page read the same base URL that the native code uses for its own
                    // requests.
                    return getBaseServerUrl();
                }

                @JavascriptInterface
                public void openServerSettings() {
                    // The request is logged and no settings screen opens.
                    android.util.Log.d("WebView", "openServerSettings ignorado (URL fija en la app)");
                }
                
                @JavascriptInterface
                public void showNativeNotification(String title, String message, String tipo) {
                    android.util.Log.i("WebView", "🔔 [JS->Native] Mostrando notificación nativa: " + title);
                    try {
                        // Errors are caught both here and inside showNativeNotificationFromJS, so
                        // a failure never reaches the page as a thrown exception.
                        showNativeNotificationFromJS(title, message, tipo);
                    } catch (Exception e) {
                        android.util.Log.e("WebView", "❌ Error mostrando notificación nativa: " + e.getMessage(), e);
                    }
                }
            }, "Android");
            
            // Cargar la aplicación web con un pequeño delay
            String appUrl = ServerConfig.getAppEntryUrl(this);
            
            // The first load waits 2 s after setup. In that time onResume has already run,
            // including its possible cache clear.
            android.util.Log.d("MainActivity", "🌐 Cargando aplicación web: " + appUrl);
            // With a stored refresh token, the first page is the restore endpoint instead of the
            // entry URL. The token is sent as a URL-encoded query parameter, so "a+b/c" becomes
            // "a%2Bb%2Fc".
            new android.os.Handler().postDelayed(() -> {
                try {
                    if (webView != null) {
                        // Each getSecurePreferences call opens the encrypted store again, which
                        // may fall back to the plain file.
                        String refreshToken = getSecurePreferences().getString("refresh_token", null);
                        if (refreshToken != null && !refreshToken.isEmpty()) {
                            String restoreUrl = getBaseServerUrl() + "/api/auth.php?action=restore&token="
                                    + java.net.URLEncoder.encode(refreshToken, "UTF-8");
                            webView.loadUrl(restoreUrl);
                            android.util.Log.d("MainActivity", "🔄 Carga inicial: restaurar sesión");
                        } else {
                            webView.loadUrl(appUrl);
                            android.util.Log.d("MainActivity", "✅ URL cargada después del delay");
                        }
                    } else {
                        android.util.Log.e("MainActivity", "❌ webView es NULL al intentar cargar URL");
                    }
                } catch (Exception e) {
                    android.util.Log.e("MainActivity", "❌ Error cargando URL: " + e.getMessage(), e);
                    if (webView != null) {
                        // -1 is not a WebView error constant. It only appears in the error page's
                        // "Código" line to mark this local failure.
                        showErrorPage(webView, -1, "Error de conexión inicial");
                    }
                }
            }, 2000);
            
        } catch (Exception e) {
            // A failure anywhere in setup shows the error page with the exception message. The
            // clients and bridge registered before the failure stay in place.
            android.util.Log.e("MainActivity", "❌ ERROR CRÍTICO en setupWebView: " + e.getMessage(), e);
            try {
                if (webView != null) {
                    showErrorPage(webView, -1, "Error de configuración: " + e.getMessage());
                }
            } catch (Exception dialogEx) {
                android.util.Log.e("MainActivity", "❌ Error mostrando página de error: " + dialogEx.getMessage());
            }
        }
    }

    /**
     * Intenta restaurar la sesión automáticamente usando el refresh token guardado
     */
    private void attemptAutoLogin() {
        // Called 500 ms after a qualifying page finishes. Without a stored token it returns and
        // leaves the user on the login page.
        try {
            String refreshToken = getSecurePreferences().getString("refresh_token", null);
            if (refreshToken == null || refreshToken.isEmpty()) {
                android.util.Log.d("MainActivity", "ℹ️ No hay refresh token guardado, usuario debe hacer login");
                return;
            }

            if (webView == null) {
                return;
            }

            // The log below prints the URL without the token query parameter.
            String url = getBaseServerUrl() + "/api/auth.php?action=restore&token="
                    + java.net.URLEncoder.encode(refreshToken, "UTF-8");
            android.util.Log.d("MainActivity", "🔄 Restaurando sesión vía WebView: "
                    + getBaseServerUrl() + "/api/auth.php?action=restore");

            // This already runs on the main thread through the Handler in onPageFinished, so
            // runOnUiThread executes the load inline.
            runOnUiThread(() -> {
                if (webView != null) {
                    webView.loadUrl(url);
                }
            });

        } catch (Exception e) {
            android.util.Log.e("MainActivity", "❌ Error en auto-login: " + e.getMessage(), e);
        }
    }
    
    private void showErrorPage(WebView view, int errorCode, String description) {
        // The error code and description are pasted into the HTML as they are. The page's two
        // buttons either reload or send a HEAD request to the base URL. fetch() rejects only on
        // network failure, so any HTTP answer, including an error status, triggers a reload.
        String errorHtml = "<!DOCTYPE html><html><head><meta charset='UTF-8'>" +
            "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
            "<title>Error de Conexión - Sinergia Logística</title>" +
            "<style>" +
            "body { font-family: Arial, sans-serif; margin: 0; padding: 20px; background: #f5f5f5; text-align: center; }" +
            ".container { max-width: 400px; margin: 50px auto; background: white; padding: 30px; border-radius: 10px; box-shadow: 0 2px 10px rgba(0,0,0,0.1); }" +
            "h1 { color: #e74c3c; margin-bottom: 20px; }" +
            ".btn { background: #3498db; color: white; border: none; padding: 15px 30px; border-radius: 5px; cursor: pointer; margin: 10px; font-size: 1.1em; }" +
            ".btn:hover { background: #2980b9; }" +
            ".error-info { background: #f8f9fa; padding: 15px; border-radius: 5px; margin: 20px 0; font-size: 0.9em; color: #6c757d; }" +
            "</style></head><body>" +
            "<div class='container'>" +
            "<h1>⚠️ Error de Conexión</h1>" +
            "<p>No se pudo conectar con el servidor de Sinergia Logística.</p>" +
            "<div class='error-info'>Código: " + errorCode + "<br>Descripción: " + description + "</div>" +
            "<button class='btn' onclick='window.location.reload()'>🔄 Reintentar</button>" +
            "<button class='btn' onclick='checkConnection()'>🔍 Verificar Conexión</button>" +
            "</div>" +
            "<script>function checkConnection() {" +
            "  fetch('" + getBaseServerUrl() + "/', {method: 'HEAD'})" +
            "    .then(() => window.location.reload())" +
            "    .catch(() => alert('Sin conexión a internet'));" +
            "}</script></body></html>";
        // Using the backend as the base URL gives the page that origin, so its fetch to the base
        // URL goes to the same origin.
        view.loadDataWithBaseURL(getBaseServerUrl() + "/", errorHtml, "text/html", "UTF-8", null);
    }
    
    private void checkAndHandleSessionErrors(WebView view, String url) {
        // Función desactivada: solo registra en el log
        android.util.Log.d("MainActivity", "🔍 checkAndHandleSessionErrors desactivado (causaba errores)");
        return;
    }

    /**
     * Asks for the four permissions in one prompt under the location code. The location branch of
     * the result handler only looks at location names, so the notification result here is not
     * acted on.
     */
    private void requestAllPermissions() {
        android.util.Log.d("MainActivity", "🔧 Solicitando todos los permisos...");
        String[] permissions = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            android.Manifest.permission.POST_NOTIFICATIONS
        };
        // POST_NOTIFICATIONS and ACCESS_BACKGROUND_LOCATION are in the list even on versions that
        // do not define them as runtime permissions.
        ActivityCompat.requestPermissions(this, permissions, LOCATION_PERMISSION_REQUEST);
    }

    private void requestBasicPermissions() {
        android.util.Log.d("MainActivity", "🔧 Solicitando permisos básicos...");
        String[] permissions = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
        };
        ActivityCompat.requestPermissions(this, permissions, LOCATION_PERMISSION_REQUEST);
    }

    /**
     * Does nothing below Android 10, where there is no separate background permission.
     */
    private void requestBackgroundPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            android.util.Log.d("MainActivity", "🔧 Solicitando permiso de segundo plano...");
            String[] permissions = {
                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
            };
            ActivityCompat.requestPermissions(this, permissions, LOCATION_PERMISSION_REQUEST);
        }
    }

    /**
     * The same system prompt as in checkBatteryOptimization, but with no wizard guard and no check
     * of the current exemption state first.
     */
    private void requestBatteryOptimizationExemption() {
        android.util.Log.d("MainActivity", "🔋 Solicitando exención de optimización de batería...");
        new AlertDialog.Builder(this)
            .setTitle("Optimización de Batería")
            .setMessage("Para que el tracking funcione constantemente, necesitas desactivar la optimización de batería para esta app.")
            .setPositiveButton("Ir a Configuración", (dialog, which) -> {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(android.net.Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, BATTERY_OPTIMIZATION_REQUEST);
                } catch (Exception e) {
                    android.util.Log.e("MainActivity", "❌ Error solicitando exención de batería: " + e.getMessage());
                }
            })
            .setNegativeButton("Más tarde", null)
            .show();
    }
    
    /**
     * Shown once per install. The gps_notification_shown flag is set only after notify() returns,
     * so a failure while building the notification lets a later call try again.
     */
    private void showServiceStartNotification() {
        try {
            // Verificar si ya se mostró esta notificación anteriormente
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            boolean yaSeMostro = prefs.getBoolean("gps_notification_shown", false);
            
            if (yaSeMostro) {
                android.util.Log.d("MainActivity", "ℹ️ Notificación GPS ya se mostró anteriormente, omitiendo...");
                return;
            }
            
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                android.util.Log.w("MainActivity", "⚠️ NotificationManager es NULL");
                return;
            }
            
            try {
                // Posts to the channel id "JalveLinLocation", which this class never creates. On
                // Android 8 and later a notification sent to a channel that does not exist is not
                // displayed.
                android.app.Notification notification = new NotificationCompat.Builder(this, "JalveLinLocation")
                    .setContentTitle("✅ GPS Activado")
                    .setContentText("Servicio de ubicación iniciado correctamente")
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .build();
                
                // A fixed id means a repeated post would replace this notification instead of
                // stacking.
                notificationManager.notify(1001, notification);
                
                // Guardar que ya se mostró la notificación
                prefs.edit().putBoolean("gps_notification_shown", true).apply();
                android.util.Log.d("MainActivity", "✅ Notificación GPS mostrada (primera vez)");
            } catch (Exception e) {
                android.util.Log.e("MainActivity", "❌ Error creando notificación: " + e.getMessage(), e);
                // No lanzar excepción, solo loguear
            }
        } catch (Exception e) {
            android.util.Log.e("MainActivity", "❌ Error mostrando notificación: " + e.getMessage(), e);
        }
    }

    private boolean hasCameraPermissionNative() {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Called on the main thread for each media or capture request from the page. Only video
     * capture goes through the Android CAMERA permission.
     */
    private void handleWebViewPermissionRequest(PermissionRequest request) {
        if (request == null) {
            return;
        }
        // A request without video capture, such as one for audio only, is granted here with all of
        // its resources and no runtime permission check.
        String[] resources = request.getResources();
        boolean needsCamera = false;
        if (resources != null) {
            for (String resource : resources) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                    needsCamera = true;
                    break;
                }
            }
        }
        // Nothing is held back when the camera is not part of the request.
        if (!needsCamera) {
            request.grant(resources);
            return;
        }

        android.util.Log.d("MainActivity", "📷 WebView solicita cámara (getUserMedia)");
        if (hasCameraPermissionNative()) {
            request.grant(resources);
            return;
        }

        // The request is held until onRequestPermissionsResult returns the CAMERA answer. A
        // request already held is replaced without being answered.
        pendingWebPermissionRequest = request;
        requestCameraPermissionNative(true);
    }

    /**
     * When the permission is already granted, any held web request is answered at once. Otherwise
     * the system prompt is shown, and its result goes to the CAMERA_PERMISSION_REQUEST branch.
     */
    private void requestCameraPermissionNative(boolean fromWebView) {
        if (hasCameraPermissionNative()) {
            grantPendingWebCameraPermission();
            return;
        }
        // Both branches send the same request. The flag only records which path made the call.
        if (fromWebView) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{android.Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST);
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{android.Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST);
        }
    }

    /**
     * Grants every resource the page asked for, not just video.
     */
    private void grantPendingWebCameraPermission() {
        if (pendingWebPermissionRequest != null) {
            try {
                pendingWebPermissionRequest.grant(pendingWebPermissionRequest.getResources());
            } catch (Exception e) {
                android.util.Log.e("MainActivity", "❌ Error concediendo cámara al WebView: " + e.getMessage());
            }
            // Cleared even if grant() threw, so a failed request is never answered twice.
            pendingWebPermissionRequest = null;
        }
    }

    private void denyPendingWebCameraPermission() {
        if (pendingWebPermissionRequest != null) {
            try {
                pendingWebPermissionRequest.deny();
            } catch (Exception e) {
                android.util.Log.e("MainActivity", "❌ Error denegando cámara al WebView: " + e.getMessage());
            }
            pendingWebPermissionRequest = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Sends each request code to its branch. Each branch returns, and unknown codes do nothing
        // here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // An empty grantResults, which happens when the prompt was dismissed or interrupted,
            // counts as denied.
            boolean granted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            android.util.Log.d("MainActivity", "📷 Resultado permiso cámara: " + granted);
            if (granted) {
                grantPendingWebCameraPermission();
            } else {
                denyPendingWebCameraPermission();
            }
            // In the wizard, the camera step leads to the battery step whether the camera was
            // granted or not.
            if (getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .getBoolean("configuring_first_time", false)) {
                requestBatteryOptimizationStep();
            }
            return;
        }

        if (requestCode == NOTIFICATION_PERMISSION_REQUEST) {
            boolean granted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            android.util.Log.d("MainActivity", "🔔 Resultado notificaciones: " + granted);
            // In the wizard, the notification answer only moves on to the location step. Outside
            // it, a toast reports the answer.
            if (isFirstRunSetupInProgress()) {
                requestLocationPermissionsStep();
            } else if (granted) {
                showNotificationSuccessMessage();
            } else {
                showNotificationDeniedMessage();
            }
            // Always called. During the wizard it returns at once, and outside it it continues
            // with the location request that startWebApp held back until notifications were
            // answered.
            checkBasicPermissions();
            return;
        }

        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            boolean fine = false;
            boolean background = false;
            // Reads each permission name with its own result. Despite its name, fine becomes true
            // if either fine or coarse was granted.
            for (int i = 0; i < permissions.length; i++) {
                if ((permissions[i].equals(android.Manifest.permission.ACCESS_FINE_LOCATION)
                        || permissions[i].equals(android.Manifest.permission.ACCESS_COARSE_LOCATION))
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    fine = true;
                }
                if (permissions[i].equals(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    background = true;
                }
            }
            android.util.Log.d("MainActivity",
                    "📋 Resultado ubicación — primer plano: " + fine + ", segundo plano: " + background);
            // Wizard routing. When the user grants only approximate location, coarse makes fine
            // true, and the background dialog follows. The background-only request that comes
            // after returns either background = true or nothing, and both move on to the camera
            // step, so the wizard cannot loop here.
            if (isFirstRunSetupInProgress()) {
                if (background) {
                    advanceFirstRunWizardAfterLocation();
                } else if (fine) {
                    requestBackgroundLocationInWizard();
                } else {
                    advanceFirstRunWizardAfterLocation();
                }
                return;
            }
            // Outside the wizard, any location grant starts the service if needed. On Android 10
            // and later the background check follows 1 s later, and when background access is
            // already granted it only finds the service running.
            if (fine || background) {
                showLocationPermissionGrantedMessage();
                startLocationServiceIfNeeded();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    new Handler().postDelayed(this::checkBackgroundLocationPermission, 1000);
                }
            } else {
                android.util.Log.w("MainActivity", "⚠️ Permisos de ubicación no concedidos");
                // Also reached when only a background request was denied, because then neither
                // flag is set. "Reintentar" goes to checkAndRequestLocationPermissions, which
                // skips admins.
                new AlertDialog.Builder(this)
                    .setTitle("Ubicación necesaria")
                    .setMessage("Sin ubicación no podemos registrar tu posición en ruta.")
                    .setPositiveButton("Reintentar", (dialog, which) -> checkAndRequestLocationPermissions())
                    .setNegativeButton("Cancelar", null)
                    .show();
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the file picker and battery settings results. Other request codes do nothing
        // after the super call.
        super.onActivityResult(requestCode, resultCode, data);
        
        // ✅ Manejar resultado del selector de archivos
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            // With no stored callback there is nothing to answer, so the result is dropped.
            try {
                android.util.Log.d("MainActivity", "📁 Resultado del selector de archivos: " + resultCode);
                
                if (filePathCallback == null) {
                    android.util.Log.w("MainActivity", "⚠️ filePathCallback es NULL");
                    return;
                }
                
                // null tells the WebView that no file was chosen. A cancelled picker or missing
                // data leaves it null.
                Uri[] results = null;
                
                // A single data URI wins. ClipData is read only when getDataString() is null,
                // which is the multi-select case. For example, three picked files become a Uri
                // array of length 3.
                if (resultCode == RESULT_OK && data != null) {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        android.util.Log.d("MainActivity", "📁 Archivo seleccionado: " + dataString);
                        results = new Uri[]{Uri.parse(dataString)};
                    } else {
                        // Soporte para múltiples archivos
                        android.content.ClipData clipData = data.getClipData();
                        if (clipData != null) {
                            int count = clipData.getItemCount();
                            results = new Uri[count];
                            for (int i = 0; i < count; i++) {
                                android.content.ClipData.Item item = clipData.getItemAt(i);
                                results[i] = item.getUri();
                                android.util.Log.d("MainActivity", "📁 Archivo " + (i+1) + ": " + results[i]);
                            }
                        }
                    }
                }
                
                // Calling the callback once and clearing it completes the page's file input, so
                // the next input can open a new picker.
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
                
            } catch (Exception e) {
                android.util.Log.e("MainActivity", "❌ Error procesando resultado del selector de archivos: " + e.getMessage(), e);
                // On any error the WebView still gets a null answer, so its file input is not left
                // waiting.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
            }
            return;
        }
        
        // Verificar si es el resultado de la solicitud de optimización de batería
        if (requestCode == BATTERY_OPTIMIZATION_REQUEST) {
            // In the wizard, every path below ends in finishFirstRunSetup, whether the exemption
            // was granted or something failed.
            try {
                android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
                if (pm == null) {
                    android.util.Log.w("MainActivity", "⚠️ PowerManager es NULL en onActivityResult");
                    // Aún así, continuar con el flujo si estamos en configuración
                    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    boolean isConfiguringFirstTime = prefs.getBoolean("configuring_first_time", false);
                    if (isConfiguringFirstTime) {
                        finishFirstRunSetup();
                    }
                    return;
                }
                
                String packageName = getPackageName();
                if (packageName == null || packageName.isEmpty()) {
                    android.util.Log.w("MainActivity", "⚠️ PackageName es NULL o vacío");
                    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    boolean isConfiguringFirstTime = prefs.getBoolean("configuring_first_time", false);
                    if (isConfiguringFirstTime) {
                        finishFirstRunSetup();
                    }
                    return;
                }
                
                boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(packageName);
                
                android.util.Log.d("MainActivity", "🔋 Resultado optimización batería: " + isIgnoringBatteryOptimizations);
                
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                boolean isConfiguringFirstTime = prefs.getBoolean("configuring_first_time", false);
                
                // The wizard finishes whatever the user chose in the battery prompt. Outside the
                // wizard, only a granted exemption continues to the location check.
                if (isConfiguringFirstTime) {
                    android.util.Log.d("MainActivity", "✅ Usuario volvió de configuración de batería, finalizando setup...");
                    finishFirstRunSetup();
                } else {
                    if (isIgnoringBatteryOptimizations) {
                        android.util.Log.d("MainActivity", "✅ Optimización de batería desactivada, verificando permisos...");
                        checkAndRequestLocationPermissions();
                    }
                }
            } catch (Exception e) {
                android.util.Log.e("MainActivity", "❌ Error en onActivityResult (batería): " + e.getMessage(), e);
                // Continuar con el flujo normal aunque haya error
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                boolean isConfiguringFirstTime = prefs.getBoolean("configuring_first_time", false);
                if (isConfiguringFirstTime) {
                    finishFirstRunSetup();
                }
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        android.util.Log.d("MainActivity", "🔄 App VOLVIÓ al primer plano");
        
        // Notificar al servicio que esta en primer plano
        notifyServiceBackgroundState(false);
        
        // ✅ VERIFICAR SI HAN PASADO DEMASIADAS HORAS Y LIMPIAR CACHE SI ES NECESARIO
        checkConnectionAndCleanCacheIfNeeded();
        
        // Verificar permisos y servicio
        int userId = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getInt("user_id", 0);
        
        // Without both fine and coarse granted, nothing about the service is checked here.
        if (checkLocationPermissions()) {
            if (isLocationServiceRunning()) {
                android.util.Log.d("MainActivity", "📍 Servicio ejecutándose, enviando ubicación inmediata...");
                sendImmediateLocationUpdate();
            } else if (userId > 0) {
                android.util.Log.w("MainActivity", "⚠️ Servicio NO ejecutándose pero hay user_id - REINICIANDO...");
                startLocationServiceWithUserId(userId);
            } else {
                android.util.Log.d("MainActivity", "ℹ️ Servicio no ejecutándose y no hay user_id - esperando login");
            }
        } else {
            android.util.Log.w("MainActivity", "⚠️ Sin permisos de ubicación");
        }
    }
    
    /**
     * Limpia el caché si han pasado más de 24h desde la última carga exitosa
     */
    private void checkConnectionAndCleanCacheIfNeeded() {
        // A missing last_successful_load reads as 0, so the first resume on a fresh install always
        // clears. For example, a last load at time T and a resume at T plus 25 hours gives
        // 90,000,000 ms, more than 86,400,000 ms, so the cache and cookies are cleared.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        long lastLoadTime = prefs.getLong("last_successful_load", 0);
        long currentTime = System.currentTimeMillis();
        
        // Si han pasado más de 24 horas, limpiar caché y cookies
        if (currentTime - lastLoadTime > 24L * 60 * 60 * 1000) {
            // The timestamp is not updated here. It changes only when a page finishes loading in
            // onPageFinished.
            android.util.Log.d("MainActivity", "🧹 Han pasado más de 24h, limpiando caché...");
            clearWebViewCache();
        }
    }
    
    /**
     * Limpia el caché del WebView y las cookies
     */
    private void clearWebViewCache() {
        // clearCache(true) also deletes the WebView's disk cache files. History is cleared too, so
        // the back button cannot return to pages from before.
        try {
            if (webView != null) {
                // Limpiar caché del WebView
                webView.clearCache(true);
                webView.clearHistory();
                
                // Expirar las cookies del dominio del servidor
                CookieManager cookieManager = CookieManager.getInstance();
                // Without a host, the method returns after clearing the cache, and the success log
                // below is skipped.
                String domain = getServerHost();
                if (domain == null || domain.isEmpty()) {
                    return;
                }
                String cookies = cookieManager.getCookie("https://" + domain);
                if (cookies != null) {
                    // Each name from the cookie header is expired for the server's https origin.
                    // For example, "a=1; b=2" splits into "a=1" and " b=2", the names "a" and "b"
                    // are trimmed, and each is set to an empty value with an expiry date in the
                    // past.
                    String[] cookieArray = cookies.split(";");
                    for (String cookie : cookieArray) {
                        String[] cookieParts = cookie.split("=");
                        if (cookieParts.length > 0) {
                            String cookieName = cookieParts[0].trim();
                            // No flush follows, so the expired cookies reach disk at the next
                            // flush in onPause or onDestroy.
                            cookieManager.setCookie("https://" + domain, cookieName + "=; expires=Thu, 01 Jan 1970 00:00:00 GMT");
                        }
                    }
                }
                
                android.util.Log.d("MainActivity", "✅ Caché y cookies limpiadas");
            }
        } catch (Exception e) {
            android.util.Log.e("MainActivity", "❌ Error limpiando caché: " + e.getMessage());
        }
    }
    
    /**
     * The location comes from the page's own navigator.geolocation, allowed by
     * onGeolocationPermissionsShowPrompt, and not from LocationService. The script does nothing
     * when the page has no receiveLocationFromNative function.
     */
    private void sendImmediateLocationUpdate() {
        try {
            if (webView != null) {
                // High accuracy, a 10-second timeout and cached positions up to 30 seconds old.
                // Latitude, longitude and accuracy are passed on to the page.
                String jsCode = "if (typeof window.receiveLocationFromNative === 'function') { " +
                               "console.log('📍 [MAIN-ACTIVITY] Solicitando ubicación inmediata...'); " +
                               "if (navigator.geolocation) { " +
                               "navigator.geolocation.getCurrentPosition(function(position) { " +
                               "window.receiveLocationFromNative(position.coords.latitude, position.coords.longitude, position.coords.accuracy); " +
                               "console.log('✅ [MAIN-ACTIVITY] Ubicación inmediata enviada'); " +
                               "}, function(error) { " +
                               "console.error('❌ [MAIN-ACTIVITY] Error obteniendo ubicación inmediata:', error); " +
                               "}, { enableHighAccuracy: true, timeout: 10000, maximumAge: 30000 }); " +
                               "} else { " +
                               "console.error('❌ [MAIN-ACTIVITY] Geolocalización no disponible'); " +
                               "} " +
                               "} else { " +
                               "console.warn('⚠️ [MAIN-ACTIVITY] Función receiveLocationFromNative no disponible'); " +
                               "}";
                
                // Ejecutar JavaScript en el hilo principal
                webView.post(() -> {
                    // evaluateJavascript must run on the WebView's thread, which is why it is
                    // posted. The script's return value is not used.
                    webView.evaluateJavascript(jsCode, result -> {
                        android.util.Log.d("MainActivity", "📍 Script de ubicación inmediata ejecutado");
                    });
                });
            }
        } catch (Exception e) {
            android.util.Log.e("MainActivity", "❌ Error enviando ubicación inmediata: " + e.getMessage());
        }
    }
    
    /**
     * Moves back through the WebView's history when it can. Otherwise it asks before closing,
     * instead of closing the activity at once.
     */
    @Override
    public void onBackPressed() {
        android.util.Log.d("MainActivity", "🔙 Botón atrás presionado");
        
        // Verificar si el WebView puede ir hacia atrás
        if (webView != null && webView.canGoBack()) {
            android.util.Log.d("MainActivity", "🔙 WebView puede ir atrás");
            webView.goBack();
        } else {
            android.util.Log.d("MainActivity", "🔙 WebView no puede ir atrás, mostrando advertencia");
            // Mostrar advertencia sobre matar el servicio
            showExitWarning();
        }
    }
    
    /**
     * The dialog cannot be dismissed, so the user has to pick a button. "Cancelar" and "Minimizar"
     * both send the task to the background, and only "Sí, Cerrar" stops the service and finishes.
     */
    private void showExitWarning() {
        new android.app.AlertDialog.Builder(this)
            .setTitle("⚠️ Cerrar Sinergia Logística")
            .setMessage("¿Estás seguro de que quieres cerrar la aplicación completamente?\n\n" +
                       "• Si cierras la app, el tracking GPS se detendrá\n" +
                       "• No recibirás más actualizaciones de ubicación\n" +
                       "• Para mantener el tracking activo, solo minimiza la app\n\n" +
                       "¿Quieres continuar?")
            .setPositiveButton("Sí, Cerrar", (dialog, which) -> {
                android.util.Log.d("MainActivity", "👤 Usuario confirmó cerrar la app");
                stopLocationService();
                finish();
            })
            .setNegativeButton("Cancelar", (dialog, which) -> {
                android.util.Log.d("MainActivity", "👤 Usuario canceló cerrar la app");
                // Mover la app a segundo plano en lugar de cerrarla
                moveTaskToBack(true);
            })
            .setNeutralButton("Minimizar", (dialog, which) -> {
                // moveTaskToBack(true) keeps the activity alive and triggers onPause and onStop,
                // where the service is checked again.
                android.util.Log.d("MainActivity", "👤 Usuario eligió minimizar la app");
                moveTaskToBack(true);
            })
            .setCancelable(false)
            .show();
    }
    
    /**
     * Stops LocationService through stopService. Any exception is caught and logged.
     */
    private void stopLocationService() {
        try {
            Intent serviceIntent = new Intent(this, LocationService.class);
            stopService(serviceIntent);
            android.util.Log.d("MainActivity", "🛑 Servicio de ubicación detenido");
        } catch (Exception e) {
            android.util.Log.e("MainActivity", "❌ Error deteniendo servicio: " + e.getMessage());
        }
    }

    /**
     * onPause and onStop both make sure the service runs for a logged-in user, meaning one with
     * user_id greater than 0, when the app leaves the screen. Cookies are flushed first so the
     * session survives the process being killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        android.util.Log.i("MainActivity", "🔄 APP PAUSADA (MINIMIZADA) - Asegurando tracking en segundo plano...");
        
        // ✅ GUARDAR COOKIES ANTES DE PAUSAR
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.flush();
            android.util.Log.d("MainActivity", "💾 Cookies guardadas en onPause");
        } catch (Exception e) {
            android.util.Log.e("MainActivity", "❌ Error guardando cookies: " + e.getMessage());
        }
        
        // Verificar si el servicio está corriendo, y si no, reiniciarlo
        int userId = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getInt("user_id", 0);
        
        // The background flag is written here only when the service is already running. onStop
        // writes it in every case.
        if (userId > 0) {
            if (isLocationServiceRunning()) {
                android.util.Log.i("MainActivity", "✅ Servicio ejecutándose con user_id " + userId + ", continuará en segundo plano");
                notifyServiceBackgroundState(true);
            } else {
                android.util.Log.w("MainActivity", "⚠️ Servicio NO ejecutándose, iniciando con user_id: " + userId);
                if (checkLocationPermissions()) {
                    // The immediate-start variant is used here, not the delayed stop-and-restart
                    // one.
                    startLocationServiceWithUserIdBackground(userId);
                }
            }
        } else {
            android.util.Log.w("MainActivity", "⚠️ No hay user_id guardado, el servicio no se iniciará");
        }
    }
    
    private void startLocationServiceWithUserIdBackground(int userId) {
        try {
            // Unlike startLocationServiceWithUserId, there is no stop and no delay. The service
            // gets FROM_BACKGROUND set to true, and commit() makes the id visible on disk before
            // the service starts.
            android.util.Log.d("MainActivity", "🔧 Iniciando LocationService en SEGUNDO PLANO con user_id: " + userId);
            
            // Guardar user_id antes de iniciar el servicio
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putInt("user_id", userId)
                .commit();
            
            // Iniciar servicio directamente sin delay para el segundo plano
            Intent serviceIntent = new Intent(this, LocationService.class);
            serviceIntent.putExtra("USER_ID", userId);
            // FROM_BACKGROUND is sent only on this start path. The other start paths pass just
            // USER_ID.
            serviceIntent.putExtra("FROM_BACKGROUND", true);
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            
            android.util.Log.d("MainActivity", "✅ LocationService iniciado en SEGUNDO PLANO con user_id: " + userId);
        } catch (Exception e) {
            android.util.Log.e("MainActivity", "❌ Error iniciando LocationService en segundo plano: " + e.getMessage());
        }
    }
    
    /**
     * commit() writes the flag and its time to disk synchronously, so any other component reading
     * the same file sees the new state at once. onResume writes false, and onStop always writes
     * true.
     */
    private void notifyServiceBackgroundState(boolean inBackground) {
        try {
            // Usar SharedPreferences simple para comunicar el estado
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putBoolean("app_in_background", inBackground)
                .putLong("background_state_time", System.currentTimeMillis())
                .commit();
            
            android.util.Log.d("MainActivity", "📱 Estado de app guardado: " + (inBackground ? "SEGUNDO PLANO" : "PRIMER PLANO"));
        } catch (Exception e) {
            android.util.Log.e("MainActivity", "❌ Error guardando estado: " + e.getMessage());
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        android.util.Log.i("MainActivity", "🔄 APP DETENIDA (EN SEGUNDO PLANO) - Asegurando servicio en segundo plano...");
        
        // Notificar al servicio que está en segundo plano
        notifyServiceBackgroundState(true);
        
        // Verificar una vez más que el servicio esté corriendo
        int userId = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getInt("user_id", 0);
        
        // Checks the same way as onPause, but also requires location permissions before any start.
        // A stored user_id of 0 is logged.
        if (userId > 0 && checkLocationPermissions()) {
            if (!isLocationServiceRunning()) {
                android.util.Log.w("MainActivity", "⚠️ Servicio no ejecutándose al detener, iniciando en SEGUNDO PLANO con user_id: " + userId);
                startLocationServiceWithUserIdBackground(userId);
            } else {
                android.util.Log.i("MainActivity", "✅ Servicio ya ejecutándose, continuará en SEGUNDO PLANO con user_id: " + userId);
            }
        } else if (userId == 0) {
            android.util.Log.w("MainActivity", "⚠️ No hay user_id guardado, el usuario debe hacer login primero");
        }
    }
    
    /**
     * Flushes cookies one last time and drops the static reference, so later bridge calls to the
     * static starter find no activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        android.util.Log.d("MainActivity", "🔄 MainActivity destruida");
        
        // ✅ GUARDAR COOKIES ANTES DE DESTRUIR LA ACTIVIDAD
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.flush();
            android.util.Log.d("MainActivity", "💾 Cookies guardadas en onDestroy");
        } catch (Exception e) {
            android.util.Log.e("MainActivity", "❌ Error guardando cookies en onDestroy: " + e.getMessage());
        }
        
        // After this, startLocationServiceAfterLogin only logs that no instance is available.
        instance = null;
    }

    /**
     * Avanza el asistente inicial al paso de la cámara.
     */
    private void advanceFirstRunWizardAfterLocation() {
        // After location, the wizard always continues with the camera step.
        requestCameraPermissionStep();
    }

    /**
     * The wizard's background-location step. Below Android 10, or when access is already granted,
     * it goes straight to the camera step.
     */
    private void requestBackgroundLocationInWizard() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            advanceFirstRunWizardAfterLocation();
            return;
        }
        boolean hasBackground = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (hasBackground) {
            advanceFirstRunWizardAfterLocation();
            return;
        }
        // The dialog cannot be dismissed. "Continuar" requests background access, and its result
        // under the location code always reaches advanceFirstRunWizardAfterLocation. "Omitir"
        // moves on right away.
        new AlertDialog.Builder(this)
                .setTitle("Ubicación en segundo plano")
                .setMessage("En la pantalla del sistema elegí «Permitir todo el tiempo» para seguir el tracking con la app cerrada.")
                .setPositiveButton("Continuar", (dialog, which) -> {
                    String[] bg = {android.Manifest.permission.ACCESS_BACKGROUND_LOCATION};
                    ActivityCompat.requestPermissions(this, bg, LOCATION_PERMISSION_REQUEST);
                })
                .setNegativeButton("Omitir", (dialog, which) -> advanceFirstRunWizardAfterLocation())
                .setCancelable(false)
                .show();
    }

    /**
     * Muestra el primer diálogo de instalación
     */
    private void showFirstRunDialog() {
        // Starts the wizard or postpones it. The dialog cannot be dismissed, so one of the two
        // paths always runs.
        new AlertDialog.Builder(this)
                .setTitle("Configuración inicial")
                .setMessage("Sinergia Logística necesita algunos permisos del teléfono (notificaciones, ubicación, cámara y batería). Te los pedimos en orden.")
                .setPositiveButton("Continuar", (dialog, which) -> {
                    android.util.Log.d("MainActivity", "✅ Usuario inició configuración");
                    // apply() updates the in-memory preferences at once, so
                    // isFirstRunSetupInProgress already reads true in the next step.
                    getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                            .edit()
                            .putBoolean("configuring_first_time", true)
                            .apply();
                    requestNotificationPermissionFirst();
                })
                .setNegativeButton("Más tarde", (dialog, which) -> {
                    android.util.Log.d("MainActivity", "⚠️ Usuario pospuso configuración");
                    // Postponing clears only the first-run flag. The wizard will not appear again,
                    // and the normal-start permission checks run on the next launch, not in this
                    // session.
                    getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                            .edit()
                            .putBoolean(PREF_FIRST_RUN, false)
                            .apply();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Solicita permiso de notificaciones (Android 13+)
     */
    private void requestNotificationPermissionFirst() {
        // On Android 13 and later, with notifications not yet allowed, the prompt is shown and the
        // wizard continues from the notification branch of the result handler. Otherwise it goes
        // straight to the location step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean hasNotificationPermission = ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;

            if (!hasNotificationPermission) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        NOTIFICATION_PERMISSION_REQUEST);
                return;
            }
        }
        requestLocationPermissionsStep();
    }

    /**
     * Solicita permisos de ubicación (omitido para administradores)
     */
    private void requestLocationPermissionsStep() {
        // Admins skip location and go to the camera step. Whether a user is an admin depends on
        // role keys saved by the page, so before any login the user counts as a non-admin.
        if (isUserAdminRole()) {
            android.util.Log.d("MainActivity", "👤 Admin — omitiendo ubicación en setup");
            requestCameraPermissionStep();
            return;
        }

        boolean hasFineLocation = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarseLocation = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // If either permission is missing, both are requested together, and the location branch of
        // the result handler continues the wizard.
        if (!hasFineLocation || !hasCoarseLocation) {
            String[] permissions = {
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
            };
            ActivityCompat.requestPermissions(this, permissions, LOCATION_PERMISSION_REQUEST);
            return;
        }

        // When both are already granted, the background step follows, but only inside the wizard.
        // Outside it the method does nothing.
        if (isFirstRunSetupInProgress()) {
            requestBackgroundLocationInWizard();
        }
    }

    /**
     * The same rule as in checkAndRequestLocationPermissions: role_id 1, or a lowercased role name
     * containing "admin".
     */
    private boolean isUserAdminRole() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String roleName = prefs.getString("role_name", "");
        try {
            int roleId = prefs.getInt("role_id", 0);
            if (roleId == 1) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return roleName != null
                && (roleName.toLowerCase().contains("admin")
                || roleName.toLowerCase().contains("administrador"));
    }

    /**
     * If the camera is already granted, the battery step follows right away, but only in the
     * wizard. Otherwise the prompt's result goes to the camera branch of the result handler, which
     * also moves on to the battery step.
     */
    private void requestCameraPermissionStep() {
        if (hasCameraPermissionNative()) {
            if (isFirstRunSetupInProgress()) {
                requestBatteryOptimizationStep();
            }
            return;
        }
        ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.CAMERA},
                CAMERA_PERMISSION_REQUEST);
    }

    /**
     * The last wizard step. Every branch ends in finishFirstRunSetup: no PowerManager or package
     * name, already exempt, "Omitir", a failed settings launch, an exception, or the return from
     * the settings screen in onActivityResult.
     */
    private void requestBatteryOptimizationStep() {
        try {
            android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
            String packageName = getPackageName();
            if (pm == null || packageName == null || packageName.isEmpty()) {
                finishFirstRunSetup();
                return;
            }
            boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(packageName);
            if (isIgnoringBatteryOptimizations) {
                finishFirstRunSetup();
                return;
            }
            // The dialog cannot be dismissed, so the wizard cannot stay stuck at this step.
            new AlertDialog.Builder(this)
                    .setTitle("Batería")
                    .setMessage("Para mantener el GPS activo en ruta, desactivá la optimización de batería de esta app en la pantalla siguiente.")
                    .setPositiveButton("Abrir ajustes", (dialog, which) -> {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(android.net.Uri.parse("package:" + packageName));
                            startActivityForResult(intent, BATTERY_OPTIMIZATION_REQUEST);
                        } catch (Exception e) {
                            android.util.Log.e("MainActivity", "❌ Error abriendo ajustes de batería: " + e.getMessage(), e);
                            finishFirstRunSetup();
                        }
                    })
                    .setNegativeButton("Omitir", (dialog, which) -> finishFirstRunSetup())
                    .setCancelable(false)
                    .show();
        } catch (Exception e) {
            android.util.Log.e("MainActivity", "❌ Error en requestBatteryOptimizationStep: " + e.getMessage(), e);
            finishFirstRunSetup();
        }
    }

    /**
     * Clears both flags together. Later launches take startWebApp's normal branch, while in the
     * current session no normal permission checks are run.
     */
    private void finishFirstRunSetup() {
        android.util.Log.d("MainActivity", "✅ Configuración inicial completada");
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putBoolean("configuring_first_time", false)
                .putBoolean(PREF_FIRST_RUN, false)
                .apply();
        android.widget.Toast.makeText(this, "Configuración lista", android.widget.Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Muestra mensaje de éxito cuando se conceden permisos de notificación
     */
    private void showNotificationSuccessMessage() {
        android.widget.Toast.makeText(this,
            "✅ Notificaciones activadas correctamente",
            android.widget.Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Muestra mensaje cuando se deniegan permisos de notificación
     */
    private void showNotificationDeniedMessage() {
        android.widget.Toast.makeText(this,
            "⚠️ No recibirás notificaciones de viajes ni ETAs",
            android.widget.Toast.LENGTH_LONG).show();
    }
    
    /**
     * Muestra mensaje de éxito cuando se conceden permisos de ubicación
     */
    private void showLocationPermissionGrantedMessage() {
        android.widget.Toast.makeText(this,
            "✅ Ubicación GPS activada correctamente",
            android.widget.Toast.LENGTH_SHORT).show();
    }
    
    /**
     * The channel is created before notify() because, on Android 8 and later, a notification
     * posted to a channel that does not exist is not shown.
     */
    private void showNativeNotificationFromJS(String title, String message, String tipo) {
        try {
            android.util.Log.i("MainActivity", "🔔 [Native] Mostrando notificación: " + title);
            
            // Crear canal de notificaciones si no existe
            createChatNotificationChannel();
            
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                android.util.Log.e("MainActivity", "❌ NotificationManager es NULL");
                return;
            }
            
            // Intent para abrir la app cuando se toca la notificación
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with NEW_TASK brings back an existing MainActivity instead of stacking a
            // new one over the activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
            // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            
            // The current time in milliseconds modulo Integer.MAX_VALUE gives a non-negative int.
            // For example, 5,000,000,000 becomes 705,032,706. Using it as both notification id and
            // PendingIntent request code stops notifications from replacing each other, unless two
            // are posted in the same millisecond.
            int notificationId = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, flags);
            
            // ✅ DETERMINAR CANAL Y PRIORIDAD SEGÚN TIPO DE NOTIFICACIÓN
            String channelId = "jalvelin_chat_messages";
            int priority = NotificationCompat.PRIORITY_HIGH;
            
            // Only "nuevo_viaje" picks its own channel. Any other value, or null, goes to the chat
            // channel. Priority stays high either way, and on Android 8 and later the channel's
            // importance decides how the notification behaves.
            if ("nuevo_viaje".equals(tipo)) {
                channelId = "jalvelin_nuevo_viaje";
                priority = NotificationCompat.PRIORITY_HIGH;
            }
            
            // BigTextStyle shows the full message when the notification is expanded. DEFAULT_ALL
            // asks for the default sound, vibration and lights, which affects versions before
            // Android 8.
            Notification notification = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setPriority(priority)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .build();
            
            notificationManager.notify(notificationId, notification);
            
            android.util.Log.i("MainActivity", "✅ Notificación nativa mostrada exitosamente (ID: " + notificationId + ")");
            
        } catch (Exception e) {
            android.util.Log.e("MainActivity", "❌ Error mostrando notificación nativa: " + e.getMessage(), e);
        }
    }
    
    private void createChatNotificationChannel() {
        try {
            // Channels exist only from Android 8, so on older versions this method does nothing
            // and notifications post without one.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                // Both channels are created through this manager, so without it neither one
                // exists.
                if (notificationManager == null) {
                    android.util.Log.e("MainActivity", "❌ NotificationManager es NULL");
                    return;
                }

                // Canal de nuevos viajes (usado por showNativeNotificationFromJS con tipo "nuevo_viaje")
                notificationManager.createNotificationChannel(new android.app.NotificationChannel(
                    "jalvelin_nuevo_viaje", "Nuevos Viajes", android.app.NotificationManager.IMPORTANCE_HIGH));
                
                // Verificar si el canal ya existe
                android.app.NotificationChannel existingChannel = notificationManager.getNotificationChannel("jalvelin_chat_messages");
                // The new-trip channel was already created above, so both channels exist whenever
                // this returns. Once a channel exists its settings stay as they are, so changes
                // below do not reach channels that are already installed.
                if (existingChannel != null) {
                    // Canal ya existe, no necesitamos crearlo de nuevo
                    return;
                }
                
                android.app.NotificationChannel channel = new android.app.NotificationChannel(
                    "jalvelin_chat_messages",
                    "Mensajes de Chat",
                    android.app.NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("Notificaciones de mensajes de chat entre chofer y cliente");
                channel.setShowBadge(true);
                channel.enableLights(true);
                channel.enableVibration(true);
                // The pattern alternates waiting and vibrating and starts with a wait: wait 200
                // ms, vibrate 100 ms, wait 200 ms, vibrate 100 ms, wait 200 ms. That gives two 100
                // ms pulses.
                channel.setVibrationPattern(new long[]{200, 100, 200, 100, 200});
                channel.setSound(
                    android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION),
                    new android.media.AudioAttributes.Builder()
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                        .build()
                );
                channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
                
                // Registering fixes these settings for the channel. After that, the user controls
                // them in system settings.
                notificationManager.createNotificationChannel(channel);
                android.util.Log.i("MainActivity", "✅ Canal de notificaciones de chat creado");
            }
        } catch (Exception e) {
            android.util.Log.e("MainActivity", "❌ Error creando canal de chat: " + e.getMessage(), e);
        }
    }
}
