package app.eltalio

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TvAppDao {
    @Query("SELECT * FROM tv_app")
    fun getAllApps(): Flow<List<AppInfo>>

    /**
     * A package already stored is replaced, so a later app list updates its label.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(apps: List<AppInfo>): MutableList<Long>

    @Query("SELECT COUNT(*) FROM tv_app")
    suspend fun count(): Int
}
