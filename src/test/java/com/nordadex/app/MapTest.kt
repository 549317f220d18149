/*
 * Checks what MapActivity draws from the hub. It expects Esri imagery under two label overlays,
 * and for each rider of the group a marker with a RiderInfoWindow, a trail polyline and plain dot
 * markers, all gone once the hub stops listing the rider. The hub's 4 s expiry lets that happen
 * within waitFor's 10 s, and riders are posted through Net before the map opens.
 */
package com.nordadex.app

import android.os.Looper
import android.widget.TextView
import hub.Hub
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.tileprovider.tilesource.TileSourcePolicy
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.MapTileIndex
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.TilesOverlay
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MapTest {
    private val hub = Hub(0, 4_000)
    private val server = "http://127.0.0.1:${hub.port()}"
    private lateinit var map: ActivityController<MapActivity>

    @After fun stop() {
        map.destroy()
        hub.stop()
    }

    private fun open(): MapView {
        map = Host.openMap(Host.login("ann", "team1", server), grant = true)
        return map.get().findViewById(R.id.map)
    }

    /**
     * Rider markers carry a RiderInfoWindow and dots carry none, which is how the two are told
     * apart. The result is keyed by title, the rider's name.
     */
    private fun riders(v: MapView) =
        v.overlays.filterIsInstance<Marker>().filter { it.infoWindow is RiderInfoWindow }.associateBy { it.title }

    private fun dots(v: MapView) = v.overlays.filterIsInstance<Marker>().count { it.infoWindow == null }

    @Test fun theMapHasEsriImageryUnderTwoLabelLayers() {
        val v = open()
        // getTileIndex takes zoom, x, y, so zoom 5, x 17 and y 11 must appear in Esri's z/y/x path
        // as 5/11/17.
        val index = MapTileIndex.getTileIndex(5, 17, 11)
        val base = v.tileProvider.tileSource as OnlineTileSourceBase
        assertEquals("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/5/11/17",
            base.getTileURLString(index))
        assertEquals(2, v.overlays.filterIsInstance<TilesOverlay>().size)
        val labels = EsriRefTileSource("EsriPlaces", arrayOf("https://labels/tile/"), TileSourcePolicy(2, 3))
        assertEquals("EsriPlaces", labels.name())
        assertEquals("https://labels/tile/5/11/17", labels.getTileURLString(index))
    }

    @Test fun eachRiderHasAMarkerTrailAndDotsUntilTheHubDropsIt() {
        val now = System.currentTimeMillis()
        // i / 100.0 puts ann at 52.00, 52.01 and 52.02, so her marker must stand at the last post.
        for (i in 0..2) Net.postUpdate(server, "ann", "team1", 52.0 + i / 100.0, 13.0, now, 90.0, null, null, null)
        Net.postUpdate(server, "bob", "team1", 52.5, 13.5, now, null, null, null, null)
        Net.postUpdate(server, "cyd", "team2", 40.0, 10.0, now, null, null, null, null)
        val v = open()
        assertEquals("team1", map.get().findViewById<TextView>(R.id.tvHeader).text.toString())

        Host.waitFor("two riders") { riders(v).size == 2 }
        assertEquals(GeoPoint(52.02, 13.0), riders(v).getValue("ann").position)
        assertEquals(GeoPoint(52.5, 13.5), riders(v).getValue("bob").position)
        // ann's three posts make a 3-point trail and bob's one post a 1-point trail. cyd, in
        // team2, draws nothing.
        assertEquals(listOf(3, 1), v.overlays.filterIsInstance<Polyline>().map { it.actualPoints.size }.sorted().reversed())
        assertEquals(2, dots(v))

        // No one posts again, so after 4 s the hub lists no riders. The map must then drop
        // markers, dots and trails alike.
        Host.waitFor("the riders to expire") { riders(v).isEmpty() }
        assertTrue(v.overlays.none { it is Polyline || it is Marker })
    }

    @Test fun tappingARiderShowsItsFiguresUntilTenSecondsPassOrATap() {
        // Speed is sent in m/s and shown in km/h: 10 × 3.6 = 36.0. Altitude 34.4 shows as 34 m and
        // accuracy 5.0 as ±5 m.
        Net.postUpdate(server, "ann", "team1", 52.5, 13.25, System.currentTimeMillis(), 90.0, 34.4, 10.0, 5.0)
        val v = open()
        Host.waitFor("ann") { riders(v).isNotEmpty() }
        val marker = riders(v).getValue("ann")
        marker.showInfoWindow()
        // The same view is read throughout, so the refresh below must update it in place.
        val view = marker.infoWindow.view
        fun sub() = view.findViewById<TextView>(R.id.iw_sub).text.toString()
        assertEquals("ann", view.findViewById<TextView>(R.id.iw_title).text.toString())
        for (line in listOf("Latitude: 52.500000", "Longitude: 13.250000", "Altitude: 34 m", "Speed: 36.0 km/h",
                "Max Speed: 36.0 km/h", "Heading: 90° (E)", "Accuracy: ±5 m")) {
            assertTrue(sub(), line in sub())
        }
        assertTrue(sub(), Regex("Time: \\d\\d:\\d\\d:\\d\\d$").containsMatchIn(sub()))

        Net.postUpdate(server, "ann", "team1", 52.5, 13.25, System.currentTimeMillis(), 350.0, 34.4, 20.0, 5.0)
        Host.waitFor("the figures to refresh") { "Speed: 72.0 km/h" in sub() }
        assertTrue(sub(), "Heading: 350° (N)" in sub())

        // Ten seconds of looper time close the window without a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertFalse(marker.isInfoWindowShown)
        marker.showInfoWindow()
        view.performClick()
        assertFalse(marker.isInfoWindowShown)
    }
}
