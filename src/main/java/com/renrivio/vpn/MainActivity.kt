/*
 * Single activity hosting the Compose UI: it exposes its own component so entry-point lookups on
 * the activity resolve to it, and it themes the navigation host from the stored theme mode.
 */
package com.renrivio.vpn

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.renrivio.vpn.data.model.ThemeMode
import com.renrivio.vpn.ui.AppNavHost
import com.renrivio.vpn.ui.theme.RenrivioTheme
import dagger.hilt.internal.GeneratedComponentManager

/** What @AndroidEntryPoint would generate: EntryPoints.get(activity, ...) lands on generatedComponent(). */
class MainActivity : ComponentActivity(), GeneratedComponentManager<Any> {
    /**
     * Lazy, so it is created at the first lookup; it only points back to the one App component,
     * whose cached objects it shares.
     */
    private val component by lazy { (application as App).component.activityComponent() }
    override fun generatedComponent(): Any = component

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val settings = (application as App).component.settingsRepositoryProvider.get()
        setContent {
            // SYSTEM is used until the settings flow emits its first value.
            val themeMode by settings.themeMode.collectAsState(initial = ThemeMode.SYSTEM)
            RenrivioTheme(themeMode) { AppNavHost() }
        }
    }
}
