package com.nordadex.app

import android.app.Application

import java.io.File

import org.osmdroid.config.Configuration

// Applica la configurazione di osmdroid all'avvio dell'applicazione:
// User-Agent pari al package name, base path e cache dei tile su storage app-scoped
// (esterno se disponibile, altrimenti interno).
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        val cfg = Configuration.getInstance()
        cfg.userAgentValue = packageName
        val base = getExternalFilesDir(null) ?: filesDir
        cfg.osmdroidBasePath = base
        // Tiles live under the same base path, so they follow the external-or-internal choice made
        // above.
        cfg.osmdroidTileCache = File(cfg.osmdroidBasePath, "tiles")
    }
}
