/*
 * Runs Net against a local Hub on a plain JVM. Posts in two groups come back as team1's riders,
 * with ann's latest figures, highest speed and trail. A dead or empty server gives no riders.
 */
package com.nordadex.app

import hub.Hub
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NetTest {
    private val hub = Hub(0, 60_000)
    private val server = "http://127.0.0.1:${hub.port()}"

    @After fun stop() = hub.stop()

    @Test fun ridersOfOneGroupComeBackWithTheirFiguresAndTrail() {
        val before = System.currentTimeMillis()
        Net.postUpdate(server, "ann", "team1", 52.0, 13.0, before, 90.0, 30.0, 5.0, 4.0)
        Net.postUpdate(server, "ann", "team1", 52.1, 13.1, before + 1000, null, null, 3.0, null)
        Net.postUpdate(server, "bob", "team1", 48.0, 11.0, before, 10.0, null, null, null)
        Net.postUpdate(server, "cyd", "team2", 40.0, 10.0, before, null, null, null, null)

        val riders = Net.getRiders(server, "team1").associateBy { it.name }
        assertEquals(setOf("ann", "bob"), riders.keys)
        val ann = riders.getValue("ann")
        // ts goes out in milliseconds and comes back in seconds, hence the division by 1000.0.
        assertEquals((before + 1000) / 1000.0, ann.ts, 0.001)
        assertEquals(52.1, ann.lat, 0.0)
        assertNull(ann.heading)
        assertNull(ann.altitude)
        assertEquals(3.0, ann.speed!!, 0.0)
        // The 5.0 is ann's highest speed, though her latest is 3.0. bob never sent one, so his is
        // null.
        assertEquals(5.0, ann.maxSpeed!!, 0.0)
        assertEquals(listOf(52.0 to 13.0, 52.1 to 13.1), ann.trail)
        assertNull(riders.getValue("bob").maxSpeed)
    }

    @Test fun aHubThatDoesNotAnswerGivesNoRiders() {
        // use closes the socket, leaving a free port that nothing listens on.
        val port = ServerSocket(0).use { it.localPort }
        assertTrue(Net.getRiders("http://127.0.0.1:$port", "team1").isEmpty())
        assertTrue(Net.getRiders("", "team1").isEmpty())
    }
}
