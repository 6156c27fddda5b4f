/*
 * Builds AppUpdateViewModel for the dependency graph. get() pulls an UpdateRepository from the
 * stored provider and passes it to newInstance, which calls the constructor.
 */
package com.renrivio.vpn.ui;

import com.renrivio.vpn.data.update.UpdateRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppUpdateViewModel_Factory implements Factory<AppUpdateViewModel> {
  private final Provider<UpdateRepository> updatesProvider;

  public AppUpdateViewModel_Factory(Provider<UpdateRepository> updatesProvider) {
    this.updatesProvider = updatesProvider;
  }

  @Override
  public AppUpdateViewModel get() {
    // Each call resolves the provider again and constructs a new view model, so whether the
    // repository is shared depends on how its provider is bound.
    return newInstance(updatesProvider.get());
  }

  public static AppUpdateViewModel_Factory create(Provider<UpdateRepository> updatesProvider) {
    return new AppUpdateViewModel_Factory(updatesProvider);
  }

  public static AppUpdateViewModel newInstance(UpdateRepository updates) {
    return new AppUpdateViewModel(updates);
  }
}
