package de.lorvoro.neuesleben.daten

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import kotlinx.coroutines.flow.Flow

@Dao
interface FaelligkeitDao {
    /**
     * REPLACE deletes the conflicting row and inserts the new one, so local columns such as
     * ack_dirty take the incoming values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertAll(liste: List<FaelligkeitE>)
    @Update suspend fun update(faelligkeit: FaelligkeitE)
    /** Vermerkt die Quittierung zum Zeitpunkt [wann] und markiert sie für den Abgleich. */
    @Query("update faelligkeiten set ack_dirty = 1, gemeldet_am = :wann where id = :id")
    suspend fun gemeldet(id: Long, wann: Long)
    /**
     * Room emits a new list whenever the table changes.
     */
    @Query("select * from faelligkeiten where erledigt = 0 order by faellig_at asc")
    fun alleFlow(): Flow<List<FaelligkeitE>>
    /**
     * Earliest first, starting at ab inclusive, at most max rows (40 by default).
     */
    @Query("select * from faelligkeiten where erledigt = 0 and faellig_at >= :ab order by faellig_at asc limit :max")
    suspend fun offeneAb(ab: Long, max: Int = 40): List<FaelligkeitE>
    /** Alle noch nicht erledigten. */
    @Query("select * from faelligkeiten where erledigt = 0 order by faellig_at asc")
    suspend fun offene(): List<FaelligkeitE>
    /** Ein einzelner Eintrag. */
    @Query("select * from faelligkeiten where id = :id")
    suspend fun byId(id: Long): FaelligkeitE?
    /** Lokal vermerkte Quittierungen, die der Cloud noch nicht zugestellt wurden. */
    @Query("select * from faelligkeiten where ack_dirty = 1")
    suspend fun lokalGeaenderte(): List<FaelligkeitE>
    /**
     * Unlike loescheAusser, this also deletes acknowledgements not yet sent.
     */
    @Query("delete from faelligkeiten")
    suspend fun leeren()
    /** Löscht alle Einträge außer [ids] — ungesendete Quittierungen bleiben erhalten. */
    @Query("delete from faelligkeiten where id not in (:ids) and ack_dirty = 0")
    suspend fun loescheAusser(ids: List<Long>)
}
