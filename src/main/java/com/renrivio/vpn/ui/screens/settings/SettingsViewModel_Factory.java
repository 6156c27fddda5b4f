/*
 * Supplies SettingsViewModel instances to Dagger from a settings repository and an update
 * repository. get resolves both providers on each call and hands the results to newInstance, so
 * every call builds a new view model; newInstance serves callers that already hold both
 * repositories.
 */
package com.renrivio.vpn.ui.screens.settings;

import com.renrivio.vpn.data.repository.SettingsRepository;
import com.renrivio.vpn.data.update.UpdateRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<SettingsRepository> settingsProvider;

  private final Provider<UpdateRepository> updatesProvider;

  public SettingsViewModel_Factory(Provider<SettingsRepository> settingsProvider,
      Provider<UpdateRepository> updatesProvider) {
    this.settingsProvider = settingsProvider;
    this.updatesProvider = updatesProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Arguments are resolved left to right, settings before updates, matching the constructor's
    // parameter order.
    return newInstance(settingsProvider.get(), updatesProvider.get());
  }

  public static SettingsViewModel_Factory create(
      Provider<SettingsRepository> settingsProvider,
      Provider<UpdateRepository> updatesProvider) {
    return new SettingsViewModel_Factory(settingsProvider, updatesProvider);
  }

  public static SettingsViewModel newInstance(SettingsRepository settings,
      UpdateRepository updates) {
    return new SettingsViewModel(settings, updates);
  }
}
