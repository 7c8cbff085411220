package app.location

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/**
 * Data Access Object for the location table.
 */
@Dao
interface LocationDao {
    @Query("SELECT * FROM location")
    suspend fun getAll(): List<Location>
    @Insert
    suspend fun insert(location: Location)

    @Insert
    suspend fun insertAll(list: List<Location>)
    /**
     * Yields the one row with the largest time; among equal times, any one may come back. Null
     * while the table has no rows.
     */
    @Query("SELECT * FROM location order by time desc limit 1")
    suspend fun getLatest(): Location?
}
