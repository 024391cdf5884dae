package de.lorvoro.neuesleben.daten

/**
 * Die Typ-Umwandler, die Datenbank mit @TypeConverters nennt. Jede Spalte ist ein String, Long,
 * Int oder Boolean, also braucht keine Tabelle einen Umwandler.
 */
class Konverter
