package de.lorvoro.neuesleben.ui

import de.lorvoro.neuesleben.daten.FaelligkeitE

// Schlüssel für die Listeneinträge der Fälligkeiten
internal object FaelligkeitSchluessel : (FaelligkeitE) -> Any {
    override fun invoke(f: FaelligkeitE): Any = f.id
}
