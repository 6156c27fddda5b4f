/*
 * Builds RoutingViewModel instances for Dagger from a SettingsRepository provider and an
 * InstalledAppsProvider provider. create stores both providers. Each get call resolves settings
 * first, then the installed-apps source, and hands them to newInstance, which calls the
 * constructor. Because get re-resolves both providers, repeated calls yield separate view models.
 */
package com.renrivio.vpn.ui.screens.routing;

import com.renrivio.vpn.data.apps.InstalledAppsProvider;
import com.renrivio.vpn.data.repository.SettingsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RoutingViewModel_Factory implements Factory<RoutingViewModel> {
  private final Provider<SettingsRepository> settingsProvider;

  private final Provider<InstalledAppsProvider> installedAppsProvider;

  public RoutingViewModel_Factory(Provider<SettingsRepository> settingsProvider,
      Provider<InstalledAppsProvider> installedAppsProvider) {
    this.settingsProvider = settingsProvider;
    this.installedAppsProvider = installedAppsProvider;
  }

  @Override
  public RoutingViewModel get() {
    return newInstance(settingsProvider.get(), installedAppsProvider.get());
  }

  public static RoutingViewModel_Factory create(Provider<SettingsRepository> settingsProvider,
      Provider<InstalledAppsProvider> installedAppsProvider) {
    return new RoutingViewModel_Factory(settingsProvider, installedAppsProvider);
  }

  /**
   * Direct construction path; the parameter order follows the RoutingViewModel constructor.
   */
  public static RoutingViewModel newInstance(SettingsRepository settings,
      InstalledAppsProvider installedApps) {
    return new RoutingViewModel(settings, installedApps);
  }
}
