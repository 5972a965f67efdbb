/*
 * Wraps TvAppDao: apps is the DAO's list flow, fetched once at construction, and the suspend
 * methods insert a batch or check for a zero count.
 */
package app.eltalio

import android.util.Log
import kotlinx.coroutines.flow.Flow

class TvAppRepository(private val dao: TvAppDao) {
    public val apps : Flow<List<AppInfo>>
    init {
        apps = dao.getAllApps()
    }

    suspend fun insertAll(apps: Array<AppInfo>): MutableList<Long> {
        val statuses = dao.insertAll(apps.toList())
        Log.i("Insertion","Insertion status $statuses")
        return statuses
    }

    suspend fun isEmpty(): Boolean = dao.count() == 0
}
