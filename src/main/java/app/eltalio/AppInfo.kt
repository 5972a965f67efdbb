/*
 * Room entity for table tv_app, with one row per app keyed by its package_name column.
 */
package app.eltalio

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tv_app")
class AppInfo(
    @PrimaryKey
    @ColumnInfo(name = "package_name")
    val packageName: String,
    val name: String
)
