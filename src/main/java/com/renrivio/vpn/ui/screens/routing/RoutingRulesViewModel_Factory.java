/*
 * Builds RoutingRulesViewModel instances for Dagger from a Context provider and a
 * SettingsRepository provider. create stores the pair. Each get call resolves the context first
 * and then the settings, and passes both to newInstance. newInstance runs the constructor and
 * needs no Dagger when both objects are already available.
 */
package com.renrivio.vpn.ui.screens.routing;

import android.content.Context;

import com.renrivio.vpn.data.repository.SettingsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RoutingRulesViewModel_Factory implements Factory<RoutingRulesViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<SettingsRepository> settingsProvider;

  public RoutingRulesViewModel_Factory(Provider<Context> contextProvider,
      Provider<SettingsRepository> settingsProvider) {
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public RoutingRulesViewModel get() {
    // Both providers are queried anew on each call, and a new view model is returned every time.
    return newInstance(contextProvider.get(), settingsProvider.get());
  }

  public static RoutingRulesViewModel_Factory create(Provider<Context> contextProvider,
      Provider<SettingsRepository> settingsProvider) {
    return new RoutingRulesViewModel_Factory(contextProvider, settingsProvider);
  }

  public static RoutingRulesViewModel newInstance(Context context, SettingsRepository settings) {
    return new RoutingRulesViewModel(context, settings);
  }
}
