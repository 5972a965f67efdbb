package com.selsalor

import android.content.Context
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.eltalio.AppInfo
import app.eltalio.LaunchedLink
import app.eltalio.LaunchedLinkDao
import app.eltalio.TvAppDao
import kotlinx.coroutines.CoroutineScope

/**
 * Raise the version when AppInfo or LaunchedLink change.
 */
@Database(entities = [AppInfo::class, LaunchedLink::class], version = 2, exportSchema = false)
abstract class TvAppDatabase() : RoomDatabase() {
    companion object TvAppDatabaseCompanion{
        @Volatile private var instance: TvAppDatabase? = null

        operator fun invoke(context: Context, scope: CoroutineScope): TvAppDatabase {
            Log.i("TvAppDatabase", "Initialising database ---------------")
            // Returns the one shared instance. The first call builds it while holding the
            // companion's lock, and a caller that waited for the lock takes that instance.
            return instance ?: synchronized(this) {
                instance?.let { return it }
                // With fallbackToDestructiveMigration, a version change that has no migration
                // drops all tables, losing stored apps and icons.
                val database = Room.databaseBuilder(
                    context.applicationContext,
                    TvAppDatabase::class.java,
                    "tv_app_database"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                instance = database
                database
            }
        }
    }
    abstract fun getAppDao(): TvAppDao
    abstract fun getLaunchedLinkDao(): LaunchedLinkDao
}
