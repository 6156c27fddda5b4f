/*
 * Registers ActivationViewModel under a lazy class key in two map multibindings: BindsModule
 * contributes the instance upcast to ViewModel, and KeyModule contributes the constant true.
 */
package com.renrivio.vpn.ui.screens.activation;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ActivationViewModel_HiltModules {
  private ActivationViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The abstract method has no body; Dagger builds the binding from its signature and uses the
     * parameter type as the source.
     */
    @Binds
    @IntoMap
    @LazyClassKey(ActivationViewModel.class)
    public abstract ViewModel binds(ActivationViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ActivationViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
