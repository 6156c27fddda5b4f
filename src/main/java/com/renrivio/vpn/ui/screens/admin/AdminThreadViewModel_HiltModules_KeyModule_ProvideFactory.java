/*
 * A Factory<Boolean> for the AdminThreadViewModel key entry; both get() and the static provide()
 * return KeyModule.provide().
 */
package com.renrivio.vpn.ui.screens.admin;

import dagger.internal.Factory;

public final class AdminThreadViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AdminThreadViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AdminThreadViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class defers construction until create() is first called and then hands out that
   * one instance, since the factory keeps no state.
   */
  private static final class InstanceHolder {
    private static final AdminThreadViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AdminThreadViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
