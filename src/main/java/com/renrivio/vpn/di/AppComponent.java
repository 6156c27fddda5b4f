/*
 * Builds the object graph once per process: each field is a Provider, most wrapped in DoubleCheck
 * so the first get() creates the object and later calls return that same one. activityComponent
 * gives each activity an ActivityC, which reports the known ViewModel keys and hands out a
 * ViewModelCBuilder; that builder captures the SavedStateHandle and builds a ViewModelC whose map
 * holds one provider per ViewModel class name. workerFactory wires UpdateCheckWorker to the update
 * repository for WorkManager. The constructor assigns the providers in dependency order, because
 * each factory is given the providers it needs.
 */
package com.renrivio.vpn.di;

import android.content.Context;
import androidx.hilt.work.HiltWorkerFactory;
import androidx.hilt.work.WorkerAssistedFactory;
import androidx.hilt.work.WorkerFactoryModule_ProvideFactoryFactory;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;
import androidx.work.ListenableWorker;
import com.renrivio.vpn.data.apps.InstalledAppsProvider;
import com.renrivio.vpn.data.auth.AuthRepository;
import com.renrivio.vpn.data.auth.AuthRepository_Factory;
import com.renrivio.vpn.data.chat.ChatClient;
import com.renrivio.vpn.data.chat.ChatClient_Factory;
import com.renrivio.vpn.data.local.DeviceIdentity;
import com.renrivio.vpn.data.local.DeviceIdentity_Factory;
import com.renrivio.vpn.data.remote.RemnawaveAdminClient;
import com.renrivio.vpn.data.remote.RemnawaveAdminClient_Factory;
import com.renrivio.vpn.data.remote.RemnawaveClient;
import com.renrivio.vpn.data.remote.RemnawaveClient_Factory;
import com.renrivio.vpn.data.repository.ProvisioningRepository;
import com.renrivio.vpn.data.repository.ProvisioningRepository_Factory;
import com.renrivio.vpn.data.repository.SettingsRepository;
import com.renrivio.vpn.data.repository.SubscriptionRepository;
import com.renrivio.vpn.data.repository.SubscriptionRepository_Factory;
import com.renrivio.vpn.data.update.UpdateCheckWorker;
import com.renrivio.vpn.data.update.UpdateCheckWorker_AssistedFactory_Impl;
import com.renrivio.vpn.data.update.UpdateCheckWorker_Factory;
import com.renrivio.vpn.data.update.UpdateRepository;
import com.renrivio.vpn.data.update.UpdateRepository_Factory;
import com.renrivio.vpn.ui.AppUpdateViewModel;
import com.renrivio.vpn.ui.AppUpdateViewModel_Factory;
import com.renrivio.vpn.ui.AppUpdateViewModel_HiltModules_KeyModule_ProvideFactory;
import com.renrivio.vpn.ui.screens.activation.ActivationViewModel;
import com.renrivio.vpn.ui.screens.activation.ActivationViewModel_Factory;
import com.renrivio.vpn.ui.screens.activation.ActivationViewModel_HiltModules_KeyModule_ProvideFactory;
import com.renrivio.vpn.ui.screens.admin.AdminThreadViewModel;
import com.renrivio.vpn.ui.screens.admin.AdminThreadViewModel_Factory;
import com.renrivio.vpn.ui.screens.admin.AdminThreadViewModel_HiltModules_KeyModule_ProvideFactory;
import com.renrivio.vpn.ui.screens.admin.AdminViewModel;
import com.renrivio.vpn.ui.screens.admin.AdminViewModel_Factory;
import com.renrivio.vpn.ui.screens.admin.AdminViewModel_HiltModules_KeyModule_ProvideFactory;
import com.renrivio.vpn.ui.screens.chat.ChatViewModel;
import com.renrivio.vpn.ui.screens.chat.ChatViewModel_Factory;
import com.renrivio.vpn.ui.screens.chat.ChatViewModel_HiltModules;
import com.renrivio.vpn.ui.screens.home.HomeViewModel;
import com.renrivio.vpn.ui.screens.home.HomeViewModel_Factory;
import com.renrivio.vpn.ui.screens.home.HomeViewModel_HiltModules;
import com.renrivio.vpn.ui.screens.login.LoginViewModel;
import com.renrivio.vpn.ui.screens.login.LoginViewModel_HiltModules;
import com.renrivio.vpn.ui.screens.logs.LogsViewModel;
import com.renrivio.vpn.ui.screens.logs.LogsViewModel_Factory;
import com.renrivio.vpn.ui.screens.logs.LogsViewModel_HiltModules_KeyModule_ProvideFactory;
import com.renrivio.vpn.ui.screens.more.MoreViewModel;
import com.renrivio.vpn.ui.screens.more.MoreViewModel_Factory;
import com.renrivio.vpn.ui.screens.more.MoreViewModel_HiltModules;
import com.renrivio.vpn.ui.screens.register.RegisterViewModel;
import com.renrivio.vpn.ui.screens.register.RegisterViewModel_Factory;
import com.renrivio.vpn.ui.screens.register.RegisterViewModel_HiltModules;
import com.renrivio.vpn.ui.screens.routing.RoutingRulesViewModel;
import com.renrivio.vpn.ui.screens.routing.RoutingRulesViewModel_Factory;
import com.renrivio.vpn.ui.screens.routing.RoutingRulesViewModel_HiltModules_KeyModule_ProvideFactory;
import com.renrivio.vpn.ui.screens.routing.RoutingViewModel;
import com.renrivio.vpn.ui.screens.routing.RoutingViewModel_Factory;
import com.renrivio.vpn.ui.screens.routing.RoutingViewModel_HiltModules_KeyModule_ProvideFactory;
import com.renrivio.vpn.ui.screens.settings.SettingsViewModel;
import com.renrivio.vpn.ui.screens.settings.SettingsViewModel_Factory;
import com.renrivio.vpn.ui.screens.settings.SettingsViewModel_HiltModules;
import com.renrivio.vpn.ui.screens.stats.StatsViewModel;
import com.renrivio.vpn.ui.screens.stats.StatsViewModel_Factory;
import com.renrivio.vpn.ui.screens.stats.StatsViewModel_HiltModules;
import com.renrivio.vpn.ui.screens.welcome.WelcomeViewModel;
import com.renrivio.vpn.ui.screens.welcome.WelcomeViewModel_Factory;
import com.renrivio.vpn.ui.screens.welcome.WelcomeViewModel_HiltModules;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.internal.GeneratedComponent;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.LazyClassKeyMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import javax.inject.Provider;
import okhttp3.OkHttpClient;

