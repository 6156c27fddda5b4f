/*
 * Supplies StatsViewModel instances to Dagger from a Context provider; get resolves the provider
 * on every call, so each call builds a new view model, while newInstance takes a Context already
 * in hand.
 */
package com.renrivio.vpn.ui.screens.stats;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class StatsViewModel_Factory implements Factory<StatsViewModel> {
  private final Provider<Context> contextProvider;

  public StatsViewModel_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public StatsViewModel get() {
    return newInstance(contextProvider.get());
  }

  public static StatsViewModel_Factory create(Provider<Context> contextProvider) {
    return new StatsViewModel_Factory(contextProvider);
  }

  public static StatsViewModel newInstance(Context context) {
    return new StatsViewModel(context);
  }
}
