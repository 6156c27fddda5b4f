/*
 * Shows an invite-code entry screen where a 16-character letter-and-digit code is typed or scanned
 * from a QR code, and is passed on only after it passes validation. Three saved state values,
 * code, error and scanMessage, are shared by the text field, the scanner callback and the continue
 * button. Any edit or successful scan clears both messages. Continue checks the code with
 * AuthValidation.codeError and either shows the returned message or calls onContinue with the
 * code.
 */
package com.renrivio.vpn.ui.screens.invite

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import com.renrivio.vpn.data.auth.AuthValidation
import com.renrivio.vpn.ui.components.RenrivioOutlineButton
import com.renrivio.vpn.ui.components.RenrivioPrimaryButton
import com.renrivio.vpn.ui.components.RenrivioTopBar
import com.renrivio.vpn.ui.components.SectionLabel
import com.renrivio.vpn.ui.theme.RenrivioMetrics
import com.renrivio.vpn.ui.theme.RenrivioTheme
import com.renrivio.vpn.ui.theme.machineValueStyle

@Composable
fun InviteScreen(
    onContinue: (String) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // rememberSaveable keeps these values across configuration changes, so a typed or scanned code
    // survives rotation.
    var code by rememberSaveable { mutableStateOf("") }
    // Null hides the error box below; a non-null value is the text AuthValidation.codeError
    // returned on the last failed continue.
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    // Scanner feedback is kept apart from validation errors and shown as plain secondary text, not
    // in the error box.
    var scanMessage by rememberSaveable { mutableStateOf<String?>(null) }

    // Runs when the scanner activity returns; the result's contents are null when no barcode text
    // came back.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result: ScanIntentResult ->
        val contents = result.contents
        // A null result only produces a message when camera permission is missing; a null result
        // with permission granted changes nothing and leaves earlier messages shown.
        if (contents != null) {
            // Ищем в содержимом QR первый 16-символьный буквенно-цифровой код.
            val match = Regex("[A-Za-z0-9]{16}").find(contents)
            // The regex takes only the first 16 ASCII letters or digits of a run. For example,
            // "invite:AB12CD34EF56GH78" yields "AB12CD34EF56GH78", and a 20-character run yields
            // its first 16.
            if (match != null) {
                // A scanned code replaces whatever was typed, and old messages are cleared so they
                // don't describe the previous value.
                code = match.value
                error = null
                scanMessage = null
            } else {
                // The current code is left as it was when the QR content has no matching run.
                scanMessage = "В QR-коде не найден код приглашения"
            }
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            // Пустой результат без доступа к камере — предлагаем ручной ввод.
            scanMessage = "Камера недоступна — введите код вручную"
        }
    }

    // Built once and reused for every launch: QR format only, no beep, and rotation is allowed
    // while scanning.
    val scanOptions = remember {
        ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt("Наведите камеру на QR-код")
            setBeepEnabled(false)
            setOrientationLocked(false)
        }
    }

    // Vertical scrolling keeps the buttons reachable on short screens or when the keyboard takes
    // space.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(RenrivioTheme.colors.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = RenrivioMetrics.gutter),
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(8.dp))
        RenrivioTopBar(title = "Код приглашения", onBack = onBack)
        Spacer(Modifier.height(32.dp))

        Text(
            "Код приглашения",
            color = RenrivioTheme.colors.textPrimary,
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            "Код выдаёт администратор. Его можно вставить текстом или отсканировать с QR-кода.",
            color = RenrivioTheme.colors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(28.dp))

        SectionLabel("Код")
        Spacer(Modifier.height(8.dp))
        // Each edit keeps only letters and digits and cuts the result to 16 characters, so pasting
        // "ab-cd 12" gives "abcd12". isLetterOrDigit also accepts non-ASCII letters, which the
        // scan regex does not.
        OutlinedTextField(
            value = code,
            onValueChange = {
                code = it.filter(Char::isLetterOrDigit).take(16)
                error = null
                scanMessage = null
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            textStyle = machineValueStyle.copy(fontSize = 15.sp),
            placeholder = {
                Text(
                    "XXXXXXXXXXXXXXXX",
                    color = RenrivioTheme.colors.textSecondary,
                    style = machineValueStyle.copy(fontSize = 15.sp),
                )
            },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                keyboardType = KeyboardType.Ascii,
            ),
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

        // The error box is composed only while error is non-null, which lasts until the next edit
        // or successful scan.
        error?.let {
            Spacer(Modifier.height(16.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(RenrivioTheme.colors.surface, RoundedCornerShape(10.dp))
                    .padding(14.dp),
            ) {
                SectionLabel("Ошибка", color = RenrivioTheme.colors.error)
                Spacer(Modifier.height(6.dp))
                Text(it, color = RenrivioTheme.colors.textPrimary, style = MaterialTheme.typography.bodySmall)
            }
        }
        scanMessage?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = RenrivioTheme.colors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }

        Spacer(Modifier.height(28.dp))
        // Starts the scanner activity; its result comes back through the callback registered on
        // scanLauncher.
        RenrivioOutlineButton(
            text = "Сканировать QR",
            onClick = { scanLauncher.launch(scanOptions) },
        )
        Spacer(Modifier.height(10.dp))

        // The click lambda is re-created whenever code, error or onContinue changes, and
        // validation runs at click time, not while typing.
        val onContinueClick = remember(code, error, onContinue) {
            {
                // A null result means the code is accepted. Otherwise the message is shown and the
                // code stays unchanged for correction.
                val message = AuthValidation.codeError(code)
                if (message != null) {
                    error = message
                } else {
                    onContinue(code)
                }
            }
        }
        RenrivioPrimaryButton(text = "Продолжить", onClick = onContinueClick)
        Spacer(Modifier.height(24.dp))
    }
}
