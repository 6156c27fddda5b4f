/*
 * Wraps KeyModule.provide as a Dagger Factory of Boolean, so the LogsViewModel key entry can be
 * resolved on demand. get boxes the primitive result, and all callers of create share one
 * instance.
 */
package com.renrivio.vpn.ui.screens.logs;

import dagger.internal.Factory;

public final class LogsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LogsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LogsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this class once, on the first create call.
   */
  private static final class InstanceHolder {
    private static final LogsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LogsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
