/*
 * Models home-screen events as a sealed type; RequestVpnPermission carries an Intent.
 */
package com.renrivio.vpn.ui.screens.home

import android.content.Intent

sealed interface HomeEvent {
  data class RequestVpnPermission(
    val intent: Intent,
  ) : HomeEvent
}
