/*
 * Supplies DeviceIdentity objects to Dagger from an Android Context and a SettingsRepository, each
 * resolved through its own Provider. create stores the two providers, and get resolves both and
 * hands them to newInstance. newInstance then calls the constructor with the context first and the
 * settings second, the same order that get uses.
 */
package com.renrivio.vpn.data.local;

import android.content.Context;

import com.renrivio.vpn.data.repository.SettingsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DeviceIdentity_Factory implements Factory<DeviceIdentity> {
  private final Provider<Context> contextProvider;

  private final Provider<SettingsRepository> settingsProvider;

  public DeviceIdentity_Factory(Provider<Context> contextProvider,
      Provider<SettingsRepository> settingsProvider) {
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public DeviceIdentity get() {
    return newInstance(contextProvider.get(), settingsProvider.get());
  }

  public static DeviceIdentity_Factory create(Provider<Context> contextProvider,
      Provider<SettingsRepository> settingsProvider) {
    return new DeviceIdentity_Factory(contextProvider, settingsProvider);
  }

  public static DeviceIdentity newInstance(Context context, SettingsRepository settings) {
    return new DeviceIdentity(context, settings);
  }
}
