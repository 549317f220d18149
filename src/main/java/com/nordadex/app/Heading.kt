package com.nordadex.app

object Heading {
    // Ultimo heading da bussola (gradi).
    @Volatile var lastCompass: Double? = null

    // Timestamp (epoch ms) dell'ultimo aggiornamento della bussola.
    @Volatile var lastCompassTs: Long = 0L

    // Heading considerato valido solo se aggiornato di recente.
    fun fresh(): Double? {
        val ts = lastCompassTs
        // Zero means the compass has never reported.
        if (ts == 0L) return null
        // Readings older than 10 seconds count as missing.
        if (System.currentTimeMillis() - ts > 10_000L) return null
        return lastCompass
    }
}
