package de.lorvoro.neuesleben.ui

import de.lorvoro.neuesleben.daten.FaelligkeitE

/** Meldet nach dem Nachtragen, dass die Fälligkeit jetzt als eingenommen oder erledigt gilt. */
fun aktionAbgeschlossen(modell: HauptModell, f: FaelligkeitE) {
        // Every task type except medication reads as done.
        modell.meldung.value = "Nachgetragen: " + f.taskName + " gilt jetzt als " +
            (if (f.taskType == "medication") "eingenommen" else "erledigt") + "."
}
