/*
 * Enters LogsViewModel into two Dagger multibinding maps keyed by its class. BindsModule maps the
 * key to the view model as a ViewModel, and KeyModule maps the same key to a boolean.
 */
package com.renrivio.vpn.ui.screens.logs;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class LogsViewModel_HiltModules {
  private LogsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(LogsViewModel.class)
    public abstract ViewModel binds(LogsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(LogsViewModel.class)
    public static boolean provide() {
      // Always true, so the entry records only that the key exists.
      return true;
    }
  }
}
