/*
 * Room row for one queued action, keyed by its idempotency key. versuche counts failed attempts
 * and letzterFehler keeps only the latest error; a new action starts at 0 and null.
 */
package de.lorvoro.neuesleben.daten

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "lokale_aktionen")
data class AktionE(
    @PrimaryKey @ColumnInfo(name = "idempotency_key") val idempotencyKey: String,
    @ColumnInfo(name = "occurrence_id") val occurrenceId: Long,
    val action: String,
    @ColumnInfo(name = "payload_json") val payloadJson: String?,
    @ColumnInfo(name = "client_recorded_at") val clientRecordedAt: Long,
    val versuche: Int = 0,
    @ColumnInfo(name = "letzter_fehler") val letzterFehler: String? = null,
)
