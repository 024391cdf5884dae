/*
 * Holds the app-wide database, settings and API client, built once from the application context.
 */
package de.lorvoro.neuesleben.daten

import android.content.Context

import de.lorvoro.neuesleben.netz.Api
import de.lorvoro.neuesleben.ui.ThemaModus

/** Lebensdauer-Objekte der App. */
object Container {
    private var bereit = false

    lateinit var db: Datenbank
        private set
    lateinit var api: Api
        private set
    lateinit var einst: Einstellungen
        private set

    /**
     * Synchronized together with bereit, so repeated or concurrent calls build everything only
     * once. Reading db, api or einst before the first call throws.
     */
    @Synchronized
    fun init(context: Context) {
        if (bereit) return
        val app = context.applicationContext
        db = Datenbank.oeffnen(app)
        einst = Einstellungen(app)
        api = Api(einst)
        ThemaModus.dunkel.value = einst.dunkel
        bereit = true
    }
}
