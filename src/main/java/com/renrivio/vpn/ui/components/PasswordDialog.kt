/*
 * Shows a modal password-change dialog. Its three entries live in saveable local state and go to
 * the caller's onChange on confirm, while the caller's PasswordChangeState drives the rest.
 * state.loading disables the fields and both buttons and blocks dismissal from outside the dialog.
 * state.done swaps the form for a success message with a single close button. state.error adds a
 * line under the fields. Each entry is a private masked, single-line text field that writes its
 * edits back into the dialog's local state.
 */
package com.renrivio.vpn.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.renrivio.vpn.ui.theme.RenrivioTheme

/**
 * Password change dialog. The three fields live in local state and are handed to [onChange] on
 * confirm; [state] supplies the error line, the busy state and the success text.
 */
@Composable
fun PasswordDialog(
    state: PasswordChangeState,
    onDismiss: () -> Unit,
    onChange: (current: String, new: String, repeat: String) -> Unit,
) {
    // rememberSaveable keeps the typed values across configuration changes such as rotation. They
    // are dropped only when the dialog leaves composition.
    var current by rememberSaveable { mutableStateOf("") }
    var new by rememberSaveable { mutableStateOf("") }
    var repeat by rememberSaveable { mutableStateOf("") }

    // A back press or outside tap is ignored while state.loading is true, so the dialog stays open
    // until the caller clears loading. The buttons keep the same rule through enabled.
    AlertDialog(
        onDismissRequest = { if (!state.loading) onDismiss() },
        confirmButton = {
            if (state.done) {
                // Once done, this is the only button and it only closes the dialog, so onChange
                // can no longer be reached.
                TextButton(onClick = onDismiss) { Text("Готово", color = RenrivioTheme.colors.accent) }
            } else {
                // The raw field values are passed as they are, with no check here. Any check, such
                // as the two new entries matching, is left to the caller, whose result can come
                // back through state.error.
                TextButton(onClick = { onChange(current, new, repeat) }, enabled = !state.loading) {
                    Text(
                        text = if (state.loading) "Сохраняем…" else "Сменить",
                        color = if (state.loading) RenrivioTheme.colors.textSecondary else RenrivioTheme.colors.accent,
                    )
                }
            }
        },
        dismissButton = if (state.done) null else {
            {
                // The cancel button is left out entirely once done, because dismissButton is null,
                // and is disabled while loading.
                TextButton(
                    onClick = onDismiss,
                    enabled = !state.loading,
                    content = ComposableSingletonsPasswordDialog.cancelLabel,
                )
            }
        },
        title = { Text("Смена пароля") },
        text = {
            if (state.done) {
                Text("Пароль изменён", style = MaterialTheme.typography.bodyMedium)
            } else {
                Column {
                    // Each field's lambda writes into its own local state. All three are disabled
                    // while loading, so the values cannot change while a request built from them
                    // is in flight.
                    PasswordDialogField("Текущий пароль", current, !state.loading) { current = it }
                    Spacer(Modifier.height(8.dp))
                    PasswordDialogField("Новый пароль", new, !state.loading) { new = it }
                    Spacer(Modifier.height(8.dp))
                    PasswordDialogField("Повтор пароля", repeat, !state.loading) { repeat = it }
                    // The error line appears only while state.error is non-null, below the third
                    // field and after a 10 dp gap.
                    state.error?.let {
                        Spacer(Modifier.height(10.dp))
                        Text(it, color = RenrivioTheme.colors.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
        containerColor = RenrivioTheme.colors.surface,
        titleContentColor = RenrivioTheme.colors.textPrimary,
        textContentColor = RenrivioTheme.colors.textPrimary,
    )
}

/** One masked field of the dialog. */
@Composable
private fun PasswordDialogField(
    label: String,
    value: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
) {
    // PasswordVisualTransformation only changes what is drawn; value and onValueChange still carry
    // the plain text. Disabled fields switch to the secondary text colour, and the container keeps
    // the surface colour in every state.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        textStyle = MaterialTheme.typography.bodyMedium,
        shape = RoundedCornerShape(10.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = RenrivioTheme.colors.textPrimary,
            unfocusedTextColor = RenrivioTheme.colors.textPrimary,
            disabledTextColor = RenrivioTheme.colors.textSecondary,
            focusedContainerColor = RenrivioTheme.colors.surface,
            unfocusedContainerColor = RenrivioTheme.colors.surface,
            disabledContainerColor = RenrivioTheme.colors.surface,
            cursorColor = RenrivioTheme.colors.accent,
            focusedBorderColor = RenrivioTheme.colors.accent,
            unfocusedBorderColor = RenrivioTheme.colors.controlOutline,
            focusedLabelColor = RenrivioTheme.colors.accent,
            unfocusedLabelColor = RenrivioTheme.colors.textSecondary,
        ),
    )
}