/**
 * The app's dependency graph, written by hand in the style of Hilt's generated singleton component
 * (no annotation processor runs in this build). Java, because
 * HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint extends a package-private interface.
 */
public final class AppComponent implements GeneratedComponent {
  /**
   * Always returns the application context passed to the constructor.
   */
  final Provider<Context> contextProvider;
  /**
   * Assigned at its declaration, which runs before the constructor body, so it is ready when the
   * client factories below take it.
   */
  final Provider<OkHttpClient> okHttpClientProvider =
      DoubleCheck.provider(AppModule_ProvideOkHttpClientFactory.create());
  /**
   * Public because App and MainActivity read it directly instead of through injection.
   */
  public final Provider<SettingsRepository> settingsRepositoryProvider;
  final Provider<InstalledAppsProvider> installedAppsProvider;
  final Provider<RemnawaveClient> remnawaveClientProvider;
  final Provider<RemnawaveAdminClient> remnawaveAdminClientProvider;
  final Provider<ChatClient> chatClientProvider;
  final Provider<DeviceIdentity> deviceIdentityProvider;
  public final Provider<SubscriptionRepository> subscriptionRepositoryProvider;
  public final Provider<ProvisioningRepository> provisioningRepositoryProvider;
  public final Provider<AuthRepository> authRepositoryProvider;
  public final Provider<UpdateRepository> updateRepositoryProvider;

  /** One per process: App creates it and holds it. */
  public AppComponent(Context appContext) {
    contextProvider = InstanceFactory.create(appContext);
    // One SettingsRepository per component, created on first get(), so all screens and
    // repositories read the same settings.
    settingsRepositoryProvider = DoubleCheck.provider(() -> new SettingsRepository(appContext));
    // Not cached: each get() builds a new InstalledAppsProvider, which holds only the application
    // context.
    installedAppsProvider = () -> new InstalledAppsProvider(appContext);
    // All three network clients share the single OkHttpClient from okHttpClientProvider.
    remnawaveClientProvider = DoubleCheck.provider(RemnawaveClient_Factory.create(okHttpClientProvider));
    remnawaveAdminClientProvider =
        DoubleCheck.provider(RemnawaveAdminClient_Factory.create(okHttpClientProvider));
    chatClientProvider = DoubleCheck.provider(ChatClient_Factory.create(okHttpClientProvider));
    // settingsRepositoryProvider is assigned above; Java rejects reading a final field in the
    // constructor before it is assigned, so this ordering is enforced.
    deviceIdentityProvider =
        DoubleCheck.provider(DeviceIdentity_Factory.create(contextProvider, settingsRepositoryProvider));
    subscriptionRepositoryProvider = DoubleCheck.provider(
        SubscriptionRepository_Factory.create(remnawaveClientProvider, settingsRepositoryProvider));
    // Needs the admin client, device identity and settings, so it comes after all three.
    provisioningRepositoryProvider = DoubleCheck.provider(ProvisioningRepository_Factory.create(
        remnawaveAdminClientProvider, deviceIdentityProvider, settingsRepositoryProvider));
    authRepositoryProvider = DoubleCheck.provider(
        AuthRepository_Factory.create(remnawaveAdminClientProvider, settingsRepositoryProvider));
    // The update repository is also used by workerFactory and by three ViewModels, all sharing
    // this one instance.
    updateRepositoryProvider =
        DoubleCheck.provider(UpdateRepository_Factory.create(contextProvider, okHttpClientProvider));
  }

