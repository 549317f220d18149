/*
 * Shows the members of a group as live markers on a satellite map. Once location permission is
 * granted, startTracking launches LocationService and polls Net.getRiders every two seconds on a
 * background scheduler. Each result is handed to the UI thread, where applyState creates, updates
 * or removes one marker, one trail polyline and a list of history dots per rider name, then calls
 * autoFit. Overlay order matters: the two label tile overlays come first, trails are inserted just
 * above them, and markers and dots are appended on top. A rotation-vector listener, active only
 * between onResume and onPause, writes compass azimuth into Heading, and a stop broadcast or the
 * back button closes the activity.
 */
package com.nordadex.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.nordadex.app.databinding.ActivityMapBinding
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.cos
import kotlin.math.sin
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.TilesOverlay
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.tilesource.TileSourcePolicy

class MapActivity : AppCompatActivity() {

    private lateinit var mapBinding: ActivityMapBinding
    /**
     * These four maps are all keyed by rider name, so two riders reporting the same name share one
     * marker, trail and dot list; applyState drops a departed name from all of them together.
     */
    private val markers = HashMap<String, Marker>()
    /**
     * Holds the heading the current icon was drawn with; null is stored like any other value, so a
     * heading that stays null does not trigger a redraw.
     */
    private val markerHeadings = HashMap<String, Double?>()   // tracks heading of each drawn marker
    private val trails = HashMap<String, Polyline>()
    private val historyDots = HashMap<String, MutableList<Marker>>()  // dots at history points
    /**
     * A single thread means one poll never overlaps the next; it is shut down in onDestroy.
     */
    private val sched: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private var name = ""
    private var group = ""
    private var server = ""
    /**
     * Latest poll result, assigned and read only on the UI thread.
     */
    private var lastRiders: List<Rider> = emptyList()
    /**
     * Starting at 0 means the first applyState that has markers always passes the 10-second
     * throttle in autoFit.
     */
    private var lastFitTs = 0L
    private var baseOverlayCount = 0  // overlays below dynamic ones (reference label overlays)

