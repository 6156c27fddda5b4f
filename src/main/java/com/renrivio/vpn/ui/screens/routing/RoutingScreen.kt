/*
 * Builds the routing screen, where the user picks a route mode and marks installed apps, reading
 * everything from RoutingViewModel's state flow and sending every change back through its methods.
 * Two values are derived locally: the app list filtered by the search query, and the set of
 * package names starting with "ru.". The mode segments, the ru.* toggle, the reset action, the
 * search field and each app row only call view-model methods (setMode, togglePackages,
 * clearSelection, onQueryChange, toggle), and the screen redraws when the new state arrives. While
 * state.loading is true a spinner takes the list's place. Each row loads its icon on
 * Dispatchers.IO.
 */
package com.renrivio.vpn.ui.screens.routing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renrivio.vpn.data.apps.InstalledApp
import com.renrivio.vpn.data.model.RouteMode
import com.renrivio.vpn.ui.components.RenrivioTopBar
import com.renrivio.vpn.ui.components.SectionLabel
import com.renrivio.vpn.ui.theme.RenrivioMetrics
import com.renrivio.vpn.ui.theme.RenrivioTheme
import com.renrivio.vpn.ui.theme.machineValueStyle
import com.renrivio.vpn.ui.theme.sectionLabelStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Routing — app picker.
//  • Counts are machine (mono) numerals: "5 из 87".
@Composable
fun RoutingScreen(
    onBack: () -> Unit,
    viewModel: RoutingViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // changes made in the background appear when the screen returns.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Recomputed only when the app list or the query changes; a selection change reuses the cached
    // list.
    val shown = remember(state.apps, state.query) {
        // Trimming means a query of " tel " searches for "tel", and a query of only spaces shows
        // every app unfiltered.
        val q = state.query.trim()
        if (q.isBlank()) state.apps
        else state.apps.filter {
            // Matches either the visible label or the package name, ignoring case, so typing part
            // of a package name finds an app whose label is different.
            it.label.contains(q, ignoreCase = true) ||
                it.packageName.contains(q, ignoreCase = true)
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(RenrivioTheme.colors.background)
            .padding(horizontal = RenrivioMetrics.gutter),
    ) {
        Spacer(Modifier.height(8.dp))
        RenrivioTopBar(title = "Маршрутизация", onBack = onBack)
        Spacer(Modifier.height(16.dp))

        SectionLabel("Режим")
        Spacer(Modifier.height(8.dp))
        // setMode is passed as a method reference, and the selector keeps no state of its own.
        ModeSelector(mode = state.mode, onChange = viewModel::setMode)
        Spacer(Modifier.height(10.dp))
        // This when is used as an expression, so it must cover every RouteMode value, and adding a
        // mode means adding a branch here.
        Text(
            text = when (state.mode) {
                RouteMode.ALL_EXCEPT_SELECTED ->
                    "VPN используют все приложения, кроме выбранных. " +
                        "Изменения применяются при следующем подключении."
                RouteMode.ONLY_SELECTED ->
                    "VPN используют только выбранные приложения. " +
                        "Остальные выходят в сеть напрямую. " +
                        "Изменения применяются при следующем подключении."
            },
            color = RenrivioTheme.colors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(14.dp))
        // One tap toggles the whole ru.* package set.
        val ruPackages = remember(state.apps) {
            // Keyed on state.apps only, so the set is rebuilt when the installed list changes and
            // not on each selection toggle; toSet drops repeated names.
            state.apps.asSequence()
                .map { it.packageName }
                .filter { it.startsWith("ru.") }
                .toSet()
        }
        // Hidden when no package starts with "ru.", because containsAll on an empty set would
        // otherwise report the row as checked.
        if (ruPackages.isNotEmpty()) {
            // checked is true only when every ru.* package is selected: with 3 such packages and 2
            // of them selected, the row shows unchecked. onToggle always passes the full set to
            // togglePackages.
            RussianAppsToggle(
                count = ruPackages.size,
                checked = state.selected.containsAll(ruPackages),
                onToggle = { viewModel.togglePackages(ruPackages) },
            )
            Spacer(Modifier.height(14.dp))
        }

        // The field shows state.query and writes through onQueryChange, so the text lives in the
        // view model and the filter above reacts to it.
        OutlinedTextField(
            value = state.query,
            onValueChange = viewModel::onQueryChange,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            placeholder = ComposableSingletons.RoutingScreen.searchPlaceholder,
            leadingIcon = ComposableSingletons.RoutingScreen.searchIcon,
            singleLine = true,
            textStyle = MaterialTheme.typography.bodyMedium,
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = RenrivioTheme.colors.textPrimary,
                unfocusedTextColor = RenrivioTheme.colors.textPrimary,
                focusedContainerColor = RenrivioTheme.colors.surface,
                unfocusedContainerColor = RenrivioTheme.colors.surface,
                cursorColor = RenrivioTheme.colors.accent,
                focusedBorderColor = RenrivioTheme.colors.accent,
                unfocusedBorderColor = RenrivioTheme.colors.controlOutline,
            ),
        )

        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionLabel("Приложения")
            Spacer(Modifier.weight(1f))
            // The reset action appears only while something is selected; heightIn keeps its tap
            // target at least minTouch tall even though the text is small.
            if (state.selected.isNotEmpty()) {
                Box(
                    Modifier
                        .clickable { viewModel.clearSelection() }
                        .heightIn(min = RenrivioMetrics.minTouch)
                        .padding(horizontal = 4.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "СБРОСИТЬ",
                        color = RenrivioTheme.colors.accent,
                        style = sectionLabelStyle.copy(letterSpacing = 1.2.sp),
                    )
                }
                Spacer(Modifier.width(12.dp))
            }
            // Counts selected packages against all loaded apps, not against the filtered list, so
            // searching never changes these numbers.
            Text(state.selected.size.toString(),
                 color = RenrivioTheme.colors.textSecondary, style = machineValueStyle)
            Text(" из ", color = RenrivioTheme.colors.textSecondary,
                 style = MaterialTheme.typography.labelMedium)
            Text(state.apps.size.toString(),
                 color = RenrivioTheme.colors.textSecondary, style = machineValueStyle)
        }
        Spacer(Modifier.height(6.dp))

        // The spinner box takes the same weight(1f) slot the list uses, so the header above stays
        // in place while loading.
        if (state.loading) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(22.dp),
                    color = RenrivioTheme.colors.accent, strokeWidth = 1.5.dp)
            }
        } else {
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Rows are keyed by package name, so each packageName may appear only once in the
                // filtered list; LazyColumn rejects duplicate keys.
                items(shown, key = { it.packageName }) { app ->
                    AppRow(
                        app = app,
                        selected = app.packageName in state.selected,
                        onToggle = { viewModel.toggle(app.packageName) },
                    )
                }
                // The empty-result item shows whenever the filter leaves nothing, including when
                // no apps were loaded at all.
                if (shown.isEmpty()) item(content = ComposableSingletons.RoutingScreen.nothingFound)
                // Added unconditionally, so it always ends the list, after either the rows or the
                // empty-result item.
                item(content = ComposableSingletons.RoutingScreen.listFooter)
            }
        }
    }
}

