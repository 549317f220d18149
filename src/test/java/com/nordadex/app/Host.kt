/*
 * Each helper leaves state that the next one reads. login presses Start and returns the activity.
 * openMap consumes the intent that Start fired and answers the map's permission request.
 * startService then consumes the service start that followed. fix and waitFor move the main looper
 * forward, either by a second of virtual time or by idling while real time passes.
 */
package com.nordadex.app

import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * The host's part, as the device and the rider play it under Robolectric: the launcher entry of
 * the manifest, typing and pressing Start, the permission dialog, starting the service that the
 * map asks for, GPS fixes and the passing of time. Everything else is the app's own code.
 */
object Host {
    private val app get() = RuntimeEnvironment.getApplication()

    // Starts the manifest's launcher activity, types the three fields and presses Start.
    fun login(name: String, group: String, server: String): Activity {
        // The launcher is looked up from the package manager instead of naming LoginActivity, so
        // the manifest entry is tested too. The !! fails the test when there is no launcher entry.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        activity.findViewById<EditText>(R.id.etName).setText(name)
        activity.findViewById<EditText>(R.id.etGroup).setText(group)
        activity.findViewById<EditText>(R.id.etServer).setText(server)
        // performClick runs the Start handler at once, so field errors or the started intent can
        // be read as soon as this returns.
        activity.findViewById<View>(R.id.btnStart).performClick()
        return activity
    }

    // Opens the map that Start asked for and answers its permission request.
    fun openMap(login: Activity, grant: Boolean): ActivityController<MapActivity> {
        // nextStartedActivity removes the intent it returns, so only the first openMap after a
        // login finds it.
        val intent = shadowOf(login).nextStartedActivity
        check(intent.component?.className == MapActivity::class.java.name) { "Start opened $intent" }
        val map = Robolectric.buildActivity(MapActivity::class.java, intent).setup()
        val request = shadowOf(map.get()).lastRequestedPermission
        if (grant) {
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            shadowOf(app.getSystemService(LocationManager::class.java))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        }
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every permission in the request gets the same answer, sent back with the request's own
        // code.
        map.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        return map
    }

    // Starts the service that the app asked the system for.
    fun startService(): ServiceController<LocationService> {
        val intent = shadowOf(app).nextStartedService
        check(intent.component?.className == LocationService::class.java.name) { "started $intent" }
        return Robolectric.buildService(LocationService::class.java, intent).create().startCommand(0, 1)
    }

    // A GPS fix, as the device's receiver reports it, a second after the last one.
    fun fix(lat: Double, lng: Double, speed: Float? = null, bearing: Float? = null) {
        // The second of looper time runs the work due in it and moves SystemClock on. Each fix's
        // elapsedRealtimeNanos is therefore a second after the last one's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val loc = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            speed?.let { setSpeed(it) }
            bearing?.let { setBearing(it) }
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(loc)
    }

    // Lets the main looper run while real time passes, until cond holds.
    fun waitFor(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // idle runs what is due without moving the looper's clock. The sleep lets threads
            // outside the looper, such as network calls, progress in real time.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }
}
