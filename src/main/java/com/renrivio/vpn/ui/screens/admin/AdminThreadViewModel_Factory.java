/*
 * Builds AdminThreadViewModel from a SavedStateHandle provider and a ChatClient provider. get()
 * resolves both, saved state first, and passes them to newInstance, which calls the constructor.
 */
package com.renrivio.vpn.ui.screens.admin;

import androidx.lifecycle.SavedStateHandle;

import com.renrivio.vpn.data.chat.ChatClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AdminThreadViewModel_Factory implements Factory<AdminThreadViewModel> {
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<ChatClient> chatProvider;

  public AdminThreadViewModel_Factory(Provider<SavedStateHandle> savedStateProvider,
      Provider<ChatClient> chatProvider) {
    this.savedStateProvider = savedStateProvider;
    this.chatProvider = chatProvider;
  }

  @Override
  public AdminThreadViewModel get() {
    // Providers are resolved on every get(), so two calls yield two distinct view models even when
    // both receive the same ChatClient.
    return newInstance(savedStateProvider.get(), chatProvider.get());
  }

  public static AdminThreadViewModel_Factory create(Provider<SavedStateHandle> savedStateProvider,
      Provider<ChatClient> chatProvider) {
    return new AdminThreadViewModel_Factory(savedStateProvider, chatProvider);
  }

  public static AdminThreadViewModel newInstance(SavedStateHandle savedState, ChatClient chat) {
    return new AdminThreadViewModel(savedState, chat);
  }
}