// Segmented control: two equal segments split by a hairline; the active one
// gets an accent tint.
@Composable
private fun ModeSelector(mode: RouteMode, onChange: (RouteMode) -> Unit) {
    // clip comes before border so the segment backgrounds follow the rounded corners; the two
    // weight(1f) segments split the width that is left after the 1dp divider.
    Row(
        Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, RenrivioTheme.colors.border, RoundedCornerShape(10.dp)),
        verticalAlignment = Alignment.Top,
    ) {
        ModeSegment(
            text = "Кроме выбранных",
            active = mode == RouteMode.ALL_EXCEPT_SELECTED,
            modifier = Modifier.weight(1f),
            onClick = { onChange(RouteMode.ALL_EXCEPT_SELECTED) },
        )
        Box(Modifier.width(1.dp).fillMaxHeight().background(RenrivioTheme.colors.border))
        ModeSegment(
            text = "Только выбранные",
            active = mode == RouteMode.ONLY_SELECTED,
            modifier = Modifier.weight(1f),
            onClick = { onChange(RouteMode.ONLY_SELECTED) },
        )
    }
}

@Composable
private fun ModeSegment(
    text: String,
    active: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // clickable comes after background, so the whole segment is the tap area; tapping the segment
    // that is already active still calls onClick with the same mode.
    Box(
        modifier
            .fillMaxHeight()
            .background(
                if (active) RenrivioTheme.colors.accent.copy(alpha = 0.12f)
                else RenrivioTheme.colors.surface,
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (active) RenrivioTheme.colors.accent else RenrivioTheme.colors.textSecondary,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Checkbox row for the ru.* package set; checked once every one of them is selected.
@Composable
private fun RussianAppsToggle(count: Int, checked: Boolean, onToggle: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    // clip precedes clickable so the ripple stays inside the rounded shape, and clickable precedes
    // padding so the padded area is tappable too.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                if (checked) RenrivioTheme.colors.accent.copy(alpha = 0.10f)
                else RenrivioTheme.colors.surface,
            )
            .border(
                1.dp,
                if (checked) RenrivioTheme.colors.accent.copy(alpha = 0.55f)
                else RenrivioTheme.colors.border,
                shape,
            )
            .clickable(onClick = onToggle)
            .heightIn(min = RenrivioMetrics.minTouch)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 20dp box drawn as a checkbox: filled with accent and showing a check when checked,
        // outlined surface otherwise, matching the look of SelectionMark.
        Box(
            Modifier
                .size(20.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(
                    if (checked) RenrivioTheme.colors.accent
                    else RenrivioTheme.colors.surface,
                )
                .border(
                    1.dp,
                    if (checked) RenrivioTheme.colors.accent
                    else RenrivioTheme.colors.controlOutline,
                    RoundedCornerShape(6.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (checked) {
                Icon(Icons.Filled.Check, null, Modifier.size(14.dp),
                     tint = RenrivioTheme.colors.onAccent)
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = "Российские приложения",
                color = RenrivioTheme.colors.textPrimary,
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.height(2.dp))
            // The noun after the count comes from appsWord, so counts such as 1, 3 and 5 each get
            // their matching grammatical form.
            Text(
                text = "$count ${appsWord(count)} с пакетом ru.*",
                color = RenrivioTheme.colors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Picks the plural form from the last digit and the last two digits. 21 gives mod10 1 and mod100
 * 21, so the first form; 11 has mod100 11 and falls to the last form; 23 gives the second; 112 has
 * mod100 12 and falls to the last; 0 also gives the last.
 */
private fun appsWord(count: Int): String {
    val mod10 = count % 10
    val mod100 = count % 100
    return when {
        mod10 == 1 && mod100 != 11 -> "приложение"
        mod10 in 2..4 && mod100 !in 12..14 -> "приложения"
        else -> "приложений"
    }
}

@Composable
internal fun AppRow(app: InstalledApp, selected: Boolean, onToggle: () -> Unit) {
    // The whole row toggles selection. The selected flag comes from the caller, so the row always
    // mirrors the view model's state.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AppIcon(app)
        // weight(1f) gives the text column the space between the icon and the mark, where long
        // labels and package names are cut to one line with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(
                text = app.label,
                color = RenrivioTheme.colors.textPrimary,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = app.packageName,
                color = RenrivioTheme.colors.textSecondary,
                style = machineValueStyle.copy(fontSize = 10.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        SelectionMark(selected)
    }
}

// Icon loads off the main thread, keyed on the package; a plain slab shows
// until it arrives.
@Composable
private fun AppIcon(app: InstalledApp) {
    // produceState starts at null and runs appIconBitmap on Dispatchers.IO; the coroutine restarts
    // if the package changes and is cancelled when the row leaves composition.
    val bitmap by produceState<ImageBitmap?>(
        initialValue = null, key1 = app.packageName,
    ) { value = withContext(Dispatchers.IO) { appIconBitmap(app) } }

    val shape = RoundedCornerShape(9.dp)
    // If appIconBitmap yields null the slab stays, so rows keep the same 32dp icon size either
    // way.
    if (bitmap != null) {
        Image(bitmap!!, null, Modifier.size(32.dp).clip(shape))
    } else {
        Box(Modifier.size(32.dp).clip(shape).background(RenrivioTheme.colors.surfaceElevated))
    }
}

@Composable
private fun SelectionMark(selected: Boolean) {
    // Stateless: drawn purely from selected, with the check icon shown only when it is true.
    val shape = RoundedCornerShape(5.dp)
    Box(
        Modifier
            .size(20.dp)
            .clip(shape)
            .background(if (selected) RenrivioTheme.colors.accent else RenrivioTheme.colors.surface)
            .border(
                1.dp,
                if (selected) RenrivioTheme.colors.accent else RenrivioTheme.colors.controlOutline,
                shape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) {
            Icon(Icons.Filled.Check, null, Modifier.size(14.dp),
                 tint = RenrivioTheme.colors.onAccent)
        }
    }
}