  /**
   * A new ActivityC on each call; it only refers back to this component, so cached objects are
   * shared by every activity.
   */
  public ActivityC activityComponent() { return new ActivityC(this); }

  /** HiltWorkerFactory's constructor is package-private; the public generated provider method builds it. */
  public HiltWorkerFactory workerFactory() {
    // Only UpdateCheckWorker is registered, keyed by class name; the assisted factory is built
    // once here and wrapped so every lookup returns it, and it holds updateRepositoryProvider.
    Map<String, Provider<WorkerAssistedFactory<? extends ListenableWorker>>> map =
        Collections.singletonMap(UpdateCheckWorker.class.getName(),
            InstanceFactory.<WorkerAssistedFactory<? extends ListenableWorker>>create(
                UpdateCheckWorker_AssistedFactory_Impl.create(
                    UpdateCheckWorker_Factory.create(updateRepositoryProvider)).get()));
    // Called each time App reads workManagerConfiguration, and each call makes a new
    // HiltWorkerFactory over a fresh map.
    return WorkerFactoryModule_ProvideFactoryFactory.provideFactory(map);
  }

  /**
   * HiltViewModelFactory asks the activity for this entry point to learn which ViewModels it
   * creates and how to build their component.
   */
  public static final class ActivityC implements GeneratedComponent, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint {
    private final AppComponent singletonC;
    ActivityC(AppComponent singletonC) { this.singletonC = singletonC; }

    /**
     * HiltViewModelFactory uses these keys to decide which classes it creates itself, so each
     * class in ViewModelC's map needs a key here; both lists hold the same 15 classes.
     */
    @Override public Map<Class<?>, Boolean> getViewModelKeys() {
      Map<String, Boolean> keys = new HashMap<>();
      keys.put(AppUpdateViewModel.class.getName(), AppUpdateViewModel_HiltModules_KeyModule_ProvideFactory.provide());
      keys.put(WelcomeViewModel.class.getName(), WelcomeViewModel_HiltModules.KeyModule.provide());
      keys.put(LoginViewModel.class.getName(), LoginViewModel_HiltModules.KeyModule.provide());
      keys.put(ActivationViewModel.class.getName(), ActivationViewModel_HiltModules_KeyModule_ProvideFactory.provide());
      keys.put(RegisterViewModel.class.getName(), RegisterViewModel_HiltModules.KeyModule.provide());
      keys.put(HomeViewModel.class.getName(), HomeViewModel_HiltModules.KeyModule.provide());
      keys.put(StatsViewModel.class.getName(), StatsViewModel_HiltModules.KeyModule.provide());
      keys.put(SettingsViewModel.class.getName(), SettingsViewModel_HiltModules.KeyModule.provide());
      keys.put(MoreViewModel.class.getName(), MoreViewModel_HiltModules.KeyModule.provide());
      keys.put(ChatViewModel.class.getName(), ChatViewModel_HiltModules.KeyModule.provide());
      keys.put(RoutingViewModel.class.getName(), RoutingViewModel_HiltModules_KeyModule_ProvideFactory.provide());
      keys.put(RoutingRulesViewModel.class.getName(), RoutingRulesViewModel_HiltModules_KeyModule_ProvideFactory.provide());
      keys.put(LogsViewModel.class.getName(), LogsViewModel_HiltModules_KeyModule_ProvideFactory.provide());
      keys.put(AdminViewModel.class.getName(), AdminViewModel_HiltModules_KeyModule_ProvideFactory.provide());
      keys.put(AdminThreadViewModel.class.getName(), AdminThreadViewModel_HiltModules_KeyModule_ProvideFactory.provide());
      // Keys are class-name strings, so the classes don't have to be loaded to build the map.
      return LazyClassKeyMap.of(keys);
    }
    /**
     * A new builder per request, so each ViewModel gets its own SavedStateHandle.
     */
    @Override public ViewModelComponentBuilder getViewModelComponentBuilder() { return new ViewModelCBuilder(singletonC); }
  }

