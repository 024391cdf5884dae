package de.lorvoro.neuesleben.daten

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Client-Spiegel einer Aufgabe.
 */
@Entity(tableName = "aufgaben")
data class AufgabeE(
    @PrimaryKey val id: Long,
    val type: String,
    val name: String,
    val instruction: String,
    val unit: String?,
    val status: String,
    val privacyLevel: String,
    val startDate: String,
    val endDate: String?,
    val timezone: String,
    val schedulesJson: String,       // Zeitplanspiegel als JSON
)
