/*
 * Holds composable lambdas stored as object properties, so each is created once when its object
 * loads and callers get the same instance on every recomposition. The nested objects only group
 * these lambdas by screen name and share no state. Each lambda reads RenrivioTheme and
 * MaterialTheme when it runs, so it must be invoked inside composition under those themes.
 */
package com.renrivio.vpn.ui.screens.routing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renrivio.vpn.ui.theme.RenrivioTheme

internal object ComposableSingletons {

    /**
     * The drag handle is a 36 by 3 dp bar. Its 2 dp corner radius exceeds half the 3 dp height, so
     * the corners are clamped to 1.5 dp and the ends come out fully rounded.
     */
    internal object RoutingRulesScreen {
        // Drag handle shown at the top of the rules sheet
        internal val dragHandle: @Composable () -> Unit = {
            Box(
                modifier = Modifier
                    .padding(top = 12.dp, bottom = 4.dp)
                    .size(width = 36.dp, height = 3.dp)
                    .background(
                        color = RenrivioTheme.colors.border,
                        shape = RoundedCornerShape(2.dp),
                    ),
            )
        }
    }

    /**
     * Placeholder and icon take no receiver and fit any composable slot. The two items below need
     * a LazyItemScope receiver.
     */
    internal object RoutingScreen {
        /**
         * The colour is read from RenrivioTheme during composition, so a theme change still reaches
         * this shared lambda.
         */
        internal val searchPlaceholder: @Composable () -> Unit = {
            Text(
                text = "Поиск приложения",
                color = RenrivioTheme.colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        /**
         * A null contentDescription makes accessibility services skip the icon. Its tint matches
         * the text in searchPlaceholder.
         */
        internal val searchIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.Search,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = RenrivioTheme.colors.textSecondary,
            )
        }

        /**
         * The LazyItemScope receiver means this lambda can only be used as the content of a lazy
         * list item. The 24 dp vertical padding gives the message 48 dp of height beyond its text.
         */
        internal val nothingFound: @Composable LazyItemScope.() -> Unit = {
            Text(
                text = "Ничего не найдено",
                modifier = Modifier.padding(vertical = 24.dp),
                color = RenrivioTheme.colors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        /**
         * Draws nothing and only adds 16 dp of empty vertical space as its own lazy list item.
         */
        internal val listFooter: @Composable LazyItemScope.() -> Unit = {
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}
