/*
 * Shows the app's entry screen, drawn from WelcomeViewModel state that is collected only while the
 * lifecycle is at least STARTED. While the state says a profile restore is running, it shows a
 * spinner and a status label. Otherwise it shows sign-in and invite buttons and two text links.
 * When the state's ready flag turns true, it calls onReady so the caller can navigate away. All
 * taps are passed to caller callbacks, except the service link, which starts a view intent itself.
 * Both branches open with the same brand header.
 */
package com.renrivio.vpn.ui.screens.welcome

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renrivio.vpn.R
import com.renrivio.vpn.ui.components.RenrivioOutlineButton
import com.renrivio.vpn.ui.components.RenrivioPrimaryButton
import com.renrivio.vpn.ui.theme.RenrivioMetrics
import com.renrivio.vpn.ui.theme.RenrivioTheme
import com.renrivio.vpn.ui.theme.machineValueStyle
import com.renrivio.vpn.ui.theme.sectionLabelStyle

/**
 * The caller owns the four callbacks and decides where each one navigates. By default the view
 * model comes from Hilt, scoped to the nearest ViewModelStoreOwner, and a preview or test can pass
 * its own.
 */
@Composable
fun WelcomeScreen(
    onReady: () -> Unit,
    onSignIn: () -> Unit,
    onUseInvite: () -> Unit,
    onOpenChat: () -> Unit,
    viewModel: WelcomeViewModel = hiltViewModel()
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The context is read during composition because the click lambda below runs outside
    // composition and cannot read the composition local there.
    val context = LocalContext.current
    // The effect is keyed on the ready flag, so it runs again only when the flag changes value. A
    // recomposition that keeps ready true does not call onReady a second time. If the screen is
    // first composed with ready already true, onReady is still called once.
    LaunchedEffect(state.ready) {
        if (state.ready) onReady()
    }

    // The Box paints the background across the whole screen, so switching between branches never
    // shows an unpainted area.
    Box(Modifier.fillMaxSize().background(RenrivioTheme.colors.background)) {
        // While restoring, the buttons are not composed at all, so none of the callbacks can be
        // triggered until restoring turns false.
        if (state.restoring) {
            Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = RenrivioMetrics.gutter),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Spacer(Modifier.height(28.dp))
                BrandRow()
                // This spacer's weight 1 and the lower spacer's weight 1.4 share the leftover
                // height, which keeps the spinner above the centre. For example, 480dp left over
                // gives 200dp above and 280dp below.
                Spacer(Modifier.weight(1f))
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = RenrivioTheme.colors.accent,
                    strokeWidth = 1.5.dp
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    text = "ВОССТАНАВЛИВАЕМ ПРОФИЛЬ",
                    color = RenrivioTheme.colors.textSecondary,
                    style = sectionLabelStyle
                )
                Spacer(Modifier.weight(1.4f))
            }
        } else {
            Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = RenrivioMetrics.gutter),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                Spacer(Modifier.height(28.dp))
                BrandRow()
                Spacer(Modifier.height(48.dp))
                Text(
                    text = "Защищённый доступ",
                    color = RenrivioTheme.colors.textPrimary,
                    style = MaterialTheme.typography.headlineLarge
                )
                Spacer(Modifier.height(14.dp))
                Text(
                    text = "Войдите в свой аккаунт или используйте код приглашения, выданный администратором.",
                    color = RenrivioTheme.colors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium
                )

                // This spacer takes all remaining height, which pushes the buttons and links to
                // the bottom. On a screen with no spare height it shrinks to zero.
                Spacer(Modifier.weight(1f))

                RenrivioPrimaryButton(text = "Войти", onClick = onSignIn)
                Spacer(Modifier.height(10.dp))
                RenrivioOutlineButton(text = "Использовать код приглашения", onClick = onUseInvite)

                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // clickable comes before padding, so the 12dp by 14dp padding also counts as
                    // touch area, not just the glyphs.
                    Text(
                        text = "ПОДРОБНЕЕ О СЕРВИСЕ",
                        modifier = Modifier
                            .clickable {
                                // Failures (e.g. no browser installed) are ignored.
                                runCatching {
                                    // The intent names no package, so the system chooses the
                                    // handling app.
                                    context.startActivity(
                                        Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example"))
                                    )
                                }
                            }
                            .padding(horizontal = 12.dp, vertical = 14.dp),
                        color = RenrivioTheme.colors.accent,
                        style = sectionLabelStyle.copy(letterSpacing = 1.3.sp)
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // Here too, clickable before padding widens the touch area. This link only
                    // calls the caller's chat callback.
                    Text(
                        text = "ЧАТ С АДМИНИСТРАТОРОМ",
                        modifier = Modifier
                            .clickable { onOpenChat() }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = RenrivioTheme.colors.textSecondary,
                        style = sectionLabelStyle.copy(letterSpacing = 1.3.sp)
                    )
                }
                // The final spacer keeps the chat link 24dp above the bottom edge.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Draws a 24dp-high header row with the logo, the name and a version label, followed by a 10dp
 * gap. The version is a fixed literal in this code.
 */
@Composable
private fun BrandRow() {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(24.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null contentDescription means accessibility services skip the logo, and the name
            // text beside it is read instead.
            Image(
                painter = painterResource(R.drawable.ic_logo_mark),
                contentDescription = null,
                modifier = Modifier
                    .size(24.dp)
                    .clip(RoundedCornerShape(7.dp))
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) makes the name fill the width left between the logo and the version,
            // which pushes the version to the row's end edge.
            Text(
                text = "NORTHWIND",
                modifier = Modifier.weight(1f),
                color = RenrivioTheme.colors.textPrimary,
                style = MaterialTheme.typography.titleSmall.copy(letterSpacing = 4.sp)
            )
            Text(
                text = "1.7.8",
                color = RenrivioTheme.colors.textSecondary,
                style = machineValueStyle.copy(fontSize = 11.sp)
            )
        }
        Spacer(Modifier.height(10.dp))
    }
}
