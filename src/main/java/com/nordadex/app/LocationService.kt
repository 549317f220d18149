/*
 * Forwards fused location fixes to a server through Net.postUpdate while running as a foreground
 * service. onStartCommand loads name, group and server from the "gps_buddies" preferences, shows
 * the ongoing notification, then asks for one-second high-accuracy updates on the main looper.
 * Each fix goes through sendLocation, which hands the network call to a single background thread.
 * The Stop action and onTaskRemoved both call shutdown, which removes updates, drops the
 * notification, broadcasts BROADCAST_STOPPED to this package and stops the service.
 */
package com.nordadex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class LocationService : Service() {
    private lateinit var fused: FusedLocationProviderClient
    /**
     * One thread runs the posts in submission order, off the main thread where callbacks arrive;
     * onDestroy calls shutdownNow, so queued posts are dropped.
     */
    private val exec: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * These stay empty until onStartCommand reads the preferences; while any of them is empty,
     * sendLocation sends nothing.
     */
    private var name = ""
    private var group = ""
    private var server = ""

    // Ogni nuova posizione ricevuta viene inviata all'hub.
    private val callback = object : LocationCallback() {
        override fun onLocationResult(r: LocationResult) {
            val loc = r.lastLocation ?: return
            sendLocation(loc)
        }
    }

    // Invia una posizione all'hub in background, se nome, gruppo e server sono impostati.
    private fun sendLocation(loc: Location) {
        val lat = loc.latitude
        val lng = loc.longitude
        val ts = System.currentTimeMillis()

        // Direzione di marcia dal GPS solo se in movimento, altrimenti bussola recente.
        val gpsHeading = if (loc.hasBearing() && loc.hasSpeed() && loc.speed > 0.5f)
            loc.bearing.toDouble() else null
        val heading = gpsHeading ?: Heading.fresh()
        // Altitude, speed and accuracy are sent as null when the fix lacks them.
        val altitude = if (loc.hasAltitude()) loc.altitude else null
        val speed = if (loc.hasSpeed()) loc.speed.toDouble() else null
        val accuracy = if (loc.hasAccuracy()) loc.accuracy.toDouble() else null

        // Local copies fix the values the queued task captures, so a later preference reload
        // cannot change a post already queued.
        val n = name
        val g = group
        val s = server
        if (n.isEmpty() || g.isEmpty() || s.isEmpty()) return

        exec.execute { Net.postUpdate(s, n, g, lat, lng, ts, heading, altitude, speed, accuracy) }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        fused = LocationServices.getFusedLocationProviderClient(this)
        ensureChannel()
    }

    /**
     * Every start request reloads the preferences and calls startLocationUpdates again, and the
     * fused client replaces the earlier request made with the same callback. START_NOT_STICKY on
     * both paths means the system does not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Tasto Stop nella notifica: chiudi tutto (START_NOT_STICKY -> nessun riavvio).
        if (intent?.action == ACTION_STOP) {
            shutdown()
            return START_NOT_STICKY
        }

        // Parametri letti da SharedPreferences.
        val sp = getSharedPreferences("gps_buddies", Context.MODE_PRIVATE)
        name = sp.getString("name", "") ?: ""
        group = sp.getString("group", "") ?: ""
        server = sp.getString("server", "") ?: ""

        // Notifica in foreground prima di avviare gli aggiornamenti.
        val notif = buildNotification()
        // This startForeground overload exists from API 29 and marks the service as location type;
        // older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIF_ID, notif)
        }

        startLocationUpdates()
        return START_NOT_STICKY
    }

    // Swipe-away sulla lista recenti (onTaskRemoved): stesso shutdown della notifica.
    override fun onTaskRemoved(rootIntent: Intent?) {
        shutdown()
        super.onTaskRemoved(rootIntent)
    }

    // Ferma aggiornamenti + notifica, segnala l'arresto via broadcast e si stoppa.
    private fun shutdown() {
        // Errors from removing updates are swallowed so the rest of shutdown still runs.
        try { fused.removeLocationUpdates(callback) } catch (_: Exception) {}
        stopForeground(STOP_FOREGROUND_REMOVE)
        // setPackage limits delivery of the stop broadcast to this app's own receivers.
        sendBroadcast(Intent(BROADCAST_STOPPED).setPackage(packageName))
        stopSelf()
    }

    private fun startLocationUpdates() {
        // Alta precisione, un aggiornamento al secondo.
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L)
            .setMinUpdateIntervalMillis(1000L)
            .setMaxUpdateDelayMillis(1000L)
            .build()
        try {
            // This runs after startForeground. Without location permission it throws
            // SecurityException, which the catch below handles.
            fused.requestLocationUpdates(req, callback, Looper.getMainLooper())
            // Primo fix immediato invece di attendere il primo aggiornamento periodico.
            fused.lastLocation.addOnSuccessListener { loc -> if (loc != null) sendLocation(loc) }
        } catch (_: SecurityException) {
            // Permesso revocato a runtime: fermati puliti invece di crashare.
            stopSelf()
        }
    }

    override fun onDestroy() {
        try { fused.removeLocationUpdates(callback) } catch (_: Exception) {}
        exec.shutdownNow()
        super.onDestroy()
    }

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created only if it is missing, so an existing channel keeps its
            // current settings.
            if (nm.getNotificationChannel("track") == null) {
                val ch = NotificationChannel("track", getString(R.string.notif_channel),
                    NotificationManager.IMPORTANCE_MIN)
                ch.setShowBadge(false)
                nm.createNotificationChannel(ch)
            }
        }
    }

    private fun buildNotification(): Notification {
        // Tap sulla notifica -> riporta a MapActivity.
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val openIntent = Intent(this, MapActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val openPi = PendingIntent.getActivity(this, 0, openIntent, piFlags)

        // Tasto Stop -> ferma TUTTO: aggiornamenti GPS + notifica (vedi ACTION_STOP sopra).
        val stopIntent = Intent(this, LocationService::class.java).setAction(ACTION_STOP)
        val stopPi = PendingIntent.getService(this, 1, stopIntent, piFlags)

        return NotificationCompat.Builder(this, "track")
            .setSmallIcon(R.drawable.ic_notification)
            .setSilent(true)
            .setShowWhen(false)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notif_text))
            .setContentIntent(openPi)
            .addAction(0, getString(R.string.action_stop), stopPi)
            .build()
    }

    /**
     * ACTION_STOP is sent back to this service by the notification button; BROADCAST_STOPPED is
     * the action of the broadcast sent from shutdown.
     */
    companion object {
        const val ACTION_STOP = "com.nordadex.app.action.STOP"
        const val BROADCAST_STOPPED = "com.nordadex.app.STOPPED"
        private const val NOTIF_ID = 1
    }
}
