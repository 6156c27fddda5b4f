/*
 * Provides the shared building blocks of the app's screens: a top bar, primary and outline
 * buttons, section labels, bordered group surfaces with tappable rows, a bordered panel and the
 * bottom tab bar. Each component takes its colours from RenrivioTheme.colors and its sizes from
 * RenrivioMetrics or the private shape and height values here, so screens get one look without
 * setting colours themselves. RenrivioSection puts SectionLabel over RenrivioGroup, and
 * RenrivioGroupRow stacks inside a group's column. The bottom bar maps the current route to a tab
 * and reports taps as route strings.
 */
package com.renrivio.vpn.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrivio.vpn.ui.Routes
import com.renrivio.vpn.ui.theme.RenrivioMetrics
import com.renrivio.vpn.ui.theme.RenrivioTheme
import com.renrivio.vpn.ui.theme.sectionLabelStyle

/** Corner radius shared with the text fields. */
private val FieldShape = RoundedCornerShape(10.dp)

/** Corner radius of grouped surfaces. */
private val GroupShape = RoundedCornerShape(14.dp)

/**
 * Shared height of the primary and outline buttons, so both kinds line up when stacked.
 */
private val ButtonHeight = 52.dp

/**
 * Screen header: the title, a back arrow only when [onBack] is given, and optional actions at the
 * end.
 */
@Composable
fun RenrivioTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = ComposableSingletonsRenrivioComponents.noActions,
) {
    // heightIn keeps the bar at least RenrivioMetrics.minTouch tall even when the title text is
    // short.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = RenrivioMetrics.minTouch),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without onBack there is neither an arrow nor the 4 dp gap, so the title starts at the
        // row's edge.
        if (onBack != null) {
            IconButton(onClick = onBack, content = ComposableSingletonsRenrivioComponents.backArrow)
            Spacer(Modifier.width(4.dp))
        }
        // weight(1f) gives the title all the width left after the arrow and the actions. A long
        // title is therefore cut with an ellipsis on one line instead of pushing the actions off
        // the row.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = RenrivioTheme.colors.textPrimary,
            style = MaterialTheme.typography.titleLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // actions runs in RowScope, so it can place several trailing items after the title.
        actions()
    }
}

/**
 * Full-width accent button. While [loading] it shows a spinner with [loadingText] (or [text]
 * when none is given) and ignores taps.
 */
@Composable
fun RenrivioPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    loadingText: String? = null,
) {
    // enabled is combined with !loading, so a button showing the spinner cannot be tapped again.
    // Both cases use the disabled colours.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(ButtonHeight),
        enabled = enabled && !loading,
        shape = FieldShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = RenrivioTheme.colors.accent,
            contentColor = RenrivioTheme.colors.onAccent,
            disabledContainerColor = RenrivioTheme.colors.surfaceElevated,
            disabledContentColor = RenrivioTheme.colors.textSecondary,
        ),
    ) {
        // While loading, the label switches to sectionLabelStyle with wider letter spacing and
        // falls back to text when loadingText is null. For example, text "Pay" with no loadingText
        // keeps showing "Pay" beside the spinner.
        if (loading) {
            // LocalContentColor here is whatever the Button provides. Since loading also disables
            // the button, that is the disabled content colour.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = LocalContentColor.current,
                strokeWidth = 1.5.dp,
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = loadingText ?: text,
                style = sectionLabelStyle.copy(letterSpacing = 1.2.sp),
                maxLines = 1,
            )
        } else {
            Text(text = text, style = MaterialTheme.typography.titleSmall, maxLines = 1)
        }
    }
}

/** Full-width secondary button: outlined, no fill. */
@Composable
fun RenrivioOutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The outline button has no enabled or loading parameter; it accepts every tap.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(ButtonHeight),
        shape = FieldShape,
        border = BorderStroke(1.dp, RenrivioTheme.colors.controlOutline),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.Transparent,
            contentColor = RenrivioTheme.colors.textPrimary,
        ),
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.titleSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Small letter-spaced label above a field or a group. */
@Composable
fun SectionLabel(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = RenrivioTheme.colors.textSecondary,
) {
    Text(text = text, modifier = modifier, color = color, style = sectionLabelStyle)
}

