/*
 * Builds AuthRepository objects for Dagger from an admin client and a settings repository, each
 * taken from its own Provider. Dagger calls create once to hold the providers, then calls get each
 * time an AuthRepository is needed. newInstance builds one directly from dependencies the caller
 * already holds.
 */
package com.renrivio.vpn.data.auth;

import com.renrivio.vpn.data.remote.RemnawaveAdminClient;
import com.renrivio.vpn.data.repository.SettingsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthRepository_Factory implements Factory<AuthRepository> {
  private final Provider<RemnawaveAdminClient> adminProvider;

  private final Provider<SettingsRepository> settingsProvider;

  public AuthRepository_Factory(Provider<RemnawaveAdminClient> adminProvider,
      Provider<SettingsRepository> settingsProvider) {
    this.adminProvider = adminProvider;
    this.settingsProvider = settingsProvider;
  }

  /**
   * Both providers are resolved on every call, so whether the same admin client or settings object
   * is shared depends on those providers.
   */
  @Override
  public AuthRepository get() {
    return newInstance(adminProvider.get(), settingsProvider.get());
  }

  public static AuthRepository_Factory create(Provider<RemnawaveAdminClient> adminProvider,
      Provider<SettingsRepository> settingsProvider) {
    return new AuthRepository_Factory(adminProvider, settingsProvider);
  }

  public static AuthRepository newInstance(RemnawaveAdminClient admin,
      SettingsRepository settings) {
    return new AuthRepository(admin, settings);
  }
}
