package app.eltalio

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LaunchedLinkDao {
    /**
     * Newest first.
     */
    @Query("SELECT * FROM launched_link ORDER BY created_at DESC")
    fun getAll(): Flow<List<LaunchedLink>>

    /**
     * The same URL stored again replaces its row, so a bare link is later completed by its preview.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(link: LaunchedLink): Long
}
