/*
 * Renders a login form driven by LoginViewModel's state flow. The login, password, loading flag
 * and error are read from that state, and edits and the sign-in tap go back to the view model's
 * handlers. The screen's only local state is whether the password is shown as plain text.
 * Navigation is left to the caller: a LaunchedEffect calls onSignedIn once the state reports
 * success, and the top bar's back arrow and the invite link call their callbacks directly.
 * authFieldColors gives both text fields the same theme colours.
 */
package com.renrivio.vpn.ui.screens.login

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renrivio.vpn.ui.components.RenrivioPrimaryButton
import com.renrivio.vpn.ui.components.RenrivioTopBar
import com.renrivio.vpn.ui.components.SectionLabel
import com.renrivio.vpn.ui.theme.RenrivioMetrics
import com.renrivio.vpn.ui.theme.RenrivioTheme
import com.renrivio.vpn.ui.theme.sectionLabelStyle

@Composable
fun LoginScreen(
    onSignedIn: () -> Unit,
    onUseInvite: () -> Unit,
    onBack: () -> Unit,
    viewModel: LoginViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes when the screen returns, so each recomposition reads the latest state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Keyed on signedIn, so the effect restarts only when that flag changes, not on every
    // recomposition. A false-to-true change calls onSignedIn once. If signedIn is already true
    // when the screen enters composition, it calls it straight away.
    LaunchedEffect(state.signedIn) {
        if (state.signedIn) {
            onSignedIn()
        }
    }
    // rememberSaveable keeps this toggle across configuration changes such as rotation. It starts
    // as false, so the password is masked.
    var passwordVisible by rememberSaveable { mutableStateOf(false) }

    // verticalScroll lets the form scroll when a small screen or the keyboard leaves too little
    // height. fillMaxSize makes the background cover the whole screen.
    Column(
        Modifier
            .fillMaxSize()
            .background(RenrivioTheme.colors.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = RenrivioMetrics.gutter),
    ) {
        Spacer(Modifier.height(8.dp))
        RenrivioTopBar(title = "Вход", onBack = onBack)
        Spacer(Modifier.height(32.dp))
        Text(
            text = "Вход в аккаунт",
            style = MaterialTheme.typography.headlineMedium,
            color = RenrivioTheme.colors.textPrimary,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = "Введите логин и пароль, указанные при регистрации.",
            style = MaterialTheme.typography.bodyMedium,
            color = RenrivioTheme.colors.textSecondary,
        )
        Spacer(Modifier.height(28.dp))

        SectionLabel("Логин")
        Spacer(Modifier.height(8.dp))
        // A controlled field: the text shown is always state.login. A keystroke appears only after
        // onLoginChange updates the state and the new value flows back. The keyboard offers a Next
        // action rather than Done.
        OutlinedTextField(
            value = state.login,
            onValueChange = viewModel::onLoginChange,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Ascii,
                imeAction = ImeAction.Next,
            ),
            shape = RoundedCornerShape(10.dp),
            textStyle = MaterialTheme.typography.bodyMedium,
            colors = authFieldColors(),
        )

        Spacer(Modifier.height(20.dp))
        SectionLabel("Пароль")
        Spacer(Modifier.height(8.dp))
        // Same controlled pattern through onPasswordChange. Masking happens only at display time
        // through PasswordVisualTransformation, so state.password holds the plain text in both
        // modes. The trailing "Показать"/"Скрыть" label flips passwordVisible. Its padding comes
        // after clickable, so the padded area is also tappable.
        OutlinedTextField(
            value = state.password,
            onValueChange = viewModel::onPasswordChange,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            singleLine = true,
            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
            ),
            trailingIcon = {
                Text(
                    text = if (passwordVisible) "Скрыть" else "Показать",
                    style = MaterialTheme.typography.labelMedium,
                    color = RenrivioTheme.colors.accent,
                    modifier = Modifier
                        .clickable { passwordVisible = !passwordVisible }
                        .padding(horizontal = 12.dp, vertical = 16.dp),
                )
            },
            shape = RoundedCornerShape(10.dp),
            textStyle = MaterialTheme.typography.bodyMedium,
            colors = authFieldColors(),
        )

        // state is read through a delegate, so state.error cannot be smart-cast to non-null.
        // Copying it into a local val lets the if below treat it as a String.
        val error = state.error
        // When error is null, the whole card is skipped, including its leading spacer, so no empty
        // gap is left.
        if (error != null) {
            Spacer(Modifier.height(16.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(RenrivioTheme.colors.surface, RoundedCornerShape(10.dp))
                    .padding(14.dp),
            ) {
                SectionLabel("Ошибка", color = RenrivioTheme.colors.error)
                Spacer(Modifier.height(6.dp))
                Text(
                    text = error,
                    style = MaterialTheme.typography.bodySmall,
                    color = RenrivioTheme.colors.textPrimary,
                )
            }
        }

        Spacer(Modifier.height(28.dp))
        // Disabling the button while state.loading is true blocks repeated sign-in taps during a
        // request. The same flag tells the button to show loadingText.
        RenrivioPrimaryButton(
            text = "Войти",
            onClick = viewModel::signIn,
            enabled = !state.loading,
            loading = state.loading,
            loadingText = "ВХОДИМ",
        )
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // The invite link bypasses the view model and calls onUseInvite directly. Padding
            // applied after clickable widens its touch area to the padded box.
            Text(
                text = "У МЕНЯ ЕСТЬ КОД ПРИГЛАШЕНИЯ",
                style = sectionLabelStyle.copy(
                    letterSpacing = 1.3.sp,
                ),
                color = RenrivioTheme.colors.accent,
                modifier = Modifier
                    .clickable(onClick = onUseInvite)
                    .padding(horizontal = 12.dp, vertical = 14.dp),
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun authFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = RenrivioTheme.colors.textPrimary,
    unfocusedTextColor = RenrivioTheme.colors.textPrimary,
    focusedContainerColor = RenrivioTheme.colors.surface,
    unfocusedContainerColor = RenrivioTheme.colors.surface,
    cursorColor = RenrivioTheme.colors.accent,
    focusedBorderColor = RenrivioTheme.colors.accent,
    unfocusedBorderColor = RenrivioTheme.colors.controlOutline,
)