/** Bordered, rounded surface that stacks its rows. */
@Composable
fun RenrivioGroup(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // clip comes before background so the fill and the children follow GroupShape's rounded
    // corners. The border is then drawn over them with the same shape.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(GroupShape)
            .background(RenrivioTheme.colors.surface)
            .border(1.dp, RenrivioTheme.colors.border, GroupShape),
        content = content,
    )
}

/** A titled group: [SectionLabel] with [title] above a [RenrivioGroup]. */
@Composable
fun RenrivioSection(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Only content goes inside the bordered surface; the label stays outside it, 8 dp above.
    Column(Modifier.fillMaxWidth()) {
        SectionLabel(title)
        Spacer(Modifier.height(8.dp))
        RenrivioGroup(content = content)
    }
}

/** Tappable row of a group: title, optional subtitle and a trailing slot (a chevron by default). */
@Composable
fun RenrivioGroupRow(
    title: String,
    subtitle: String? = null,
    onClick: () -> Unit,
    trailing: @Composable RowScope.() -> Unit = ComposableSingletonsRenrivioComponents.chevron,
) {
    // clickable is placed before heightIn and padding, so the ripple and the touch area cover the
    // whole row, padding included. The row is never shorter than minTouch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .heightIn(min = RenrivioMetrics.minTouch)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes the free width so trailing stays at the row's end. Only the
        // subtitle is limited to one line; the title may wrap.
        Column(Modifier.weight(1f)) {
            Text(
                text = title,
                color = RenrivioTheme.colors.textPrimary,
                style = MaterialTheme.typography.bodyMedium,
            )
            if (subtitle != null) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = subtitle,
                    color = RenrivioTheme.colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The 12 dp gap is kept even when trailing draws nothing.
        Spacer(Modifier.width(12.dp))
        trailing()
    }
}

/** Surface with a 1 dp border and the text fields' corner radius. */
@Composable
fun BorderedPanel(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Uses the same clip, background and border order as RenrivioGroup, but with FieldShape and
    // the control outline colour. The content goes in a Box, so it is layered rather than stacked.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(FieldShape)
            .background(RenrivioTheme.colors.surface)
            .border(1.dp, RenrivioTheme.colors.controlOutline, FieldShape),
    ) {
        content()
    }
}

/**
 * Tab bar of the top-level screens. The admin tab is shown only when [isAdmin]; an open admin
 * thread keeps it highlighted.
 */
@Composable
fun RenrivioBottomBar(
    selectedRoute: String?,
    isAdmin: Boolean,
    onSelect: (String) -> Unit,
) {
    // Tab order is fixed: four tabs always, with the admin tab appended as a fifth only when
    // isAdmin is true. Each route is paired with its label.
    val tabs = buildList {
        add(Routes.HOME to "Главная")
        add(Routes.STATS to "Статистика")
        add(Routes.SETTINGS to "Настройки")
        add(Routes.MORE to "Прочее")
        if (isAdmin) add(Routes.ADMIN to "Админ")
    }
    // The admin thread route is highlighted as the admin tab. Any other route that matches no tab,
    // or a null route, leaves every tab unselected.
    val selected = if (selectedRoute == Routes.ADMIN_THREAD) Routes.ADMIN else selectedRoute
    // navigationBarsPadding sits after background, so the bar's colour extends under the system
    // navigation bar while the tabs are laid out above it.
    Column(
        Modifier
            .fillMaxWidth()
            .background(RenrivioTheme.colors.backgroundRaised)
            .navigationBarsPadding(),
    ) {
        HorizontalDivider(thickness = 1.dp, color = RenrivioTheme.colors.border)
        // Every tab box gets weight(1f), so the widths are equal and SpaceEvenly has no free space
        // left to spread.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            tabs.forEach { (route, label) ->
                val isSelected = route == selected
                // onSelect fires for the tab that is already selected too; the caller decides what
                // that does.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clickable { onSelect(route) }
                        .heightIn(min = 56.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // A short accent bar on top marks the current tab along with the label colour.
                    if (isSelected) {
                        // The indicator is aligned to the top of the box on its own, independent
                        // of the centred label.
                        Box(
                            Modifier
                                .align(Alignment.TopCenter)
                                .size(width = 24.dp, height = 2.dp)
                                .background(RenrivioTheme.colors.accent, RoundedCornerShape(1.dp)),
                        )
                    }
                    Text(
                        text = label,
                        color = if (isSelected) RenrivioTheme.colors.accent else RenrivioTheme.colors.textSecondary,
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
