/*
 * Enters RoutingViewModel into two Dagger multibinding maps under its own class key. BindsModule
 * maps that key to the view model typed as ViewModel, and KeyModule maps it to a boolean.
 */
package com.renrivio.vpn.ui.screens.routing;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RoutingViewModel_HiltModules {
  private RoutingViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RoutingViewModel.class)
    public abstract ViewModel binds(RoutingViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(RoutingViewModel.class)
    public static boolean provide() {
      // Constant true, so the entry signals presence only.
      return true;
    }
  }
}
