/*
 * Room access to the mirrored task table. A bulk upsert replaces rows that have the same id. It
 * also offers a live list sorted by type and then name, plain reads and a full clear.
 */
package de.lorvoro.neuesleben.daten

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AufgabeDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(liste: List<AufgabeE>)

    @Query("SELECT * FROM aufgaben ORDER BY type, name")
    fun alleFlow(): Flow<List<AufgabeE>>

    @Query("SELECT * FROM aufgaben")
    suspend fun alle(): List<AufgabeE>

    @Query("SELECT * FROM aufgaben WHERE id = :id")
    suspend fun byId(id: Long): AufgabeE?

    @Query("DELETE FROM aufgaben")
    suspend fun leeren()
}
