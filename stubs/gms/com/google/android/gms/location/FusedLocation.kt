// Stand-in (stubs/) for the members of Google Play services' fused location API that
// LocationService calls: the real client needs the Play services host, which is not here.
// Fixes come from Android's LocationManager (GPS provider) on the looper given; the Task is the
// real one from play-services-tasks.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class LocationResult(val lastLocation: Location?)

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

// High accuracy is the GPS provider, the one priority asked for.
class LocationRequest private constructor(val minUpdateIntervalMillis: Long) {
    class Builder(@Suppress("UNUSED_PARAMETER") priority: Int, intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis

        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }

        // LocationManager hands each fix over at once, so there is no batching delay to keep.
        fun setMaxUpdateDelayMillis(@Suppress("UNUSED_PARAMETER") millis: Long) = this

        fun build() = LocationRequest(minUpdateIntervalMillis)
    }
}

class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    // Asking again with the same callback replaces its request, as LocationManager does.
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        val listener = listeners.getOrPut(callback) {
            LocationListener { callback.onLocationResult(LocationResult(it)) }
        }
        // Unlike Play services, which fuses providers by priority and returns a Task, this stub
        // always asks the GPS provider, with no minimum distance, and returns nothing.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
            request.minUpdateIntervalMillis, 0f, listener, looper)
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
    }

    val lastLocation: Task<Location>
        get() = Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER))
}
