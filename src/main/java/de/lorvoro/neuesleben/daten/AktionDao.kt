/*
 * Room access to the local outbox of recorded actions: rows are inserted, read oldest-first by
 * client timestamp, deleted by idempotency key, counted as a live stream, or cleared.
 */
package de.lorvoro.neuesleben.daten

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AktionDao {
    @Insert
    suspend fun insert(aktion: AktionE)

    @Query("SELECT COUNT(*) FROM lokale_aktionen")
    fun anzahlFlow(): Flow<Int>

    @Query("SELECT * FROM lokale_aktionen ORDER BY client_recorded_at")
    suspend fun alle(): List<AktionE>

    @Query("DELETE FROM lokale_aktionen WHERE idempotency_key = :key")
    suspend fun loeschen(key: String)

    /**
     * Adds one attempt and overwrites any earlier error text. An unknown key updates no row.
     */
    @Query("UPDATE lokale_aktionen SET versuche = versuche + 1, letzter_fehler = :fehler " +
            "WHERE idempotency_key = :key")
    suspend fun fehler(key: String, fehler: String)

    @Query("DELETE FROM lokale_aktionen")
    suspend fun leeren()
}
