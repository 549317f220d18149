/*
 * Drives a fix from the simulated GPS through LocationService to a local Hub and reads it back
 * with Net.getRiders. It also checks the service's foreground notification, its stop action, back
 * on the map and a refused permission. Every test logs in as ann of team1 and must assign map,
 * which stop() destroys along with any service and the hub.
 */
package com.nordadex.app

import android.app.NotificationManager
import android.hardware.Sensor
import android.hardware.SensorManager
import hub.Hub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system pick a free port, which port() reads back. The 60 s expiry outlasts
     * any test.
     */
    private val hub = Hub(0, 60_000)
    private val server = "http://127.0.0.1:${hub.port()}"
    private lateinit var map: ActivityController<MapActivity>
    private var service: ServiceController<LocationService>? = null

    @After fun stop() {
        service?.destroy()
        map.destroy()
        hub.stop()
    }

    private fun start(): LocationService {
        map = Host.openMap(Host.login("ann", "team1", server), grant = true)
        return Host.startService().also { service = it }.get()
    }

    private fun posted() = Net.getRiders(server, "team1").singleOrNull()

    @Test fun aMovingFixReachesTheHubWithItsBearingUnderTheNotification() {
        val s = start()
        val n = shadowOf(s).lastForegroundNotification
        assertEquals("track", n.channelId)
        assertEquals(s.getString(R.string.app_name), n.extras.getString("android.title"))
        assertEquals(s.getString(R.string.notif_text), n.extras.getString("android.text"))
        // savedIntent is the intent inside the notification's PendingIntent, so this checks that a
        // tap opens MapActivity.
        assertEquals(MapActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component?.className)
        assertEquals(s.getString(R.string.action_stop), n.actions[0].title)

        Host.fix(52.5, 13.4, speed = 8f, bearing = 270f)
        Host.waitFor("the fix at the hub") { posted() != null }
        val r = posted()!!
        assertEquals(52.5, r.lat, 0.0)
        assertEquals(8.0, r.speed!!, 0.0)
        assertEquals(270.0, r.heading!!, 0.0)
    }

    @Test fun aStillFixCarriesTheCompassHeadingOnlyWhenThereIsOne() {
        val sensors = app.getSystemService(SensorManager::class.java)
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        start()
        Host.fix(52.5, 13.4, speed = 0.2f, bearing = 10f)
        Host.waitFor("the first fix") { posted() != null }
        // The 0.2 m/s fix's bearing of 10° is not posted, and with no compass reading yet the
        // heading is null.
        assertNull(posted()!!.heading)

        // The device turned to face east: a rotation of -90° about the vertical axis.
        val turn = floatArrayOf(0f, 0f, -0.70710677f, 0.70710677f)
        val vector = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(vector, turn).build())
        Host.fix(52.6, 13.4, speed = 0.2f, bearing = 10f)
        // Waiting for lat 52.6 makes sure the heading read belongs to the second fix, not the
        // first.
        Host.waitFor("the second fix") { posted()?.lat == 52.6 }
        assertEquals(90.0, posted()!!.heading!!, 0.01)
    }

    @Test fun theStopActionEndsSharingAndClosesTheMap() {
        val s = start()
        val stop = shadowOf(shadowOf(s).lastForegroundNotification.actions[0].actionIntent).savedIntent
        // The action's intent is delivered straight to onStartCommand as start id 2, as a tap on
        // it would deliver it.
        s.onStartCommand(stop, 0, 2)
        assertTrue(shadowOf(s).isStoppedBySelf)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        Host.waitFor("the map to close") { map.get().isFinishing }
    }

    @Test fun backOnTheMapStopsTheServiceAndClosesTheMap() {
        start()
        map.get().onBackPressedDispatcher.onBackPressed()
        // Back does not stop the service itself. Instead it sends the service a start intent
        // carrying ACTION_STOP.
        assertEquals(LocationService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        assertTrue(map.get().isFinishing)
    }

    @Test fun aRefusedPermissionClosesTheMapAndStartsNothing() {
        map = Host.openMap(Host.login("ann", "team1", server), grant = false)
        assertTrue(map.get().isFinishing)
        assertNull(shadowOf(app).nextStartedService)
    }
}
