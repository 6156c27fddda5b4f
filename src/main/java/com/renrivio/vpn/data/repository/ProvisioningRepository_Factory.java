/*
 * Supplies ProvisioningRepository objects to Dagger from three dependencies: the admin client, the
 * device identity and the settings repository, each behind its own Provider. create stores the
 * providers. get resolves all three on every call and passes them to newInstance, which calls the
 * constructor in that same order.
 */
package com.renrivio.vpn.data.repository;

import com.renrivio.vpn.data.local.DeviceIdentity;
import com.renrivio.vpn.data.remote.RemnawaveAdminClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProvisioningRepository_Factory implements Factory<ProvisioningRepository> {
  private final Provider<RemnawaveAdminClient> adminProvider;

  private final Provider<DeviceIdentity> identityProvider;

  private final Provider<SettingsRepository> settingsProvider;

  public ProvisioningRepository_Factory(Provider<RemnawaveAdminClient> adminProvider,
      Provider<DeviceIdentity> identityProvider, Provider<SettingsRepository> settingsProvider) {
    this.adminProvider = adminProvider;
    this.identityProvider = identityProvider;
    this.settingsProvider = settingsProvider;
  }

  /**
   * All three providers are resolved before construction, so an exception from any provider's get
   * passes straight to the caller and no repository is built.
   */
  @Override
  public ProvisioningRepository get() {
    return newInstance(adminProvider.get(), identityProvider.get(), settingsProvider.get());
  }

  public static ProvisioningRepository_Factory create(Provider<RemnawaveAdminClient> adminProvider,
      Provider<DeviceIdentity> identityProvider, Provider<SettingsRepository> settingsProvider) {
    return new ProvisioningRepository_Factory(adminProvider, identityProvider, settingsProvider);
  }

  public static ProvisioningRepository newInstance(RemnawaveAdminClient admin,
      DeviceIdentity identity, SettingsRepository settings) {
    return new ProvisioningRepository(admin, identity, settings);
  }
}
