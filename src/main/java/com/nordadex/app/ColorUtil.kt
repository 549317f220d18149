package com.nordadex.app

import android.graphics.Color

object ColorUtil {
    // Hash del nome (base 31, modulo 360) -> tonalita', colore HSV con saturazione 0.8 e valore 1.
    fun colorForName(name: String): Int {
        var h = 0
        // Reducing at every step keeps h within 0..359, so it never overflows. "ab" gives hue 225.
        for (c in name) h = (h * 31 + c.code) % 360
        if (h < 0) h += 360
        return Color.HSVToColor(floatArrayOf(h.toFloat(), 0.80f, 1.0f))
    }
}
