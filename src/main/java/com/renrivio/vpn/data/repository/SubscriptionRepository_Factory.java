/*
 * Supplies SubscriptionRepository objects to Dagger from a RemnawaveClient and a
 * SettingsRepository, each behind its own Provider. create wraps the providers. get resolves them
 * in constructor order and forwards them to newInstance, which does the actual construction.
 */
package com.renrivio.vpn.data.repository;

import com.renrivio.vpn.data.remote.RemnawaveClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SubscriptionRepository_Factory implements Factory<SubscriptionRepository> {
  private final Provider<RemnawaveClient> clientProvider;

  private final Provider<SettingsRepository> settingsProvider;

  public SubscriptionRepository_Factory(Provider<RemnawaveClient> clientProvider,
      Provider<SettingsRepository> settingsProvider) {
    this.clientProvider = clientProvider;
    this.settingsProvider = settingsProvider;
  }

  /**
   * Nothing is cached here: both providers are resolved on every call, so any reuse of the client
   * or the settings instance depends only on how those providers behave.
   */
  @Override
  public SubscriptionRepository get() {
    return newInstance(clientProvider.get(), settingsProvider.get());
  }

  public static SubscriptionRepository_Factory create(Provider<RemnawaveClient> clientProvider,
      Provider<SettingsRepository> settingsProvider) {
    return new SubscriptionRepository_Factory(clientProvider, settingsProvider);
  }

  public static SubscriptionRepository newInstance(RemnawaveClient client,
      SettingsRepository settings) {
    return new SubscriptionRepository(client, settings);
  }
}
