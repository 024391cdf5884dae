/*
 * Application entry point: when the process starts, it initializes the shared Container, creates
 * the notification channels and schedules periodic sync, in that order. It also gives WorkManager
 * a default configuration so that WorkManager initializes on demand.
 */
package de.lorvoro.neuesleben

import android.app.Application
import android.content.Context
import androidx.work.Configuration

import de.lorvoro.neuesleben.daten.Container
import de.lorvoro.neuesleben.erinnerung.Benachrichtigungen
import de.lorvoro.neuesleben.netz.Sync

class App : Application(), Configuration.Provider {
    // No manifest merger brings WorkManager's initializer: WorkManager starts on demand from here.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        Container.init(this)
        Benachrichtigungen.kanaele(this)
        Sync.periodischPlanen(this)
    }
}
