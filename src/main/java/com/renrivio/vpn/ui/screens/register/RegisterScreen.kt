/*
 * Renders the invite-based account creation form: the invitation code is shown read-only, and
 * below it are login, password and confirmation fields, an optional error panel and a submit
 * button. Every displayed value, plus the loading, error and registered flags, is read from the
 * view model's state flow. Edits go back through its change handlers, and the button calls
 * createAccount. Navigation forward happens only when the state reports registered. The two
 * show/hide toggles live locally in saveable state rather than in the view model.
 */
package com.renrivio.vpn.ui.screens.register

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.saveable.rememberSaveable
import com.renrivio.vpn.ui.components.BorderedPanel
import com.renrivio.vpn.ui.components.RenrivioPrimaryButton
import com.renrivio.vpn.ui.components.RenrivioTopBar
import com.renrivio.vpn.ui.components.SectionLabel
import com.renrivio.vpn.ui.theme.RenrivioMetrics
import com.renrivio.vpn.ui.theme.RenrivioTheme
import com.renrivio.vpn.ui.theme.machineValueStyle

@Composable
fun RegisterScreen(
    onRegistered: () -> Unit,
    onBack: () -> Unit,
    viewModel: RegisterViewModel = hiltViewModel(),
) {
    // With the default minimum state of STARTED, collection pauses while the screen is in the
    // background and resumes on return, so the latest state is picked up then.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Keyed on the flag, the effect relaunches only when registered changes value, so onRegistered
    // is not called again on every recomposition. It also runs whenever the screen enters
    // composition with the flag already true.
    LaunchedEffect(state.registered) { if (state.registered) onRegistered() }

    // rememberSaveable keeps each toggle across configuration changes such as rotation. Each field
    // has its own flag, so revealing one password leaves the other masked.
    var passwordVisible by rememberSaveable { mutableStateOf(false) }
    var confirmVisible by rememberSaveable { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(RenrivioTheme.colors.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = RenrivioMetrics.gutter),
    ) {
        Spacer(Modifier.height(8.dp))
        RenrivioTopBar(title = "Создание аккаунта", onBack = onBack)

        Spacer(Modifier.height(32.dp))

        SectionLabel("Код приглашения")
        Spacer(Modifier.height(8.dp))
        BorderedPanel {
            // The code is plain Text rather than a field, so the user cannot edit it here; it only
            // mirrors state.code.
            Text(
                text = state.code,
                style = machineValueStyle.copy(fontSize = 15.sp),
                color = RenrivioTheme.colors.textPrimary,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            )
        }

        Spacer(Modifier.height(28.dp))

        SectionLabel("Логин")
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = state.login,
            onValueChange = viewModel::onLoginChange,
            singleLine = true,
            textStyle = MaterialTheme.typography.bodyMedium,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next),
            shape = RoundedCornerShape(10.dp),
            colors = authFieldColors(),
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
        )

        Spacer(Modifier.height(20.dp))

        SectionLabel("Пароль")
        Spacer(Modifier.height(8.dp))
        PasswordField(
            value = state.password,
            onValueChange = viewModel::onPasswordChange,
            visible = passwordVisible,
            onToggle = { passwordVisible = !passwordVisible },
            imeAction = ImeAction.Next,
        )

        Spacer(Modifier.height(20.dp))

        SectionLabel("Повтор пароля")
        Spacer(Modifier.height(8.dp))
        PasswordField(
            value = state.confirmPassword,
            onValueChange = viewModel::onConfirmChange,
            visible = confirmVisible,
            onToggle = { confirmVisible = !confirmVisible },
            imeAction = ImeAction.Done,
        )

        // The panel and its spacing are added only while an error is present; a null error removes
        // them from the layout entirely.
        if (state.error != null) {
            Spacer(Modifier.height(16.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(RenrivioTheme.colors.surface, RoundedCornerShape(10.dp))
                    .padding(14.dp),
            ) {
                SectionLabel(text = "Ошибка", color = RenrivioTheme.colors.error)
                Spacer(Modifier.height(6.dp))
                Text(
                    text = state.error!!,
                    style = MaterialTheme.typography.bodySmall,
                    color = RenrivioTheme.colors.textPrimary,
                )
            }
        }

        Spacer(Modifier.height(28.dp))
        // Disabling the button while loading blocks repeated taps from starting a second
        // createAccount during a request, and loadingText replaces the label meanwhile.
        RenrivioPrimaryButton(
            text = "Создать аккаунт",
            onClick = viewModel::createAccount,
            loading = state.loading,
            enabled = !state.loading,
            loadingText = "СОЗДАЁМ АККАУНТ",
        )
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Shared by both password inputs. Visibility is hoisted to the caller, so this composable only
 * renders the current flag and reports taps on its trailing label through onToggle.
 */
@Composable
private fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    visible: Boolean,
    onToggle: () -> Unit,
    imeAction: ImeAction,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = MaterialTheme.typography.bodyMedium,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            Text(
                text = if (visible) "Скрыть" else "Показать",
                style = MaterialTheme.typography.labelMedium,
                color = RenrivioTheme.colors.accent,
                modifier = Modifier
                    .clickable(onClick = onToggle)
                    .padding(horizontal = 12.dp, vertical = 16.dp),
            )
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = imeAction),
        shape = RoundedCornerShape(10.dp),
        colors = authFieldColors(),
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp),
    )
}

/**
 * Composable because it reads RenrivioTheme colors during composition. The login field and both
 * password fields use this set, so they share surface, text and cursor colors, an accent border
 * when focused and controlOutline otherwise.
 */
@Composable
private fun authFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = RenrivioTheme.colors.textPrimary,
    unfocusedTextColor = RenrivioTheme.colors.textPrimary,
    focusedContainerColor = RenrivioTheme.colors.surface,
    unfocusedContainerColor = RenrivioTheme.colors.surface,
    cursorColor = RenrivioTheme.colors.accent,
    focusedBorderColor = RenrivioTheme.colors.accent,
    unfocusedBorderColor = RenrivioTheme.colors.controlOutline,
)
