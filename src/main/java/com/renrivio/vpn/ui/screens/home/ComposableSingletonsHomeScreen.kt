/*
 * Supplies two reusable composable lambdas for the home screen: a thin rounded bar used as a
 * bottom sheet's drag handle, and a lazy-list item that says the list is empty. Because each
 * lambda is held in an object value, it keeps one identity across recompositions.
 */
package com.renrivio.vpn.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renrivio.vpn.ui.theme.RenrivioMetrics
import com.renrivio.vpn.ui.theme.RenrivioTheme

internal object ComposableSingletonsHomeScreen {
  // Drag handle of the bottom sheet
  internal val dragHandle: @Composable () -> Unit =
      {
            Box(
                modifier = Modifier
                    .padding(top = 12.dp, bottom = 4.dp)
                    .size(width = 36.dp, height = 3.dp)
                    .background(RenrivioTheme.colors.border, RoundedCornerShape(2.dp)),
            )
      }

  /**
   * Takes its padding from the shared gutter metric instead of a fixed dp value.
   */
  internal val emptyListItem: @Composable LazyItemScope.() -> Unit =
      {
            Text(
                text = "Список пуст",
                modifier = Modifier.padding(RenrivioMetrics.gutter),
                color = RenrivioTheme.colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
      }
}