    /**
     * tsFmt is used for timestamps outside the last 24 hours and timeFmt for recent ones; both
     * format in the default time zone.
     */
    private val tsFmt   = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
    private val timeFmt = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US)

    /**
     * Eight points at 45° steps, indexed by fmtHeading.
     */
    private val compassDir = arrayOf("N","NE","E","SE","S","SW","W","NW")

    private val stopReceiver = object : android.content.BroadcastReceiver() {
        // Closes the map when LocationService broadcasts that it has stopped.
        override fun onReceive(ctx: android.content.Context, intent: Intent) { finish() }
    }

    private lateinit var sensorMgr: SensorManager
    private val rotMatrix = FloatArray(9)
    private val orientation = FloatArray(3)
    private var rotSensor: Sensor? = null
    private val sensorLis = object : SensorEventListener {
        override fun onSensorChanged(e: SensorEvent) {
            if (e.sensor.type != Sensor.TYPE_ROTATION_VECTOR) return
            try {
                SensorManager.getRotationMatrixFromVector(rotMatrix, e.values)
                SensorManager.getOrientation(rotMatrix, orientation)
                // getOrientation gives azimuth in radians from -π to π; adding 360 to negative
                // values maps it to 0..360, so -90° becomes 270°.
                var az = Math.toDegrees(orientation[0].toDouble())
                if (az < 0) az += 360
                // The reading is stored in Heading together with the time it was taken.
                Heading.lastCompass = az
                Heading.lastCompassTs = System.currentTimeMillis()
            } catch (_: Exception) {}
        }
        override fun onAccuracyChanged(s: Sensor, a: Int) {}
    }

    /**
     * Registered as a field initializer, because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            val fine = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                       result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
            // Either location grant is enough to start; the notification result is ignored, and
            // denying both location permissions closes the activity.
            if (fine) startTracking() else finish()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mapBinding = ActivityMapBinding.inflate(layoutInflater)
        setContentView(mapBinding.root)
        // The screen stays on while the map is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Missing preferences fall back to empty strings rather than null.
        val prefs = getSharedPreferences("gps_buddies", MODE_PRIVATE)
        name   = prefs.getString("name", "") ?: ""
        group  = prefs.getString("group", "") ?: ""
        server = prefs.getString("server", "") ?: ""

        mapBinding.tvHeader.text = group

        sensorMgr = getSystemService(SENSOR_SERVICE) as SensorManager
        rotSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

        // Esri imagery base layer
        val esriSat = EsriTileSource(
            arrayOf("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"),
            TileSourcePolicy(2, 3)
        )
        mapBinding.map.setTileSource(esriSat)
        mapBinding.map.setMultiTouchControls(true)
        mapBinding.map.zoomController.setVisibility(
            org.osmdroid.views.CustomZoomButtonsController.Visibility.NEVER)  // pinch-to-zoom only

        // Overlay 1 (below route): place labels
        mapBinding.map.overlays.add(makeEsriRefOverlay(
            "Reference/World_Boundaries_and_Places", "EsriPlaces"))
        // Overlay 2 (below route): transportation labels
        mapBinding.map.overlays.add(makeEsriRefOverlay(
            "Reference/World_Transportation", "EsriTransport"))
        // Snapshot is taken AFTER adding the reference overlays but BEFORE trail polylines,
        // so trails inserted at baseOverlayCount sit above both label overlays and below all markers.
        baseOverlayCount = mapBinding.map.overlays.size

        mapBinding.map.controller.setZoom(5.0)
        mapBinding.map.controller.setCenter(GeoPoint(51.0, 10.0))

        // Back is routed to stopAndExit, so leaving the map also sends the stop request to
        // LocationService.
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { stopAndExit() }
        })

        // If every permission is already held, startTracking runs synchronously here, before the
        // stop receiver is registered.
        ensurePermissionsAndStart()

        val filter = IntentFilter(LocationService.BROADCAST_STOPPED)
        // The export flag exists only from Android 13; not exported limits the receiver to
        // broadcasts sent from within the app.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            registerReceiver(stopReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(stopReceiver, filter)
    }

    private fun ensurePermissionsAndStart() {
        // Collects only the permissions not yet granted; POST_NOTIFICATIONS exists only from
        // Android 13, so it is checked only there.
        val need = arrayListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            need += Manifest.permission.ACCESS_FINE_LOCATION
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            need += Manifest.permission.ACCESS_COARSE_LOCATION
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            need += Manifest.permission.POST_NOTIFICATIONS
        // With nothing missing, no dialog is shown and tracking starts immediately.
        if (need.isEmpty()) startTracking()
        else permissionLauncher.launch(need.toTypedArray())
    }

    private fun startTracking() {
        ContextCompat.startForegroundService(this, Intent(this, LocationService::class.java))
        // The first poll runs with zero delay, then every two seconds.
        sched.scheduleAtFixedRate({ refreshRiders() }, 0, 2, TimeUnit.SECONDS)
    }

    private fun refreshRiders() {
        // Runs on the scheduler thread, so the network call never blocks the UI; only the
        // assignment and the redraw move to the UI thread, where all overlay changes happen.
        val r = Net.getRiders(server, group)
        runOnUiThread { lastRiders = r; applyState() }
    }

    private fun applyState() {
        // Names seen in this poll; any marker whose name is missing afterwards is treated as
        // departed.
        val onlineNames = HashSet<String>()

        for (r in lastRiders) {
            onlineNames.add(r.name)
            updateTrail(r)
            var m = markers[r.name]
            val isNew = m == null
            if (m == null) {
                m = Marker(mapBinding.map)
                m.infoWindow = RiderInfoWindow(mapBinding.map)
                // New markers are appended to the end of the overlay list, above every trail
                // inserted at baseOverlayCount.
                mapBinding.map.overlays.add(m)
                markers[r.name] = m
            }
            // Regenerate bitmap for new markers or when the heading changes
            if (isNew || markerHeadings[r.name] != r.heading) {
                // The returned anchor U places the rider's coordinate at the circle's center
                // rather than the bitmap's middle; V 0.5 centers it vertically.
                val (bmp, anchorU) = makeMarkerBitmap(r.name, ColorUtil.colorForName(r.name), r.heading)
                m.setAnchor(anchorU, 0.5f)
                m.icon = BitmapDrawable(resources, bmp)
                markerHeadings[r.name] = r.heading
            }
            m.position = GeoPoint(r.lat, r.lng)
            m.title = r.name
            m.snippet = ""
            // String.format uses the default locale, so the decimal separator may be a comma.
            val lat=String.format("%.6f",r.lat); val lng=String.format("%.6f",r.lng)
            // Lines are joined with <br> tags; each formatter returns an em dash for a missing
            // value.
            m.subDescription =
                "Latitude: $lat<br>" +
                "Longitude: $lng<br>" +
                "Altitude: ${fmtAltitude(r.altitude)}<br>" +
                "Speed: ${fmtSpeed(r.speed)}<br>" +
                "Max Speed: ${fmtSpeed(r.maxSpeed)}<br>" +
                "Heading: ${fmtHeading(r.heading)}<br>" +
                "Accuracy: ${fmtAccuracy(r.accuracy)}<br>" +
                "Time: ${fmtTimestamp(r.ts)}"
            // Only a window that is currently open is refreshed with this poll's values.
            if (m.isInfoWindowShown) {
                (m.infoWindow as? RiderInfoWindow)?.updateContent(m)
            }
        }
        // Remove markers + their trails/dots for departed riders
        val stale = markers.keys.filter { it !in onlineNames }
        // Keys are copied into a list first, so the maps can be changed while looping; each
        // departed name loses its marker, stored heading, trail and every history dot, both from
        // the maps and from the overlay list.
        for (n in stale) {
            markers.remove(n)?.let { mapBinding.map.overlays.remove(it) }
            markerHeadings.remove(n)
            trails.remove(n)?.let { mapBinding.map.overlays.remove(it) }
            historyDots.remove(n)?.forEach { mapBinding.map.overlays.remove(it) }
        }
        // autoFit throttles itself, so calling it on every poll moves the camera at most once per
        // 10 seconds.
        autoFit()
        mapBinding.map.invalidate()
    }

    private fun updateTrail(r: Rider) {
        val color = ColorUtil.colorForName(r.name)
        // Each trail entry is a pair of latitude first, longitude second.
        val pts = r.trail.map { GeoPoint(it.first, it.second) }

        // ── Main trail polyline ───────────────────────────────────────────────
        val poly = trails.getOrPut(r.name) {
            // Created once per name and inserted at baseOverlayCount, which places it above the
            // label overlays and below every marker and dot; a later rider's trail goes in at the
            // same index and therefore lands below earlier trails.
            Polyline().apply {
                outlinePaint.color = color
                outlinePaint.strokeWidth = 2.5f * resources.displayMetrics.density
                isGeodesic = false
            }.also { mapBinding.map.overlays.add(baseOverlayCount, it) }
        }
        // The whole point list is replaced on every poll.
        poly.setPoints(pts)

        // ── History dots at each recorded trail point (except the newest) ────
        // Skip the last point — the marker already shows the current position.
        val histPts = if (pts.size > 1) pts.dropLast(1) else emptyList()

        // Dot markers are reused across polls: the list is trimmed or extended to match, then
        // moved into place. For example, 5 trail points give 4 dots; if the next poll has 3
        // points, the last two dots are removed and the other two are repositioned.
        val dots = historyDots.getOrPut(r.name) { mutableListOf() }
        // Shrink dot list
        while (dots.size > histPts.size) {
            val dn = dots.removeAt(dots.size - 1)
            mapBinding.map.overlays.remove(dn)
        }
        // Grow dot list
        while (dots.size < histPts.size) {
            val dm = Marker(mapBinding.map).apply {
                setAnchor(0.5f, 0.5f)
                icon = BitmapDrawable(resources, makeDotBitmap(color))
                // No info window is attached to history dots.
                infoWindow = null
            }
            // Appended, so dots sit above the trails.
            mapBinding.map.overlays.add(dm)
            dots.add(dm)
        }
        // Update positions
        for (i in histPts.indices) dots[i].position = histPts[i]
    }

    // ── Transparent Esri reference overlay ───────────────────────────────────
    // Both loading colors are set to 0 (fully transparent) so no loading
    // placeholders are painted while tiles load.
    private fun makeEsriRefOverlay(path: String, name: String): TilesOverlay {
        val src = EsriRefTileSource(
            name,
            arrayOf("https://server.arcgisonline.com/ArcGIS/rest/services/$path/MapServer/tile/"),
            TileSourcePolicy(2, 3)
        )
        // Each label layer gets its own tile provider.
        val provider = MapTileProviderBasic(applicationContext, src)
        return TilesOverlay(provider, this).apply {
            setLoadingBackgroundColor(0)   // fully transparent while loading
            setLoadingLineColor(0)         // no loading-tile border lines
        }
    }

    // ── Small solid dot for history points ───────────────────────────────────
    private fun makeDotBitmap(color: Int): android.graphics.Bitmap {
        // At density 2: r 10, border 3, pad 6, so size is (10+3+6)*2 = 38 px, with a white circle
        // of radius 13 and a colored circle of radius 10, both centered at 19.
        val d = resources.displayMetrics.density
        val r        = 5f * d
        val border   = 1.5f * d
        val pad      = 3f   * d
        val size     = ((r + border + pad) * 2).toInt()
        val bmp = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bmp)
        val cx = size / 2f; val cy = size / 2f
        canvas.drawCircle(cx, cy, r + border,
            android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
                .apply { this.color = android.graphics.Color.WHITE })
        canvas.drawCircle(cx, cy, r,
            android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
                .apply { this.color = color })
        return bmp
    }

    /**
     * Multiplying by 3.6 converts m/s to km/h, so 10.0 gives "36.0 km/h".
     */
    private fun fmtSpeed(s: Double?) =
        if (s == null) "—" else "%.1f km/h".format(s * 3.6)

    /**
     * Math.round rounds half up, so 12.5 gives "13 m".
     */
    private fun fmtAltitude(a: Double?) =
        if (a == null) "—" else "${Math.round(a)} m"

    private fun fmtAccuracy(a: Double?) =
        if (a == null) "—" else "±${Math.round(a)} m"

    /**
     * ts is epoch seconds as a Double. Ages from 0 up to 24 hours show only the time, while older
     * or future timestamps (negative age) also show the date; a ts 90 seconds old gives ageMs
     * 90,000, which is inside the range.
     */
    private fun fmtTimestamp(ts: Double): String {
        val epochMs = (ts * 1000).toLong()
        val ageMs = System.currentTimeMillis() - epochMs
        return if (ageMs in 0..86_400_000L) timeFmt.format(java.util.Date(epochMs))
               else tsFmt.format(java.util.Date(epochMs))
    }

    private fun fmtHeading(h: Double?): String {
        if (h == null) return "—"
        // Brings any value, including negatives, into 0..360, so -30 becomes 330. Then 330/45 =
        // 7.33 rounds to 7 (NW), while 350/45 = 7.78 rounds to 8, which % 8 wraps to 0 (N).
        val d = ((h % 360) + 360) % 360
        val i = (Math.round(d / 45.0).toInt() % 8)
        return "${Math.round(d)}° (${compassDir[i]})"
    }

    // ── Fit view to show all active riders with 25% padding ──────────────────
    private fun autoFit() {
        // This check comes before the throttle, so an empty map does not reset the 10-second
        // timer.
        if (markers.isEmpty()) return
        val now = System.currentTimeMillis()
        if (now - lastFitTs < 10_000L) return
        lastFitTs = now

        // A single rider has no extent to fit, so the camera animates to it at zoom 17 over 700
        // ms.
        if (markers.size == 1) {
            val pos = markers.values.first().position
            mapBinding.map.post {
                mapBinding.map.controller.animateTo(pos, 17.0, 700L)
            }
        } else {
            val points = markers.values.map { it.position }
            var minLat = Double.MAX_VALUE; var maxLat = -Double.MAX_VALUE
            var minLon = Double.MAX_VALUE; var maxLon = -Double.MAX_VALUE
            for (p in points) {
                if (p.latitude  < minLat) minLat = p.latitude
                if (p.latitude  > maxLat) maxLat = p.latitude
                if (p.longitude < minLon) minLon = p.longitude
                if (p.longitude > maxLon) maxLon = p.longitude
            }
            // Pads each side by a quarter of the span, with a floor of 0.0005 degrees, so riders
            // at one spot still get a nonzero box; a latitude span of 0.01 gives padLat 0.0025.
            val padLat = ((maxLat - minLat) * 0.25).coerceAtLeast(0.0005)
            val padLon = ((maxLon - minLon) * 0.25).coerceAtLeast(0.0005)
            val box = org.osmdroid.util.BoundingBox(
                maxLat + padLat, maxLon + padLon,
                minLat - padLat, minLon - padLon)
            mapBinding.map.post {
                // Border of 80 px, max zoom 17 and a 700 ms animation, posted to the map view's
                // queue rather than run inline.
                mapBinding.map.zoomToBoundingBox(box, true, 80, 17.0, 700L)
            }
        }
    }

    // ── Filled circular marker with rider name and heading arrow ─────────────
    private fun makeMarkerBitmap(label: String, color: Int, heading: Double?): Pair<android.graphics.Bitmap, Float> {
        // The two leading spaces widen the gap between the circle and the text.
        val displayLabel = "  $label"
        val d = resources.displayMetrics.density
        val r        = 9f  * d
        val border   = 1.5f * d
        val pad      = 3f  * d

        val textPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            this.color = android.graphics.Color.WHITE
            textSize = 12f * d
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        }
        val textW = textPaint.measureText(displayLabel)

        // Width is the circle part (r + border + pad), plus r, the text and pad. At density 2 with
        // textW 49: cx = 27, width = 18+3+6+18+49+6 = 100, height 54, and the text starts at tx =
        // 27+18+6 = 51.
        val totalW = (r + border + pad + r + textW + pad).toInt()
        val totalH = ((r + border + pad) * 2).toInt()
        val bmp = android.graphics.Bitmap.createBitmap(totalW, totalH, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bmp)

        val cx = r + border + pad
        val cy = totalH / 2f

        canvas.drawCircle(cx, cy, r + border,
            android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
                .apply { this.color = android.graphics.Color.WHITE })
        canvas.drawCircle(cx, cy, r,
            android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
                .apply { this.color = color })

        if (heading != null) drawHeadingArrow(canvas, cx, cy, r, heading)

        val shadow = android.graphics.Paint(textPaint)
            .apply { this.color = android.graphics.Color.BLACK }
        val tx  = cx + r + pad
        // Shifts the baseline so the text's ascent-to-descent box is centered on cy.
        val ty  = cy - (textPaint.ascent() + textPaint.descent()) / 2f
        val off = 1f
        // Four black copies, each offset 1 px diagonally and drawn before the white text, form an
        // outline around it.
        canvas.drawText(displayLabel, tx + off, ty + off, shadow)
        canvas.drawText(displayLabel, tx - off, ty + off, shadow)
        canvas.drawText(displayLabel, tx + off, ty - off, shadow)
        canvas.drawText(displayLabel, tx - off, ty - off, shadow)
        canvas.drawText(displayLabel, tx, ty, textPaint)

        // Anchor U = cx / totalW, e.g. 27/100 = 0.27, which pins the map point to the circle
        // center.
        return Pair(bmp, cx / totalW)
    }

    private fun drawHeadingArrow(
        canvas: android.graphics.Canvas, cx: Float, cy: Float, r: Float, heading: Double
    ) {
        // Heading is in degrees clockwise from north; because screen y grows downward, x uses sin
        // and y uses minus cos. The tip and the two wings (+135°, +225°) lie on the rim, and the
        // back notch at 180° sits only 40% of r from center, which gives an arrowhead. For heading
        // 90 the tip is at (cx + r, cy), pointing right.
        val tipRad   = Math.toRadians(heading)
        val rghtRad  = Math.toRadians(heading + 135.0)
        val backRad  = Math.toRadians(heading + 180.0)
        val leftRad  = Math.toRadians(heading + 225.0)

        val ins   = r * 0.40f
        val tipX  = cx + r   * sin(tipRad).toFloat()
        val tipY  = cy - r   * cos(tipRad).toFloat()
        val rghtX = cx + r   * sin(rghtRad).toFloat()
        val rghtY = cy - r   * cos(rghtRad).toFloat()
        val backX = cx + ins * sin(backRad).toFloat()
        val backY = cy - ins * cos(backRad).toFloat()
        val leftX = cx + r   * sin(leftRad).toFloat()
        val leftY = cy - r   * cos(leftRad).toFloat()

        val path = android.graphics.Path().apply {
            moveTo(tipX,  tipY)
            lineTo(rghtX, rghtY)
            lineTo(backX, backY)
            lineTo(leftX, leftY)
            close()
        }
        canvas.drawPath(path, android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            this.color = android.graphics.Color.WHITE
            style = android.graphics.Paint.Style.FILL
        })
    }

    private fun stopAndExit() {
        val intent = Intent(this, LocationService::class.java)
            .setAction(LocationService.ACTION_STOP)
        // Delivers ACTION_STOP to LocationService; if starting the service throws, stopService is
        // used instead, and the activity closes either way.
        try { startService(intent) }
        catch (_: Exception) { stopService(Intent(this, LocationService::class.java)) }
        finish()
    }

    override fun onDestroy() {
        // Stops any further polls from being started.
        sched.shutdownNow()
        // Wrapped because unregisterReceiver throws if the receiver is not registered.
        try { unregisterReceiver(stopReceiver) } catch (_: Exception) {}
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        mapBinding.map.onResume()
        // The compass listener runs only while the activity is resumed; devices without a
        // rotation-vector sensor skip it.
        rotSensor?.also {
            sensorMgr.registerListener(sensorLis, it, SensorManager.SENSOR_DELAY_UI)
        }
    }

    override fun onPause() {
        // Paired with the registration in onResume, so no sensor events arrive while paused.
        sensorMgr.unregisterListener(sensorLis)
        mapBinding.map.onPause()
        super.onPause()
    }
}
