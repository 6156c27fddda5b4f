/*
 * Exposes KeyModule.provide for RoutingRulesViewModel as a Dagger Factory of Boolean. create
 * always returns one shared instance, and get forwards to provide and boxes its result.
 */
package com.renrivio.vpn.ui.screens.routing;

import dagger.internal.Factory;

public final class RoutingRulesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RoutingRulesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RoutingRulesViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Loaded by the JVM on the first create call, so the instance is built exactly once.
   */
  private static final class InstanceHolder {
    private static final RoutingRulesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RoutingRulesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
