package com.nordadex.app

import android.os.Handler
import android.os.Looper
import android.widget.TextView
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.infowindow.InfoWindow

/**
 * Rider metadata popup. Opening it starts a 10-second deadline (an already
 * running deadline is kept); when the deadline passes it closes on its own,
 * and any tap on the balloon dismisses it immediately.
 */
class RiderInfoWindow(mapView: MapView) :
    InfoWindow(R.layout.infowindow, mapView) {

    private val handler = Handler(Looper.getMainLooper())
    private var deadline = 0L
    /**
     * Zeroing the deadline makes the next open start a fresh 10 seconds.
     */
    private val closeRun = Runnable { deadline = 0; close() }

    override fun onOpen(item: Any?) {
        val marker = item as? Marker ?: return
        renderContent(marker)
        mView.setOnClickListener { deadline = 0; close() }

        val now = System.currentTimeMillis()
        // An existing deadline is kept, so reopening at 7 seconds closes 3 seconds later.
        if (deadline <= now) deadline = now + 10_000L
        // Only one close stays queued.
        handler.removeCallbacks(closeRun)
        handler.postDelayed(closeRun, deadline - now)
    }

    override fun onClose() {
        // Stops a queued close from firing after the window has closed.
        handler.removeCallbacks(closeRun)
    }

    /**
     * Re-render the open balloon from the marker's current title and
     * description. Does not extend the auto-close deadline.
     */
    fun updateContent(marker: Marker) {
        // A closed balloon is rendered again on its next open.
        if (!isOpen) return
        renderContent(marker)
    }

    private fun renderContent(marker: Marker) {
        val name = mView.findViewById<TextView>(R.id.iw_title)
        val sub = mView.findViewById<TextView>(R.id.iw_sub)
        name.text = marker.title ?: ""
        sub.text = android.text.Html.fromHtml(
            marker.subDescription ?: "",
            android.text.Html.FROM_HTML_MODE_COMPACT
        )
    }
}
