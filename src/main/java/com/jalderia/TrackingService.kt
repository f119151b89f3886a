/*
 * Runs a foreground service that records ride location fixes into the local database and tracks
 * the running totals of the current trip. Intent actions are turned into lifecycle actions that
 * run one at a time under lifecycleMutex. Those actions set currentTripId and currentSegmentId,
 * which the location callback reads to tag each fix before it goes into an unbounded channel. A
 * writer coroutine takes points from the channel in batches under writeMutex, inserts them, folds
 * them into the accumulator and writes the totals back to the trip row. Pause and finish empty the
 * channel themselves before clearing the ids, and a separate loop calls the uploader every 30 s.
 */
package com.jalderia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.jalderia.data.AppDatabase
import com.jalderia.data.TrackPoint
import com.jalderia.data.TripRepository
import com.jalderia.data.TripState
import com.jalderia.stats.RideStatistics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Each command first promotes the service to the foreground, then queues its action. Recording
 * state lives in the volatile ids, the accumulator and the wake lock, and all of these are reset
 * together in finish.
 */
class TrackingService : Service() {

    companion object {
        private const val TAG = "TrackingService"
        /**
         * The same id is used by startForeground and by updateNotification, so every state change
         * replaces the one foreground notification instead of adding a second one.
         */
        private const val NOTIFICATION_ID = 101
        /**
         * onCreate creates this channel before the first onStartCommand can build a notification
         * for it.
         */
        const val CHANNEL_ID = "jalderia_service_channel"

        /**
         * The notification's buttons send only RESUME, PAUSE and STOP back to this service; START
         * and DISCARD are never attached to the notification.
         */
        const val ACTION_START = "com.jalderia.action.START"
        const val ACTION_STOP = "com.jalderia.action.STOP"
        const val ACTION_PAUSE = "com.jalderia.action.PAUSE"
        const val ACTION_RESUME = "com.jalderia.action.RESUME"
        const val ACTION_DISCARD = "com.jalderia.action.DISCARD"

        /** Max continuous ride time; used as the wake lock timeout. */
        private const val MAX_RIDE_MILLIS = 12L * 60 * 60 * 1000 // 12h

        /** Persist at most this many points per batch insert. */
        private const val FLUSH_SIZE = 25

        /** Flush a partial batch after this many ms. */
        private const val FLUSH_INTERVAL_MS = 2_000L

        /** Telemetry upload cadence. */
        private const val UPLOAD_INTERVAL_MS = 30_000L

        /**
         * The system intent that shows the battery-optimization exemption grant
         * dialog for the given package.
         */
        fun batteryOptimizationIntent(packageName: String): Intent =
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:$packageName"))
    }

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var db: AppDatabase
    private lateinit var trips: TripRepository
    private lateinit var uploader: TelemetryUploader
    /**
     * The IO dispatcher keeps database and network work off the main thread. SupervisorJob keeps a
     * failing child (writer, uploader or a lifecycle action) from cancelling its siblings.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Null whenever no lock is held; acquireWakeLock and releaseWakeLock keep to this.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * A single instance is created in onCreate and passed to both requestLocationUpdates and
     * removeLocationUpdates, so removal matches the registration.
     */
    private lateinit var locationCallback: LocationCallback

    /** Points awaiting batch insert. Writer coroutine drains this. */
    private val pointChannel = Channel<TrackPoint>(Channel.UNLIMITED)

    /** Identity of the trip + segment we’re currently appending to. Read by
     *  the location callback to tag incoming points. */
    @Volatile private var currentTripId: Long = 0
    /**
     * 0 means no open segment, and the callback drops fixes while it is 0. Pause zeroes only this
     * id and keeps currentTripId, so a later resume can tell it is the same trip.
     */
    @Volatile private var currentSegmentId: Long = 0
    /** Latest `startId` from onStartCommand — used for stopSelf(startId) when
     *  no specific startId is given. */
    @Volatile private var latestStartId: Int = 0

    /**
     * Guards the accumulator and batch persistence, so folds happen in channel order and a reset
     * or seed can never interleave with a fold in progress.
     */
    private val writeMutex = Mutex()
    /** Lifecycle actions run one at a time, in the order their commands arrived. */
    private val lifecycleMutex = Mutex()
    /**
     * Running totals for the current trip. It is seeded from the stored trip row when the trip
     * changes and is only touched while writeMutex is held.
     */
    private var accumulator = Accumulator()

