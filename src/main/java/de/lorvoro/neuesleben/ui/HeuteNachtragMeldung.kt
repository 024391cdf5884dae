package de.lorvoro.neuesleben.ui

import de.lorvoro.neuesleben.daten.FaelligkeitE

/** Meldet nach dem Nachtragen, dass die Fälligkeit jetzt als eingenommen oder erledigt gilt. */
class HeuteNachtragMeldung(private val modell: HauptModell, private val f: FaelligkeitE) : (FaelligkeitE) -> Unit {
    /**
     * The text comes from f given at construction; every task type except medication reads as
     * done.
     */
    override fun invoke(r: FaelligkeitE) {
        modell.meldung.value = "Nachgetragen: " + f.taskName + " gilt jetzt als " +
            (if (f.taskType == "medication") "eingenommen" else "erledigt") + "."
    }
}
