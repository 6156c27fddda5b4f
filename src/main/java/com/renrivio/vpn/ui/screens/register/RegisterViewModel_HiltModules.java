/*
 * Registers RegisterViewModel under its class key in two Dagger maps. BindsModule supplies the
 * view model as a ViewModel entry, and KeyModule supplies a boolean entry for the same key.
 */
package com.renrivio.vpn.ui.screens.register;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RegisterViewModel_HiltModules {
  private RegisterViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RegisterViewModel.class)
    public abstract ViewModel binds(RegisterViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(RegisterViewModel.class)
    public static boolean provide() {
      // Always true, so this entry adds nothing beyond the key itself.
      return true;
    }
  }
}
