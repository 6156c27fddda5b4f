/*
 * Registers StatsViewModel in Dagger's map of ViewModel bindings, keyed by its class.
 */
package com.renrivio.vpn.ui.screens.stats;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class StatsViewModel_HiltModules {
  private StatsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Abstract binding: Dagger fills the map value with the injected StatsViewModel, so no method
     * body or module instance is needed.
     */
    @Binds
    @IntoMap
    @LazyClassKey(StatsViewModel.class)
    public abstract ViewModel binds(StatsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Puts true under the same class key, marking StatsViewModel as bound without building one.
     */
    @Provides
    @IntoMap
    @LazyClassKey(StatsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
