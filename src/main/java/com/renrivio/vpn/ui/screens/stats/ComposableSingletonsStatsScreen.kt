package com.renrivio.vpn.ui.screens.stats

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Отступ 16.dp в списке экрана статистики. */
internal val listFooter: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(16.dp))
}
