package de.lorvoro.neuesleben.daten

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** Der lokale Spiegel des Kontakteverzeichnisses. */
@Entity(tableName = "kontakte")
data class KontaktE(
    @PrimaryKey val id: Long,
    val name: String,
    val relationship: String?,
    val email: String?,
    val phone: String?,
    @ColumnInfo(name = "status_label") val statusLabel: String,
    @ColumnInfo(name = "permissions_json") val permissionsJson: String
)
