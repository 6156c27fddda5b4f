/*
 * Sets up the process: the dependency component is built lazily and shared with activities and
 * WorkManager, onCreate schedules one unique periodic update check, and geo data is prepared on a
 * background coroutine.
 */
package com.renrivio.vpn

import android.app.Application
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.renrivio.vpn.data.geo.GeoAssets
import com.renrivio.vpn.data.geo.GeoCatalog
import com.renrivio.vpn.data.update.UpdateCheckWorker
import com.renrivio.vpn.di.AppComponent
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Holds the app's component, gives WorkManager its worker factory and starts the background work. */
class App : Application(), Configuration.Provider {
    /**
     * Built on first read, once the Application exists, so it gets a usable application context;
     * later reads return the same instance.
     */
    val component: AppComponent by lazy { AppComponent(this) }

    /**
     * WorkManager uses this configuration, so UpdateCheckWorker instances come from the
     * component's worker factory with their dependencies filled in.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(component.workerFactory()).build()

    override fun onCreate() {
        super.onCreate()
        // KEEP leaves an existing schedule untouched, so each app start doesn't restart the
        // 12-hour period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "update-check",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<UpdateCheckWorker>(12, TimeUnit.HOURS).build(),
        )
        // The scope is bound to no lifecycle, and SupervisorJob keeps a failure here from
        // cancelling anything else; warm starts only after ensure returns.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            GeoAssets.ensure(this@App)
            GeoCatalog.warm(this@App)
        }
    }
}
