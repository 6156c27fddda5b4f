/*
 * Registers AdminThreadViewModel in two map multibindings under the lazy key
 * AdminThreadViewModel.class: BindsModule maps it to the instance as a ViewModel, and KeyModule
 * maps it to true.
 */
package com.renrivio.vpn.ui.screens.admin;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AdminThreadViewModel_HiltModules {
  private AdminThreadViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AdminThreadViewModel.class)
    public abstract ViewModel binds(AdminThreadViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AdminThreadViewModel.class)
    public static boolean provide() {
      // The constant is the whole contribution; the method is static and has no dependencies, so
      // Dagger can call it without a KeyModule instance.
      return true;
    }
  }
}
