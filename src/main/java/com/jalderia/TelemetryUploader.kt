/*
 * Drains unsynced track points from the DAO in batches of up to 200, posts each batch with OkHttp,
 * and marks its ids synced after a 2xx reply. uploadPending runs at most 10 batches, so one run
 * sends at most 2,000 points. It stops early on an empty batch or on the first failed post.
 * postBatch reports each attempt to UploadStatus, so the UI sees the latest outcome.
 */
package com.jalderia

import android.util.Log
import com.jalderia.data.TrackPoint
import com.jalderia.data.TrackPointDao
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Ships buffered track points to an HTTPS endpoint in JSON batches.
 * Points are only marked `synced` after the server confirms acceptance, so a failed or
 * unreachable upload leaves them in the buffer for the next attempt.
 */
class TelemetryUploader(
    private val dao: TrackPointDao,
    private val endpoint: String,
    private val deviceId: String,
    private val client: OkHttpClient = defaultClient(),
) {
    sealed interface Result {
        /** No endpoint configured. */
        data object Disabled : Result
        data class Success(val uploaded: Int) : Result
        data class Partial(val uploaded: Int) : Result
        data object Failed : Result
    }

    /**
     * Runs on the IO dispatcher because execute() in postBatch blocks the calling thread.
     */
    suspend fun uploadPending(): Result = withContext(Dispatchers.IO) {
        if (endpoint.isBlank()) return@withContext Result.Disabled

        var totalUploaded = 0
        // Drain in a bounded number of batches per run.
        repeat(MAX_BATCHES_PER_RUN) {
            val batch = dao.getUnsyncedPoints(BATCH_SIZE)
            // An empty fetch ends the run as Success, giving Success(0) when nothing was pending.
            if (batch.isEmpty()) return@withContext Result.Success(totalUploaded)

            if (!postBatch(batch)) {
                // If the third post fails after two full batches, this returns Partial(400); if
                // the first post fails, it returns Failed.
                return@withContext if (totalUploaded > 0) Result.Partial(totalUploaded) else Result.Failed
            }
            dao.markSynced(batch.map { it.id })
            totalUploaded += batch.size
            if (batch.size == BATCH_SIZE) delay(250) // short pause between full batches
        }
        // Reached only after all 10 batches posted, for example 10 × 200 = 2,000 points, with more
        // possibly left, so this is Partial rather than Success.
        Result.Partial(totalUploaded)
    }

    private fun postBatch(batch: List<TrackPoint>): Boolean {
        val body = Telemetry.encodeBatch(deviceId, batch).toRequestBody(JSON)
        val request = Request.Builder().url(endpoint).post(body)
            .header("Content-Type", "application/json")
            .build()
        // Only IOException is caught; use closes the response on both the success and the
        // rejection path.
        return try {
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    UploadStatus.setError(null)
                    true
                } else {
                    UploadStatus.setError("HTTP ${response.code}")
                    Log.w(TAG, "Upload rejected: HTTP ${response.code}")
                    false
                }
            }
        } catch (e: IOException) {
            UploadStatus.setError(e.message ?: "network error")
            Log.w(TAG, "Upload failed, will retry", e)
            false
        }
    }

    companion object {
        private const val TAG = "TelemetryUploader"
        const val BATCH_SIZE = 200
        private const val MAX_BATCHES_PER_RUN = 10

        private val JSON = "application/json; charset=utf-8".toMediaType()

        /**
         * With retryOnConnectionFailure, OkHttp may retry a connection inside one execute() call,
         * before the next run's batch-level retry.
         */
        fun defaultClient() = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }
}
