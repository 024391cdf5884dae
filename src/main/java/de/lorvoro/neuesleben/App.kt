package de.lorvoro.neuesleben

import android.app.Application
import android.content.Context

import de.lorvoro.neuesleben.daten.Container
import de.lorvoro.neuesleben.erinnerung.Benachrichtigungen
import de.lorvoro.neuesleben.netz.Sync

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs first; init returns early on repeat calls, so later callers can call it again.
        Container.init(this)
        Benachrichtigungen.kanaele(this)
        Sync.periodischPlanen(this)
    }
}
