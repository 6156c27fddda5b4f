/*
 * Adds RoutingRulesViewModel to two Dagger maps keyed by its class. This key is distinct from
 * RoutingViewModel's, although both classes share this package. BindsModule contributes the view
 * model as a ViewModel, and KeyModule contributes a boolean.
 */
package com.renrivio.vpn.ui.screens.routing;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RoutingRulesViewModel_HiltModules {
  private RoutingRulesViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RoutingRulesViewModel.class)
    public abstract ViewModel binds(RoutingRulesViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(RoutingRulesViewModel.class)
    public static boolean provide() {
      // The constant true only signals that the key exists.
      return true;
    }
  }
}
