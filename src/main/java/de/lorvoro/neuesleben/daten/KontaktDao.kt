/*
 * Reads, bulk-replaces and clears the kontakte table; the flow emits the name-sorted list again
 * after each write.
 */
package de.lorvoro.neuesleben.daten

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface KontaktDao {
    @Query("SELECT * FROM kontakte ORDER BY name COLLATE NOCASE")
    fun alleFlow(): Flow<List<KontaktE>>

    /**
     * A row whose id already exists is replaced whole, not merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(liste: List<KontaktE>)

    @Query("DELETE FROM kontakte")
    suspend fun leeren()
}
