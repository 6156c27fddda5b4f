/*
 * Builds HomeViewModel instances for Dagger from four providers: a Context, a
 * SubscriptionRepository, a SettingsRepository and an UpdateRepository. The create method stores
 * the providers once. Each later get call resolves every provider and passes the results to
 * newInstance, which calls the view model's constructor directly. newInstance can also be called
 * on its own with ready objects, skipping the providers.
 */
package com.renrivio.vpn.ui.screens.home;

import android.content.Context;

import com.renrivio.vpn.data.repository.SettingsRepository;
import com.renrivio.vpn.data.repository.SubscriptionRepository;
import com.renrivio.vpn.data.update.UpdateRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<SubscriptionRepository> subscriptionsProvider;

  private final Provider<SettingsRepository> settingsProvider;

  private final Provider<UpdateRepository> updatesProvider;

  public HomeViewModel_Factory(Provider<Context> contextProvider,
      Provider<SubscriptionRepository> subscriptionsProvider,
      Provider<SettingsRepository> settingsProvider,
      Provider<UpdateRepository> updatesProvider) {
    this.contextProvider = contextProvider;
    this.subscriptionsProvider = subscriptionsProvider;
    this.settingsProvider = settingsProvider;
    this.updatesProvider = updatesProvider;
  }

  @Override
  public HomeViewModel get() {
    // Java evaluates arguments left to right, so the providers are queried in constructor order.
    // Every call yields a new view model rather than a cached one.
    return newInstance(contextProvider.get(), subscriptionsProvider.get(), settingsProvider.get(), updatesProvider.get());
  }

  public static HomeViewModel_Factory create(Provider<Context> contextProvider,
      Provider<SubscriptionRepository> subscriptionsProvider,
      Provider<SettingsRepository> settingsProvider, Provider<UpdateRepository> updatesProvider) {
    return new HomeViewModel_Factory(contextProvider, subscriptionsProvider, settingsProvider, updatesProvider);
  }

  /**
   * Parameter order must match the HomeViewModel constructor.
   */
  public static HomeViewModel newInstance(Context context, SubscriptionRepository subscriptions,
      SettingsRepository settings, UpdateRepository updates) {
    return new HomeViewModel(context, subscriptions, settings, updates);
  }
}
