/*
 * Registers ChatViewModel in two map multibindings keyed lazily by its class: BindsModule supplies
 * the instance as a ViewModel, and KeyModule supplies true.
 */
package com.renrivio.vpn.ui.screens.chat;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ChatViewModel_HiltModules {
  private ChatViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ChatViewModel.class)
    public abstract ViewModel binds(ChatViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ChatViewModel.class)
    public static boolean provide() {
      // As a static @Provides method, Dagger can call it without creating KeyModule, whose
      // constructor is private.
      return true;
    }
  }
}
