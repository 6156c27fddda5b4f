/*
 * Shows the activation-key entry screen, driven entirely by the state flow of ActivationViewModel.
 * Each keystroke goes to onCodeChange, and the button calls activate. The screen then redraws from
 * the collected state: the stored code fills the field, the loading flag goes to the button, and
 * an error card appears whenever error is non-null. When activated becomes true, the onActivated
 * callback from the host runs, which lets the caller move on.
 */
package com.renrivio.vpn.ui.screens.activation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.renrivio.vpn.ui.components.RenrivioPrimaryButton
import com.renrivio.vpn.ui.components.RenrivioTopBar
import com.renrivio.vpn.ui.components.SectionLabel
import com.renrivio.vpn.ui.theme.RenrivioMetrics
import com.renrivio.vpn.ui.theme.RenrivioTheme
import com.renrivio.vpn.ui.theme.machineValueStyle

/**
 * Activation key entry. Once the view model reports the key as activated,
 * [onActivated] is invoked.
 */
@Composable
fun ActivationScreen(
    onActivated: () -> Unit,
    onBack: () -> Unit,
    viewModel: ActivationViewModel = hiltViewModel(),
) {
    // Collection follows the lifecycle, so state is only gathered while the screen is at least
    // STARTED, and each new value triggers recomposition.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // The effect is keyed on the flag, so it restarts only when activated changes, not on every
    // recomposition caused by typing. Entering composition with the flag already true also runs
    // it, which calls onActivated again.
    LaunchedEffect(state.activated) {
        if (state.activated) onActivated()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(RenrivioTheme.colors.background)
            .padding(horizontal = RenrivioMetrics.gutter),
    ) {
        Spacer(modifier = Modifier.height(8.dp))

        RenrivioTopBar(title = "Ключ активации", onBack = onBack)

        Spacer(modifier = Modifier.height(32.dp))

        Text(
            "Введите ключ",
            color = RenrivioTheme.colors.textPrimary,
            style = MaterialTheme.typography.headlineMedium,
        )

        Spacer(modifier = Modifier.height(10.dp))

        Text(
            text = "Ключ привязан к вашей учётной записи, поэтому приложение покажет только ваши подключения.",
            color = RenrivioTheme.colors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )

        Spacer(modifier = Modifier.height(28.dp))

        SectionLabel("Ключ")

        Spacer(modifier = Modifier.height(8.dp))

        // The field is fully controlled: it shows state.code, and edits reach the view model
        // before they appear. Whatever onCodeChange stores, whether filtered, reformatted or
        // unchanged, is the text the user sees.
        OutlinedTextField(
            value = state.code,
            onValueChange = viewModel::onCodeChange,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            textStyle = machineValueStyle.copy(fontSize = 15.sp),
            placeholder = { Text("XXXX-XXXX-XXXX", color = RenrivioTheme.colors.textSecondary) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
            singleLine = true,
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

        // The error block is composed only while error is non-null, and it shows that message as
        // the body text. When error is null, the input is followed directly by the flexible
        // spacer.
        state.error?.let {
            Spacer(modifier = Modifier.height(16.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(RenrivioTheme.colors.surface, RoundedCornerShape(10.dp))
                    .padding(14.dp),
            ) {
                SectionLabel("Ошибка", color = RenrivioTheme.colors.error)
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    it,
                    color = RenrivioTheme.colors.textPrimary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // weight(1f) takes all vertical space left over in the Column, which pins the button near
        // the bottom however tall the error card is.
        Spacer(modifier = Modifier.weight(1f))

        // Every click calls activate. The loading flag and loadingText are handed to the button
        // while the view model checks the key.
        RenrivioPrimaryButton(
            text = "Активировать",
            onClick = viewModel::activate,
            loading = state.loading,
            loadingText = "ПРОВЕРЯЕМ КЛЮЧ",
        )

        // A fixed gap keeps the button clear of the bottom edge.
        Spacer(modifier = Modifier.height(24.dp))
    }
}
