package com.renrivio.vpn.ui.screens.home

import android.content.Intent

public sealed interface HomeEvent {
  /**
   * Carries the permission Intent to the UI, which must launch it.
   */
  public data class RequestVpnPermission(
    public val intent: Intent,
  ) : HomeEvent
}
