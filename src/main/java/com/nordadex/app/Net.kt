/*
 * Sends fixes to the hub and reads a group's riders back over HttpURLConnection with JSON bodies.
 * Both calls go through open, so they share its timeouts, and both block the calling thread.
 * getRiders turns each JSON object into a Rider through rider and num.
 */
package com.nordadex.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

// Client dell'hub: invia le posizioni (POST /update) e legge i rider del gruppo (GET /riders).
object Net {
    // A dead hub holds the single post or poll thread for at most this long per step.
    private const val TIMEOUT_MS = 5_000

    fun postUpdate(server: String, name: String, group: String, lat: Double, lng: Double, ts: Long,
                   heading: Double?, altitude: Double?, speed: Double?, accuracy: Double?) {
        // Missing optional figures are sent as JSON null rather than left out, so the body always
        // holds all nine keys.
        val body = JSONObject()
            .put("name", name).put("group", group).put("lat", lat).put("lng", lng).put("ts", ts)
            .put("heading", heading ?: JSONObject.NULL)
            .put("altitude", altitude ?: JSONObject.NULL)
            .put("speed", speed ?: JSONObject.NULL)
            .put("accuracy", accuracy ?: JSONObject.NULL)
        try {
            val c = open("$server/update")
            try {
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
                // Reading the status waits for the hub's answer.
                c.responseCode
            } finally { c.disconnect() }
        } catch (_: IOException) {
            // A fix that cannot be posted is dropped; the next one follows within a second.
        }
    }

    // Never throws: MapActivity's poll would stop for good. Any failure gives an empty list.
    fun getRiders(server: String, group: String): List<Rider> = try {
        // The group is URL-encoded, so a space or & in it can't break the query: "team 1" is sent
        // as "team+1".
        val c = open("$server/riders?group=" + URLEncoder.encode(group, "UTF-8"))
        try {
            // An error status makes inputStream throw, and a missing or mistyped field throws
            // JSONException. Either way, one bad rider loses the whole list.
            val arr = JSONArray(c.inputStream.bufferedReader().use { it.readText() })
            (0 until arr.length()).map { rider(arr.getJSONObject(it)) }
        } finally { c.disconnect() }
    } catch (_: Exception) {
        emptyList()
    }

    private fun rider(o: JSONObject): Rider {
        val trail = o.getJSONArray("trail")
        // lat, lng and ts throw when absent or null; only the five figures may be null. ts arrives
        // in seconds, not in the milliseconds that postUpdate sends.
        return Rider(
            o.getString("name"), o.getString("group"), o.getDouble("lat"), o.getDouble("lng"),
            o.getDouble("ts"), num(o, "heading"), num(o, "altitude"), num(o, "speed"),
            num(o, "accuracy"), num(o, "max_speed"),
            (0 until trail.length()).map { trail.getJSONArray(it).let { p -> p.getDouble(0) to p.getDouble(1) } }
        )
    }

    /**
     * isNull is true for a missing key as well as for JSON null, so both give null.
     */
    private fun num(o: JSONObject, key: String): Double? = if (o.isNull(key)) null else o.getDouble(key)

    private fun open(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = TIMEOUT_MS
        readTimeout = TIMEOUT_MS
    }
}
