/*
 * Runs a foreground service that forwards each location fix to the server for the signed-in user.
 * onCreate prepares the handler thread, the location manager and, from API 26, the notification
 * channel. Each onStartCommand then enters the foreground, works out the user id and registers one
 * listener for the GPS and network providers on that thread. Each fix reaches onLocationChanged
 * and is posted through RobustHttpClient only when the user id is nonzero. onDestroy unregisters
 * the listener before stopping the thread.
 */
package com.jalvelin.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Servicio en primer plano que envía la posición GPS del cadete al servidor.
 */
public class LocationService extends Service {
    /**
     * Also names the HandlerThread, so its log tag and thread name match.
     */
    private static final String TAG = "LocationService";
    private static final String CHANNEL_ID = "JalveLinLocation";
    private static final int NOTIFICATION_ID = 1000;
    /**
     * The interval and the distance below are passed unchanged to requestLocationUpdates for every
     * provider.
     */
    private static final long MIN_TIME_MS = 10000;
    private static final float MIN_DISTANCE_M = 10;

    /**
     * The service owns this thread, and its looper delivers every listener callback. It is started
     * in onCreate and quit in onDestroy.
     */
    private HandlerThread thread;
    private LocationManager locationManager;
    /**
     * Written by onStartCommand on the main thread and read by the listener on the handler thread,
     * hence volatile; zero means no user is known.
     */
    private volatile int userId;

    // Se ejecuta en el hilo del servicio, así el envío no bloquea el hilo principal
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Zero means neither the start intent nor the saved preferences supplied an id, so the
            // fix is logged and dropped.
            if (userId == 0) {
                android.util.Log.w(TAG, "⚠️ Sin user_id, ubicación no enviada");
                return;
            }
            android.util.Log.d(TAG, "📍 Nueva ubicación: " + location.getLatitude() + ", " + location.getLongitude());
            // A new client is built for each fix. RobustHttpClientTest shows that the call returns
            // only after success or its last retry, so this handler thread is busy until then and
            // later fixes wait on its looper.
            new RobustHttpClient(LocationService.this)
                    .sendLocationWithRetry(location.getLatitude(), location.getLongitude(), location.getAccuracy());
        }

        // Provider status and on/off changes need no action; the existing registrations are kept
        // as they are.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The thread must be started here, before requestLocationUpdates asks for its looper;
        // Android always calls onCreate before onStartCommand.
        thread = new HandlerThread(TAG);
        thread.start();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new android.app.NotificationChannel(
                    CHANNEL_ID, "Ubicación GPS", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs on every start command and before any other work, so the service is
        // in the foreground as soon as it is started.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Sinergia Logística")
                .setContentText("Seguimiento GPS activo")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setOngoing(true)
                .build();
        // From Android 10 the overload with a type declares this foreground service as a location
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }

        // Sin USER_ID en el intent (reinicio del sistema) se usa el user_id guardado
        int savedUserId = getSharedPreferences("JalveLin", MODE_PRIVATE).getInt("user_id", 0);
        // Examples: an intent with USER_ID 7 gives 7; an intent without the extra, or a null
        // intent, gives the saved id; with nothing saved the result is 0.
        userId = intent != null ? intent.getIntExtra("USER_ID", savedUserId) : savedUserId;
        // This flag changes only the log message.
        boolean fromBackground = intent != null && intent.getBooleanExtra("FROM_BACKGROUND", false);
        android.util.Log.i(TAG, "🚀 Servicio iniciado con user_id: " + userId + (fromBackground ? " (segundo plano)" : ""));
        if (userId == 0) {
            android.util.Log.w(TAG, "⚠️ No hay user_id, el servicio no enviará ubicaciones");
        }

        // Every start command registers again, so a new start intent also refreshes the
        // registrations.
        requestLocationUpdates();
        // With START_STICKY the system may recreate the service and pass a null intent, which is
        // why the intent is null-checked above.
        return START_STICKY;
    }

    private void requestLocationUpdates() {
        // Either fine or coarse location is enough to go on. Only when both are denied does the
        // service stay in the foreground without registering.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            android.util.Log.w(TAG, "⚠️ Sin permisos de ubicación");
            return;
        }
        // Clears earlier registrations of this listener so a repeated start command starts from
        // none.
        locationManager.removeUpdates(listener);
        // Both providers feed the same listener, so fixes from each of them are sent.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                // Providers the device does not report are skipped, because requesting an unknown
                // provider throws IllegalArgumentException.
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, listener, thread.getLooper());
                }
            } catch (SecurityException | IllegalArgumentException e) {
                android.util.Log.e(TAG, "❌ Error solicitando ubicación de " + provider + ": " + e.getMessage());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters first so that no new callback is queued on a looper that is about to quit.
        // quitSafely still runs the messages that are already due.
        locationManager.removeUpdates(listener);
        thread.quitSafely();
        android.util.Log.i(TAG, "🛑 Servicio de ubicación detenido");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents and by being
        // stopped.
        return null;
    }
}
