/*
 * Builds ActivationViewModel from three providers: a SettingsRepository, a SubscriptionRepository
 * and a SavedStateHandle. The constructor stores the providers without resolving them. get()
 * resolves all three, in that order, on each call and hands the results to newInstance, which
 * calls the constructor directly.
 */
package com.renrivio.vpn.ui.screens.activation;

import androidx.lifecycle.SavedStateHandle;

import com.renrivio.vpn.data.repository.SettingsRepository;
import com.renrivio.vpn.data.repository.SubscriptionRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ActivationViewModel_Factory implements Factory<ActivationViewModel> {
  private final Provider<SettingsRepository> settingsProvider;

  private final Provider<SubscriptionRepository> subscriptionsProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  public ActivationViewModel_Factory(Provider<SettingsRepository> settingsProvider,
      Provider<SubscriptionRepository> subscriptionsProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.settingsProvider = settingsProvider;
    this.subscriptionsProvider = subscriptionsProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public ActivationViewModel get() {
    return newInstance(settingsProvider.get(), subscriptionsProvider.get(), savedStateHandleProvider.get());
  }

  /**
   * create() is equivalent to the public constructor and simply forwards its three providers.
   */
  public static ActivationViewModel_Factory create(
      Provider<SettingsRepository> settingsProvider,
      Provider<SubscriptionRepository> subscriptionsProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new ActivationViewModel_Factory(settingsProvider, subscriptionsProvider, savedStateHandleProvider);
  }

  /**
   * Argument order matches the constructor, so callers that already hold the three dependencies
   * can use this static method and skip the providers.
   */
  public static ActivationViewModel newInstance(SettingsRepository settings,
      SubscriptionRepository subscriptions, SavedStateHandle savedStateHandle) {
    return new ActivationViewModel(settings, subscriptions, savedStateHandle);
  }
}