  static final class ViewModelCBuilder implements ViewModelComponentBuilder {
    private final AppComponent singletonC;
    private SavedStateHandle savedStateHandle;
    ViewModelCBuilder(AppComponent singletonC) { this.singletonC = singletonC; }
    /**
     * Kept for build(); if this is never called, build passes a null handle on.
     */
    @Override public ViewModelComponentBuilder savedStateHandle(SavedStateHandle handle) { this.savedStateHandle = handle; return this; }
    /**
     * The lifecycle is accepted but neither stored nor passed to any ViewModel.
     */
    @Override public ViewModelComponentBuilder viewModelLifecycle(ViewModelLifecycle lifecycle) { return this; }
    @Override public ViewModelComponent build() { return new ViewModelC(singletonC, savedStateHandle); }
  }

  static final class ViewModelC implements GeneratedComponent, ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint {
    /**
     * Keyed by class name, matching the keys in getViewModelKeys.
     */
    private final Map<String, Provider<? extends ViewModel>> viewModels = new HashMap<>();

    ViewModelC(AppComponent c, SavedStateHandle handle) {
      // Each ViewModelC serves one creation, so ViewModels built from it receive the handle
      // captured by its builder.
      Provider<SavedStateHandle> handleProvider = InstanceFactory.create(handle);
      viewModels.put(AppUpdateViewModel.class.getName(), AppUpdateViewModel_Factory.create(c.updateRepositoryProvider));
      viewModels.put(WelcomeViewModel.class.getName(),
          WelcomeViewModel_Factory.create(c.provisioningRepositoryProvider, c.settingsRepositoryProvider));
      // Built directly, taking the shared auth repository at the time get() is called.
      viewModels.put(LoginViewModel.class.getName(),
          () -> new LoginViewModel(c.authRepositoryProvider.get()));
      viewModels.put(ActivationViewModel.class.getName(), ActivationViewModel_Factory.create(
          c.settingsRepositoryProvider, c.subscriptionRepositoryProvider, handleProvider));
      viewModels.put(RegisterViewModel.class.getName(),
          RegisterViewModel_Factory.create(c.authRepositoryProvider, handleProvider));
      viewModels.put(HomeViewModel.class.getName(), HomeViewModel_Factory.create(c.contextProvider,
          c.subscriptionRepositoryProvider, c.settingsRepositoryProvider, c.updateRepositoryProvider));
      viewModels.put(StatsViewModel.class.getName(), StatsViewModel_Factory.create(c.contextProvider));
      viewModels.put(SettingsViewModel.class.getName(),
          SettingsViewModel_Factory.create(c.settingsRepositoryProvider, c.updateRepositoryProvider));
      viewModels.put(MoreViewModel.class.getName(),
          MoreViewModel_Factory.create(c.settingsRepositoryProvider, c.authRepositoryProvider));
      viewModels.put(ChatViewModel.class.getName(),
          ChatViewModel_Factory.create(c.settingsRepositoryProvider, c.chatClientProvider));
      viewModels.put(RoutingViewModel.class.getName(),
          RoutingViewModel_Factory.create(c.settingsRepositoryProvider, c.installedAppsProvider));
      viewModels.put(RoutingRulesViewModel.class.getName(),
          RoutingRulesViewModel_Factory.create(c.contextProvider, c.settingsRepositoryProvider));
      // No dependencies, so the factory takes no providers.
      viewModels.put(LogsViewModel.class.getName(), LogsViewModel_Factory.create());
      viewModels.put(AdminViewModel.class.getName(),
          AdminViewModel_Factory.create(c.contextProvider, c.authRepositoryProvider, c.chatClientProvider));
      viewModels.put(AdminThreadViewModel.class.getName(),
          AdminThreadViewModel_Factory.create(handleProvider, c.chatClientProvider));
    }

    /**
     * The raw cast is needed because the map's values are Provider<? extends ViewModel> while the
     * interface expects Provider<ViewModel>.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override public Map<Class<?>, Provider<ViewModel>> getHiltViewModelMap() {
      return LazyClassKeyMap.of((Map) viewModels);
    }
    /**
     * Empty because no ViewModel here uses assisted injection.
     */
    @Override public Map<Class<?>, Object> getHiltViewModelAssistedMap() { return Collections.emptyMap(); }
  }
}
