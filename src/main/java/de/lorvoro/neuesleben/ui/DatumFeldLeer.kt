package de.lorvoro.neuesleben.ui

/** Datumswahl-Callback, der nichts tut. */
internal object DatumFeldLeer : (String) -> Unit {
    /**
     * The chosen date string is discarded.
     */
    override fun invoke(ignored: String) {}
}
