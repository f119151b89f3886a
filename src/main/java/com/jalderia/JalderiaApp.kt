/*
 * Sets osmdroid's user agent and points it at app-private folders: files for its base path and
 * cache for tiles, creating each first. It then clears leftover export files.
 */
package com.jalderia

import android.app.Application
import com.jalderia.export.ExportManager
import org.osmdroid.config.Configuration

class JalderiaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Configuration.getInstance().apply {
            userAgentValue = "com.jalderia"
            val osmBase = filesDir.resolve("osmdroid")
            osmBase.mkdirs()
            osmdroidBasePath = osmBase
            val tileDir = cacheDir.resolve("osmdroid-tiles")
            tileDir.mkdirs()
            osmdroidTileCache = tileDir
        }
        // Clear leftover export files from the cache.
        ExportManager.clearCache(this)
    }
}
