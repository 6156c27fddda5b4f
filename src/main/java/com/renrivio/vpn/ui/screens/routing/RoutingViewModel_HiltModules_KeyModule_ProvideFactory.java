/*
 * Wraps KeyModule.provide for RoutingViewModel as a Dagger Factory of Boolean. All callers of
 * create share one instance, and get boxes the constant true.
 */
package com.renrivio.vpn.ui.screens.routing;

import dagger.internal.Factory;

public final class RoutingViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RoutingViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RoutingViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Initialized by the JVM once, on the first access through create.
   */
  private static final class InstanceHolder {
    private static final RoutingViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RoutingViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
