/*
 * Declares the Room database over four entity tables, with Konverter supplying type conversions.
 * It exposes four DAOs that callers get from the instance oeffnen builds.
 */
package de.lorvoro.neuesleben.daten

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [KontaktE::class, AufgabeE::class, FaelligkeitE::class, AktionE::class],
    version = 1,
    exportSchema = false,
)
@TypeConverters(Konverter::class)
abstract class Datenbank : RoomDatabase() {
    abstract fun kontakte(): KontaktDao
    abstract fun aufgaben(): AufgabeDao
    abstract fun faelligkeiten(): FaelligkeitDao
    abstract fun aktionen(): AktionDao

    companion object {
        /**
         * Builds a new instance on every call. If the stored schema version differs and no
         * migration exists, Room drops and recreates all tables, discarding local data.
         */
        fun oeffnen(context: Context): Datenbank = Room.databaseBuilder(
            context, Datenbank::class.java, "neuesleben.db"
        ).fallbackToDestructiveMigration().build()
    }
}
