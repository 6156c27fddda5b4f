/*
 * Supplies WelcomeViewModel instances to Dagger from a provisioning repository and a settings
 * repository. get resolves both providers on each call and passes the results to newInstance, so
 * every call builds a new view model; create wraps providers in a factory, and newInstance serves
 * callers already holding both repositories.
 */
package com.renrivio.vpn.ui.screens.welcome;

import com.renrivio.vpn.data.repository.ProvisioningRepository;
import com.renrivio.vpn.data.repository.SettingsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WelcomeViewModel_Factory implements Factory<WelcomeViewModel> {
  private final Provider<ProvisioningRepository> provisioningProvider;

  private final Provider<SettingsRepository> settingsProvider;

  public WelcomeViewModel_Factory(Provider<ProvisioningRepository> provisioningProvider,
      Provider<SettingsRepository> settingsProvider) {
    this.provisioningProvider = provisioningProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public WelcomeViewModel get() {
    // Provisioning is resolved before settings, matching the constructor's parameter order.
    return newInstance(provisioningProvider.get(), settingsProvider.get());
  }

  public static WelcomeViewModel_Factory create(
      Provider<ProvisioningRepository> provisioningProvider,
      Provider<SettingsRepository> settingsProvider) {
    return new WelcomeViewModel_Factory(provisioningProvider, settingsProvider);
  }

  public static WelcomeViewModel newInstance(ProvisioningRepository provisioning,
      SettingsRepository settings) {
    return new WelcomeViewModel(provisioning, settings);
  }
}
