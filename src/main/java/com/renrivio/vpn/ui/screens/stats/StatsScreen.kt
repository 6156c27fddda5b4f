/*
 * Renders a traffic statistics screen from the view model's state flow, asking it to refresh each
 * time the screen resumes. The period chips pass the chosen period back through setPeriod, and the
 * state's total and app list are redrawn from the new state. The body shows one of three views: a
 * card that opens the usage-access settings when permission is missing, a spinner while loading,
 * or a scrollable per-app list. Each app row scales its bar against the first app's byte count and
 * loads its icon off the main thread.
 */
package com.renrivio.vpn.ui.screens.stats

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renrivio.vpn.data.model.TrafficInfo
import com.renrivio.vpn.ui.components.RenrivioOutlineButton
import com.renrivio.vpn.ui.components.RenrivioTopBar
import com.renrivio.vpn.ui.components.SectionLabel
import com.renrivio.vpn.ui.theme.RenrivioMetrics
import com.renrivio.vpn.ui.theme.RenrivioTheme
import com.renrivio.vpn.ui.theme.machineValueStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Traffic dashboard: totals for the selected window plus a per-app breakdown. */
@Composable
fun StatsScreen(viewModel: StatsViewModel = hiltViewModel()) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Refreshing on every ON_RESUME means that returning from the system settings after granting
    // access reloads the state without any other trigger.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.refresh() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(RenrivioTheme.colors.background)
            .padding(horizontal = RenrivioMetrics.gutter),
    ) {
        Spacer(Modifier.height(8.dp))
        RenrivioTopBar(title = "Статистика")

        Spacer(Modifier.height(16.dp))
        SectionLabel("Всего")
        Spacer(Modifier.height(4.dp))
        Text(
            text = TrafficInfo.formatBytes(state.totalBytes),
            style = MaterialTheme.typography.headlineLarge,
            color = RenrivioTheme.colors.textPrimary,
        )
        Spacer(Modifier.height(2.dp))
        // The selected period's label is reused, lowercased, as the subtitle under the total.
        Text(
            text = state.period.label.lowercase(),
            style = MaterialTheme.typography.bodySmall,
            color = RenrivioTheme.colors.textSecondary,
        )

        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip is drawn per StatsPeriod entry, in declaration order, and a chip is marked
            // selected by equality with state.period.
            StatsPeriod.entries.forEach { period ->
                OptionChip(
                    label = period.label,
                    selected = state.period == period,
                    onClick = { viewModel.setPeriod(period) },
                )
            }
        }

        Spacer(Modifier.height(20.dp))

        // The branch order sets priority: a missing permission hides both the spinner and the
        // list, even if loading is also true.
        when {
            !state.permissionGranted -> PermissionCard {
                // runCatching swallows any exception from startActivity, such as when no activity
                // handles the settings action, so the tap then does nothing.
                // FLAG_ACTIVITY_NEW_TASK lets the start work even when the context is not an
                // Activity.
                runCatching {
                    context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
            state.loading -> {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(top = 40.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = RenrivioTheme.colors.accent,
                        strokeWidth = 1.5.dp,
                    )
                }
            }
            else -> {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SectionLabel("Приложения")
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = "${state.apps.size}",
                        style = machineValueStyle,
                        color = RenrivioTheme.colors.textSecondary,
                    )
                }
                // The first app's bytes become the full-track reference, floored at 1 so the later
                // division never divides by zero. An empty list, or a first app with 0 bytes,
                // gives 1.
                val maxBytes = state.apps.firstOrNull()?.bytes?.coerceAtLeast(1L) ?: 1L
                // weight(1f) makes the list take only the height left in the Column, so the list
                // scrolls and the views below it stay on screen.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Items are keyed by packageName, and LazyColumn requires keys to be unique
                    // within the list.
                    items(state.apps, key = { it.packageName }) { app ->
                        AppUsageRow(app = app, maxBytes = maxBytes)
                    }
                    // The trailing spacer adds extra room below the last row when the list is
                    // scrolled to the end.
                    item { Spacer(Modifier.height(16.dp)) }
                }
            }
        }

        // This runs after the when block, so the empty-state text appears under the app header
        // with its count of 0. A non-null state.error replaces the default no-data message.
        if (state.permissionGranted && !state.loading && state.apps.isEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = state.error ?: "Нет данных за этот период",
                style = MaterialTheme.typography.bodySmall,
                color = RenrivioTheme.colors.textSecondary,
            )
        }
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
internal fun OptionChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Selection is shown three ways from the one accent colour: a faint fill at alpha 0.12, a
    // border at 0.6 and the label in full accent. Unselected chips use the neutral surface, border
    // and secondary text.
    val accent = RenrivioTheme.colors.accent
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier = Modifier
            .clip(shape)
            .background(if (selected) accent.copy(alpha = 0.12f) else RenrivioTheme.colors.surface)
            .border(1.dp, if (selected) accent.copy(alpha = 0.6f) else RenrivioTheme.colors.border, shape)
            .clickable(onClick = onClick)
            .heightIn(min = RenrivioMetrics.minTouch)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = if (selected) accent else RenrivioTheme.colors.textSecondary,
        )
    }
}

