/*
 * Keeps the upload endpoint, a map-tiles switch and a random per-install id in one private
 * SharedPreferences file. The file is always opened through the application context, so any
 * Context passed in reads the same values.
 */
package com.jalderia

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.util.UUID

/**
 * Small prefs-backed settings.
 */
object Config {
    private const val PREFS = "jalderia_prefs"
    private const val KEY_ENDPOINT = "upload_endpoint"
    private const val KEY_MAP_ENABLED = "map_enabled"
    private const val KEY_DEVICE_ID = "device_id"

    /**
     * Returns an empty string when no endpoint has been saved, so callers never get null.
     */
    fun uploadEndpoint(context: Context): String =
        prefs(context).getString(KEY_ENDPOINT, "").orEmpty()

    fun setUploadEndpoint(context: Context, url: String) {
        // Whitespace is trimmed before storing, so the getter returns the trimmed URL.
        prefs(context).edit { putString(KEY_ENDPOINT, url.trim()) }
    }

    /** Whether map tiles are enabled; on by default. */
    fun mapEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_MAP_ENABLED, true)

    fun setMapEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit { putBoolean(KEY_MAP_ENABLED, enabled) }
    }

    /** Random per-install id, created and stored on first use. */
    fun deviceId(context: Context): String {
        val prefs = prefs(context)
        // A missing id is generated once and written back, so later calls return the same value.
        // The androidx edit block applies asynchronously by default.
        var id = prefs.getString(KEY_DEVICE_ID, null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            prefs.edit { putString(KEY_DEVICE_ID, id) }
        }
        return id
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
