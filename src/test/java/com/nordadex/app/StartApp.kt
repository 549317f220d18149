/*
 * Plays one session from -Dstart.* properties and prints what the map shows instead of asserting.
 * With field errors it prints them and ends. Otherwise it grants permission, starts the service,
 * sends one fix, waits the given seconds and prints the header and each rider marker's position.
 */
package com.nordadex.app

import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start in its Robolectric host, kept out of the test run (README):
 * mvn -q test -Dtest=StartApp -Dstart.name=rider1 -Dstart.group=team1
 *   -Dstart.server=http://127.0.0.1:8080 -Dstart.fix=52.52,13.40 -Dstart.seconds=5
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        fun arg(key: String, default: String) = System.getProperty("start.$key", default)
        val login = Host.login(arg("name", ""), arg("group", ""), arg("server", ""))
        // peek leaves the intent queued, so openMap can still take it.
        if (shadowOf(login).peekNextStartedActivity() == null) {
            for (id in listOf(R.id.wrapName, R.id.wrapGroup, R.id.wrapServer)) {
                login.findViewById<TextInputLayout>(id).error?.let { println("error: $it") }
            }
            return
        }
        val map = Host.openMap(login, grant = true)
        val service = Host.startService()
        // A fix with fewer than two numbers throws here.
        val (lat, lng) = arg("fix", "52.52,13.40").split(",").map { it.trim().toDouble() }
        Host.fix(lat, lng)
        val ms = arg("seconds", "5").toLong() * 1000
        val end = System.currentTimeMillis() + ms
        // The timeout is a second past the wait, so the condition ends it first. Each round idles
        // the looper, so the map and service keep working.
        Host.waitFor("the time given", ms + 1000) { System.currentTimeMillis() >= end }

        println("header: " + map.get().findViewById<TextView>(R.id.tvHeader).text)
        for (m in map.get().findViewById<MapView>(R.id.map).overlays.filterIsInstance<Marker>()) {
            if (m.infoWindow is RiderInfoWindow) println("rider: ${m.title} at ${m.position.latitude}, ${m.position.longitude}")
        }
        service.destroy()
        map.destroy()
    }
}
