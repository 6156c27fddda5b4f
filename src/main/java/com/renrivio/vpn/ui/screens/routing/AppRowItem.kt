/*
 * Renders the app at a given index as one row in a lazy list, wiring taps to the view model.
 */
package com.renrivio.vpn.ui.screens.routing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.renrivio.vpn.data.apps.InstalledApp

@Composable
private fun AppRowItem(
    scope: LazyItemScope,
    index: Int,
    items: List<InstalledApp>,
    state: State<RoutingUiState>,
    viewModel: RoutingViewModel,
) = with(scope) {
    // The index must be within items, or the lookup throws.
    val app = items[index]
    AppRow(
        app = app,
        selected = state.value.selected.contains(app.packageName),
        onToggle = AppToggleAction(viewModel, app),
    )
}
