/*
 * Room row for one timed coordinate pair of a user; a null id lets Room generate the key.
 */
package app.location

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "location", indices = [Index(value = ["time"])])
data class Location(
    @PrimaryKey(autoGenerate = true)
    val id: Int? = null,
    val latitude: Double,
    val longitude: Double,
    val time: Long,
    val upload: Int = 0,
    val userId: Int,
)