@Composable
private fun PermissionCard(onOpenSettings: () -> Unit) {
    // Background and border share one shape, so the filled area and the outline have matching
    // corners.
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(RenrivioTheme.colors.surface, shape)
            .border(1.dp, RenrivioTheme.colors.border, shape)
            .padding(16.dp),
    ) {
        Text(
            text = "Нужен доступ к использованию данных",
            style = MaterialTheme.typography.titleSmall,
            color = RenrivioTheme.colors.textPrimary,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "Android отдаёт статистику по приложениям только с этим разрешением. Оно открывается в системных настройках.",
            style = MaterialTheme.typography.bodySmall,
            color = RenrivioTheme.colors.textSecondary,
        )
        Spacer(Modifier.height(14.dp))
        // The button only calls the lambda supplied by StatsScreen, and that lambda is what opens
        // the system settings.
        RenrivioOutlineButton(text = "Открыть настройки", onClick = onOpenSettings)
    }
}

@Composable
internal fun AppUsageRow(app: AppUsage, maxBytes: Long) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon keeps its fixed 30 dp size, and the weighted Column gives the label and bar all
        // the width between the icon and the byte count.
        AppIcon(app)
        Spacer(Modifier.size(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = app.label,
                style = MaterialTheme.typography.titleSmall,
                color = RenrivioTheme.colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(4.dp))
            // Proportional bar: the heaviest app fills the track, the rest scale
            // against it.
            val fraction = (app.bytes.toFloat() / maxBytes).coerceIn(0.02f, 1f)
            // The outer Box is the full-width track in the border colour, and the inner Box fills
            // the given fraction of it in the accent colour.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp)
                    .background(RenrivioTheme.colors.border, RoundedCornerShape(1.dp)),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(fraction)
                        .height(2.dp)
                        .background(RenrivioTheme.colors.accent, RoundedCornerShape(1.dp)),
                )
            }
        }
        Spacer(Modifier.size(12.dp))
        Text(
            text = TrafficInfo.formatBytes(app.bytes),
            style = machineValueStyle.copy(fontSize = 12.sp),
            color = RenrivioTheme.colors.textSecondary,
        )
    }
}

@Composable
private fun AppIcon(app: AppUsage) {
    // produceState starts at null and restarts its loader whenever app.uid changes, so a reused
    // row does not keep another app's icon. The bitmap is built on Dispatchers.IO and then
    // assigned back in the composition's scope.
    val bitmap = produceState<ImageBitmap?>(null, app.uid) {
        value = withContext(Dispatchers.IO) { appIconBitmap(app) }
    }.value
    val shape = RoundedCornerShape(9.dp)
    // Until a bitmap arrives, or if the loader yields null, a plain rounded box of the same size
    // holds the icon's space so the row does not shift.
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = Modifier.size(30.dp).clip(shape),
        )
    } else {
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(shape)
                .background(RenrivioTheme.colors.surfaceElevated),
        )
    }
}
