/*
 * Creates LogsViewModel instances, which take no constructor arguments; each get or newInstance
 * call builds a new one.
 */
package com.renrivio.vpn.ui.screens.logs;

import dagger.internal.Factory;

public final class LogsViewModel_Factory implements Factory<LogsViewModel> {
  @Override
  public LogsViewModel get() {
    return newInstance();
  }

  public static LogsViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static LogsViewModel newInstance() {
    return new LogsViewModel();
  }

  /**
   * The holder class delays creating the single shared factory until create first runs.
   */
  private static final class InstanceHolder {
    private static final LogsViewModel_Factory INSTANCE = new LogsViewModel_Factory();
  }
}
