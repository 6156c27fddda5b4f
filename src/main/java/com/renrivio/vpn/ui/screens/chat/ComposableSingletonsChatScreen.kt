/*
 * Holds the chat screen's fixed composable lambdas: a hint and a trailing spacer meant for
 * lazy-list item slots, and two placeholder texts for input fields. Each is stored once in an
 * object, so it keeps the same instance across recompositions. Colors and text styles are read
 * from RenrivioTheme and MaterialTheme when the lambda composes.
 */
package com.renrivio.vpn.ui.screens.chat

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renrivio.vpn.ui.theme.RenrivioTheme

internal object ComposableSingletonsChatScreen {
  // Placeholder shown while the chat has no messages yet
  internal val emptyChatHint: @Composable LazyItemScope.() -> Unit =
      {
            Text(
                text = "Напишите первым — администратор ответит здесь же.",
                modifier = Modifier.padding(vertical = 16.dp),
                color = RenrivioTheme.colors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
      }

  /**
   * Adds 8 dp of empty space as a list item; its LazyItemScope receiver limits it to item slots.
   */
  internal val listEndSpacer: @Composable LazyItemScope.() -> Unit =
      {
            Spacer(Modifier.height(8.dp))
      }

  /**
   * Has no receiver, so it fits a text field's placeholder slot; it uses secondary color with body
   * text.
   */
  internal val messagePlaceholder: @Composable () -> Unit =
      {
            Text(
                text = "Сообщение",
                color = RenrivioTheme.colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
      }

  /**
   * Same styling as the message placeholder, shown in the name or login field.
   */
  internal val namePlaceholder: @Composable () -> Unit =
      {
            Text(
                text = "Имя или логин",
                color = RenrivioTheme.colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
      }
}