    /**
     * Order matters: the database, repository and uploader must exist before the loops start. The
     * writer loop stays suspended on receive until the first point arrives.
     */
    override fun onCreate() {
        super.onCreate()
        db = AppDatabase.getDatabase(this)
        trips = TripRepository.get(this)
        uploader = TelemetryUploader(
            db.trackPointDao(),
            Config.uploadEndpoint(this),
            Config.deviceId(this)
        )
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        createNotificationChannel()

        // Called on the main looper passed to requestLocationUpdates, so this body must not block;
        // it only filters, builds a point and enqueues it.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                val location = locationResult.lastLocation ?: return
                // Fixes rejected by Telemetry.isUsableFix are neither displayed nor stored.
                if (!Telemetry.isUsableFix(location.accuracy)) return
                // Both volatile ids are read once into locals, so one point never pairs a trip id
                // with a segment id from a later change.
                val tripId = currentTripId
                val segmentId = currentSegmentId
                if (tripId == 0L || segmentId == 0L) return

                val point = TrackPoint(
                    tripId = tripId,
                    segmentId = segmentId,
                    timestamp = location.time,
                    latitude = location.latitude,
                    longitude = location.longitude,
                    speedKmh = Telemetry.sanitizeSpeedKmh(
                        Telemetry.msToKmh(location.speed)
                    ),
                    altitudeM = location.altitude,
                    accuracyM = location.accuracy,
                    bearingDeg = location.bearing
                )
                // The live display is updated before the point is stored, so it can run ahead of
                // the database by up to one writer cycle.
                LiveTelemetry.update(point.speedKmh, point.accuracyM)
                // The channel has an unlimited buffer, so trySend never fails for lack of space
                // and the main thread never waits here.
                pointChannel.trySend(point)
            }
        }

        // Both loops run for the whole life of the service and end only when onDestroy cancels
        // serviceScope.
        startWriterLoop()
        startUploadLoop()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called for every command, STOP and DISCARD included, before any action runs. This posts
        // the recording-style notification, which the lifecycle action later replaces with the
        // state it reaches.
        startForegroundCompat()
        // Kept for restoreAfterProcessDeath and for finish calls that pass no startId of their
        // own.
        latestStartId = startId

        when (intent?.action) {
            ACTION_START -> launchLifecycle { beginRecording() }
            ACTION_PAUSE -> launchLifecycle { pause() }
            ACTION_RESUME -> launchLifecycle { beginRecording() }
            // Passing this command's own startId means stopSelf(startId) leaves the service
            // running if a newer command arrived in the meantime.
            ACTION_STOP -> launchLifecycle { finish(discard = false, startId = startId) }
            ACTION_DISCARD -> launchLifecycle { finish(discard = true, startId = startId) }
            // With START_STICKY the system restarts the service with a null intent after killing
            // the process.
            null -> {
                // START_STICKY redelivery after process death. Rehydrate from the DB.
                launchLifecycle { restoreAfterProcessDeath() }
            }
            else -> Log.w(TAG, "Unknown action ${intent?.action}")
        }
        // Asks the system to recreate the service after it is killed; that is what makes the null
        // branch above reachable.
        return START_STICKY
    }

    /** Started undispatched, so each action queues for the lock before the next command arrives. */
    private fun launchLifecycle(action: suspend () -> Unit): Job =
        serviceScope.launch(start = CoroutineStart.UNDISPATCHED) { lifecycleMutex.withLock { action() } }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    /** Open or resume a trip, start capturing locations, hold a wake lock. */
    private suspend fun beginRecording() {
        val now = System.currentTimeMillis()
        val existing = trips.activeTrip()
        // A PAUSED active trip is resumed. Every other case, a RECORDING active trip included,
        // goes to startTrip. A null handle returns before any field, lock or update changes.
        val handle = when {
            existing?.state == TripState.PAUSED -> trips.resumeTrip(now)
            else -> trips.startTrip(now)
        } ?: return

        writeMutex.withLock {
            // Totals are only reloaded when the trip changes. Example: resuming trip 7 while
            // currentTripId is already 7 keeps the in-memory totals; starting trip 8 from 0 resets
            // them and loads trip 8's stored row.
            if (handle.tripId != currentTripId) {
                accumulator.reset()
                seedAccumulator(handle.tripId)
            }
            // Called on every start or resume, so the accumulator begins a fresh segment whether
            // the trip is new or resumed.
            accumulator.onSegmentChanged()
        }
        // The ids are set before startLocationUpdates, so the first fix delivered is already
        // tagged rather than dropped.
        currentTripId = handle.tripId
        currentSegmentId = handle.initialSegmentId
        RecordingState.setRecording(true)
        acquireWakeLock()
        startLocationUpdates()
        updateNotification(TripState.RECORDING)
    }

    private suspend fun pause() {
        // Updates stop first, so no new points can arrive while the queue is flushed under the
        // current segment id.
        stopLocationUpdates()
        // Flush in-flight points before the segment id is cleared.
        drainChannel()
        trips.pauseTrip(System.currentTimeMillis())
        // Only the segment id is cleared. Any late fix is then dropped, while the trip id survives
        // for the next resume.
        currentSegmentId = 0L
        RecordingState.setRecording(false)
        LiveTelemetry.clear()
        // The accumulator begins a new segment here as well, so the next resume does not join the
        // points before and after the pause.
        writeMutex.withLock { accumulator.onSegmentChanged() }
        // The lock is released while paused and acquired again by beginRecording.
        releaseWakeLock()
        updateNotification(TripState.PAUSED)
    }

    /**
     * The default startId is used when finish is queued from the SecurityException path, which has
     * no command id of its own.
     */
    private suspend fun finish(discard: Boolean, startId: Int = latestStartId) {
        stopLocationUpdates()
        if (discard) {
            // Discarding empties the channel without persisting anything. The loop body is empty
            // because tryReceive does the work.
            while (pointChannel.tryReceive().isSuccess) {}
            trips.discardTrip()
        } else {
            drainChannel()
            // Read after the drain, since the drain is what decides whether the trip has any
            // stored points.
            val finishedTripId = currentTripId
            // A trip stopped before it logged a single point is dropped
            // instead of being saved as an empty trip.
            if (finishedTripId != 0L && db.trackPointDao().countForTrip(finishedTripId) == 0) {
                Log.i(TAG, "Discarding empty trip $finishedTripId")
                trips.discardTrip()
            } else {
                // The trip is completed before its totals are recomputed from all of its stored
                // points.
                trips.completeTrip(System.currentTimeMillis())
                // Best-effort summary reconciliation: recompute against the
                // full point set so the trip row matches the raw data.
                if (finishedTripId != 0L) reconcileAggregates(finishedTripId)
            }
        }
        // The reset runs under writeMutex so it cannot land in the middle of a writer-loop fold.
        writeMutex.withLock { accumulator.reset() }
        currentTripId = 0L
        currentSegmentId = 0L
        RecordingState.setRecording(false)
        LiveTelemetry.clear()
        releaseWakeLock()
        // The notification is removed before stopSelf, so no leftover foreground notification
        // remains once the service stops.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf(startId)
    }

    // -------------------------------------------------------------------------
    // Process death / START_STICKY redelivery
    // -------------------------------------------------------------------------

    /**
     * On START_STICKY redelivery after OS kill, look at the active trip in
     * the DB. A recording trip is resumed, a paused one keeps the paused
     * notification; with no active trip the service stops.
     */
    private suspend fun restoreAfterProcessDeath() {
        val existing = trips.activeTrip()
        when {
            // The trip id is restored but no wake lock is taken and no location updates start;
            // nothing is recorded until RESUME runs beginRecording.
            existing != null && existing.state == TripState.PAUSED -> {
                // The trip id and its stored totals are restored, so RESUME adds to them. The
                // segment id stays 0, so the callback keeps dropping fixes until RESUME opens a new
                // segment.
                writeMutex.withLock { seedAccumulator(existing.id) }
                currentTripId = existing.id
                updateNotification(TripState.PAUSED)
            }
            existing != null && existing.state == TripState.RECORDING -> {
                Log.i(TAG, "Restoring trip ${existing.id} after process death")
                // A null handle returns with no ids set and the service still in the foreground.
                val handle = trips.resumeTrip(System.currentTimeMillis()) ?: return
                writeMutex.withLock {
                    // The totals are reset and then loaded from the stored row, so the restored
                    // trip continues from what was last persisted.
                    accumulator.reset()
                    seedAccumulator(handle.tripId)
                    accumulator.onSegmentChanged()
                }
                currentTripId = handle.tripId
                currentSegmentId = handle.initialSegmentId
                RecordingState.setRecording(true)
                acquireWakeLock()
                startLocationUpdates()
                updateNotification(TripState.RECORDING)
            }
            else -> {
                Log.i(TAG, "No active trip to restore; stopping")
                stopForeground(STOP_FOREGROUND_REMOVE)
                // Uses latestStartId because this branch runs for a redelivered null intent, which
                // has no explicit stop command.
                stopSelf(latestStartId)
            }
        }
    }

    /** Load the stored aggregates of a trip into the accumulator. */
    private suspend fun seedAccumulator(tripId: Long) {
        // If the row is missing the accumulator is left as it was. Callers must hold writeMutex.
        val trip = db.tripDao().getById(tripId) ?: return
        accumulator.restore(
            trip.distanceM,
            trip.movingMillis,
            trip.maxSpeedKmh,
            trip.elevationGainM,
            trip.pointCount,
            null
        )
    }

    // -------------------------------------------------------------------------
    // Writer
    // -------------------------------------------------------------------------

    private fun startWriterLoop(): Job = serviceScope.launch {
        // Each cycle waits for one point, gathers up to 24 more without waiting, persists them and
        // sleeps. Example: 60 queued points take three cycles of 25, 25 and 10, about 2 s apart.
        while (isActive) {
            val first = pointChannel.receive()
            writeMutex.withLock {
                val batch = ArrayList<TrackPoint>(FLUSH_SIZE)
                batch.add(first)
                while (batch.size < FLUSH_SIZE) {
                    val next = pointChannel.tryReceive().getOrNull() ?: break
                    batch.add(next)
                }
                persist(batch)
            }
            // The delay sits outside the lock, so drainChannel can take writeMutex during the
            // sleep and flush whatever has queued.
            delay(FLUSH_INTERVAL_MS)
        }
    }

    /** Drains the channel into the DB until empty. Used at lifecycle boundaries
     *  (pause / finish). */
    private suspend fun drainChannel() {
        writeMutex.withLock {
            // generateSequence stops at the first null, so this takes everything queued right now
            // with no batch-size cap.
            val pending = generateSequence { pointChannel.tryReceive().getOrNull() }.toList()
            if (pending.isNotEmpty()) persist(pending)
        }
    }

    /**
     * Callers hold writeMutex. The totals are written to the trip of the first point in the list.
     */
    private suspend fun persist(points: List<TrackPoint>) {
        if (points.isEmpty()) return
        val tripId = points.first().tripId
        try {
            // The insert comes before the fold, so if it throws the accumulator is unchanged. If
            // updateAggregates throws, the points stay stored and folded, and the next successful
            // batch writes the totals.
            db.trackPointDao().insertPoints(points)
            accumulator.fold(points)
            db.tripDao().updateAggregates(
                id = tripId,
                distance = accumulator.distanceM,
                duration = accumulator.movingMillis,
                maxSpeed = accumulator.maxSpeedKmh,
                elevationGain = accumulator.elevationGain(),
                pointCount = accumulator.pointCount
            )
        } catch (e: Exception) {
            // Failed points are logged and not put back into the channel.
            Log.e(TAG, "Batch insert failed, dropping ${points.size} points", e)
        }
    }

    // -------------------------------------------------------------------------
    // Upload
    // -------------------------------------------------------------------------

    private fun startUploadLoop(): Job = serviceScope.launch {
        while (isActive) {
            // The delay comes before the first upload, so the first attempt happens 30 s after
            // onCreate. Failures are logged and the next cycle tries again.
            delay(UPLOAD_INTERVAL_MS)
            try {
                uploader.uploadPending()
            } catch (e: Exception) {
                Log.w(TAG, "Upload cycle failed", e)
            }
        }
    }

    // -------------------------------------------------------------------------
    // Location + wake lock
    // -------------------------------------------------------------------------

    private fun startLocationUpdates() {
        // A 1 s interval with a 500 ms minimum and a 0 m minimum distance, so fixes keep arriving
        // even while stationary.
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            1000L
        )
            .setMinUpdateIntervalMillis(500L)
            .setWaitForAccurateLocation(false)
            .setMinUpdateDistanceMeters(0f)
            .build()
        try {
            fusedLocationClient.requestLocationUpdates(
                request, locationCallback, Looper.getMainLooper()
            )
        } catch (e: SecurityException) {
            // The queued finish waits for lifecycleMutex, so it runs only after the action that
            // called this returns, including that action's notification update.
            Log.e(TAG, "Location permission missing; stopping service", e)
            // Tear down safely through the lifecycle so the accumulator,
            // foreground notification, and wake lock are cleared before stop.
            launchLifecycle { finish(discard = false) }
        }
    }

    private fun stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    private fun acquireWakeLock() {
        // An already-held lock is kept. Because it is not reference-counted, one release frees it
        // however many times it was acquired.
        if (wakeLock?.isHeld == true) return
        val pm = getSystemService(PowerManager::class.java)
        @Suppress("DEPRECATION")
        val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jalderia:recording")
        lock.setReferenceCounted(false)
        // The timeout makes the lock release itself after 12 hours even if no pause or finish
        // runs.
        lock.acquire(MAX_RIDE_MILLIS)
        wakeLock = lock
    }

    private fun releaseWakeLock() {
        // The isHeld check means release is called only on a lock that is still held, for example
        // not after the 12 h timeout has expired.
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
    }

    // -------------------------------------------------------------------------
    // Notification
    // -------------------------------------------------------------------------

    private fun startForegroundCompat() {
        val notification = buildNotification(TripState.RECORDING)
        // From Android Q the foreground service type is passed explicitly as location; older
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun updateNotification(state: TripState) {
        val nm = getSystemService(NotificationManager::class.java)
        nm.notify(NOTIFICATION_ID, buildNotification(state))
    }

    /**
     * Each action gets its own request code (1 Stop, 2 Resume, 3 Pause), so each button keeps a
     * separate PendingIntent.
     */
    private fun action(requestCode: Int, action: String): PendingIntent =
        PendingIntent.getService(
            this,
            requestCode,
            Intent(this, TrackingService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE
        )

    private fun buildNotification(state: TripState): Notification {
        // SINGLE_TOP | CLEAR_TOP routes the tap into the existing MainActivity
        // instead of creating a second instance in the task stack.
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        // Every state other than PAUSED shows the active text.
        val paused = state == TripState.PAUSED
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(if (paused) "Jalderia Paused" else "Jalderia Active")
            .setContentText(
                if (paused) "Ride paused — not recording" else "Recording ride telemetry…"
            )
            .setSmallIcon(R.drawable.ic_stat_jalderia)
            .setContentIntent(openIntent)
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)

        // A paused trip offers Resume and any other state offers Pause. Stop is added in both
        // cases.
        if (paused) {
            builder.addAction(
                android.R.drawable.ic_media_play,
                "Resume",
                action(2, ACTION_RESUME)
            )
        } else {
            builder.addAction(
                android.R.drawable.ic_media_pause,
                "Pause",
                action(3, ACTION_PAUSE)
            )
        }
        builder.addAction(
            android.R.drawable.ic_menu_close_clear_cancel,
            "Stop",
            action(1, ACTION_STOP)
        )
        return builder.build()
    }

    private fun createNotificationChannel() {
        // Low importance keeps the persistent notification silent and out of the status-bar
        // alerts.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Jalderia Recording",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Persistent notification shown while a ride is being recorded"
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * Recompute aggregate columns from the raw point set. Called on finish
     * so the trip row matches the recorded points.
     */
    private suspend fun reconcileAggregates(tripId: Long) {
        // The totals built up batch by batch are replaced with a recomputation over every stored
        // point and segment. On failure the running totals written by persist stay in place.
        try {
            val points = db.trackPointDao().forTrip(tripId)
            val segments = db.segmentDao().forTrip(tripId)
            val stats = RideStatistics.compute(points, segments)
            db.tripDao().updateAggregates(
                id = tripId,
                distance = stats.distanceM,
                duration = stats.movingMillis,
                maxSpeed = stats.maxSpeedKmh,
                elevationGain = stats.elevationGainM,
                pointCount = stats.pointCount
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to reconcile aggregates for trip $tripId", e)
        }
    }

    /**
     * Location updates stop before the final flush, so the queue cannot grow while it is being
     * emptied.
     */
    override fun onDestroy() {
        stopLocationUpdates()
        releaseWakeLock()
        // Best-effort flush of points still queued before the scope is cancelled.
        val pending = generateSequence { pointChannel.tryReceive().getOrNull() }.toList()
        if (pending.isNotEmpty()) {
            // runBlocking holds the calling thread until the insert finishes, because serviceScope
            // is about to be cancelled. These points are inserted without going through persist.
            runBlocking {
                try { db.trackPointDao().insertPoints(pending) } catch (e: Throwable) {
                    // Catch Throwable so a failed flush never skips serviceScope.cancel().
                    Log.e(TAG, "Final flush of ${pending.size} points failed", e)
                }
            }
        }
        // Cancellation ends the writer and upload loops and any lifecycle action still waiting for
        // lifecycleMutex.
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * The service supports starting only; binding returns no binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
