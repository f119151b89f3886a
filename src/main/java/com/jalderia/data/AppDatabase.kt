/*
 * Declares the Room database over trips, segments and track points and hands out one shared
 * instance per process. Callers reach the three DAOs through the object that getDatabase returns.
 */
package com.jalderia.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [Trip::class, Segment::class, TrackPoint::class],
    version = 5,
    exportSchema = false,
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun tripDao(): TripDao
    abstract fun segmentDao(): SegmentDao
    abstract fun trackPointDao(): TrackPointDao

    companion object {
        // @Volatile ensures the INSTANCE write is immediately visible to
        // all threads.
        @Volatile private var INSTANCE: AppDatabase? = null

        /**
         * This is double-checked locking. The first read returns a cached instance without taking
         * the lock. The second read inside the lock stops two threads that both saw null from each
         * building a database. The application context is used so the singleton keeps no
         * shorter-lived context.
         */
        fun getDatabase(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "jalderia_db",
                )
                    .setJournalMode(JournalMode.WRITE_AHEAD_LOGGING)
                    .build()
                    .also { INSTANCE = it }
            }

        /**
         * Later getDatabase calls return db. Passing null makes the next call build a fresh
         * database.
         */
        fun overrideForTest(db: AppDatabase?) {
            INSTANCE = db
        }
    }
}
