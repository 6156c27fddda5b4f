/*
 * Renders one RemoteViews text, labelled for the current VpnStateBus value, and pushes it to every
 * widget instance of this provider. This happens both on the system's periodic onUpdate and
 * whenever updateAll is called. Rendering reads the state at call time, so a widget only changes
 * when one of these two paths runs.
 */
package com.renrivio.vpn.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews
import com.renrivio.vpn.R
import com.renrivio.vpn.vpn.VpnState
import com.renrivio.vpn.vpn.VpnStateBus

/** Home-screen widget showing the tunnel state from [VpnStateBus]; a tap opens the app. */
class VpnWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        render(context, appWidgetManager, appWidgetIds)
    }

    companion object {

        /** Redraws every placed widget; called by the service on each state change. */
        fun updateAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, VpnWidgetProvider::class.java))
            // Skips building RemoteViews when no widget of this provider is placed.
            if (ids.isNotEmpty()) render(context, manager, ids)
        }

        private fun render(context: Context, manager: AppWidgetManager, ids: IntArray) {
            val views = RemoteViews(context.packageName, R.layout.widget_vpn)
            views.setTextViewText(R.id.widget_state, label(VpnStateBus.state.value))
            // With no launch intent the label is still shown, but tapping it does nothing.
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                views.setOnClickPendingIntent(
                    R.id.widget_state,
                    PendingIntent.getActivity(
                        context,
                        0,
                        it,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    ),
                )
            }
            manager.updateAppWidget(ids, views)
        }

        /**
         * The when is exhaustive over the sealed VpnState, so a new subtype fails compilation here
         * until it gets a label. Connected and Failed ignore their fields.
         */
        private fun label(state: VpnState): String = when (state) {
            VpnState.Disconnected -> "VPN отключён"
            VpnState.Connecting -> "Подключение…"
            is VpnState.Connected -> "Подключено"
            is VpnState.Failed -> "Ошибка подключения"
        }
    }
}
