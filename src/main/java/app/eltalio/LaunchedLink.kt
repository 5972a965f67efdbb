/*
 * Room entity for table launched_link, with one row per URL keyed by the URL itself. It stores the
 * creation time in created_at and optional preview fields.
 */
package app.eltalio

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.sql.Date

@Entity(tableName = "launched_link")
class LaunchedLink(
    @PrimaryKey
    val url: String,
    @ColumnInfo(name = "created_at")
    val createdAt: Date,
    val description: String?,
    val title: String?,
    val imageUrl: String?
)
