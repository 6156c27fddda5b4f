/*
 * Builds MoreViewModel instances for Dagger from a SettingsRepository provider and an
 * AuthRepository provider. create stores both providers. Each get call resolves them, settings
 * first, and passes the results to newInstance, which runs the constructor.
 */
package com.renrivio.vpn.ui.screens.more;

import com.renrivio.vpn.data.auth.AuthRepository;
import com.renrivio.vpn.data.repository.SettingsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MoreViewModel_Factory implements Factory<MoreViewModel> {
  private final Provider<SettingsRepository> settingsProvider;

  private final Provider<AuthRepository> authProvider;

  public MoreViewModel_Factory(Provider<SettingsRepository> settingsProvider,
      Provider<AuthRepository> authProvider) {
    this.settingsProvider = settingsProvider;
    this.authProvider = authProvider;
  }

  @Override
  public MoreViewModel get() {
    return newInstance(settingsProvider.get(), authProvider.get());
  }

  public static MoreViewModel_Factory create(Provider<SettingsRepository> settingsProvider,
      Provider<AuthRepository> authProvider) {
    return new MoreViewModel_Factory(settingsProvider, authProvider);
  }

  /**
   * Can be used without Dagger when both repositories are already at hand. The argument order
   * matches the MoreViewModel constructor.
   */
  public static MoreViewModel newInstance(SettingsRepository settings, AuthRepository auth) {
    return new MoreViewModel(settings, auth);
  }
}
