/*
 * Builds AdminViewModel from three providers, for an Android Context, an AuthRepository and a
 * ChatClient. get() resolves them in that order on every call and passes the results to
 * newInstance. create() and the constructor only store the providers.
 */
package com.renrivio.vpn.ui.screens.admin;

import android.content.Context;

import com.renrivio.vpn.data.auth.AuthRepository;
import com.renrivio.vpn.data.chat.ChatClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AdminViewModel_Factory implements Factory<AdminViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<ChatClient> chatProvider;

  public AdminViewModel_Factory(Provider<Context> contextProvider,
      Provider<AuthRepository> authProvider, Provider<ChatClient> chatProvider) {
    this.contextProvider = contextProvider;
    this.authProvider = authProvider;
    this.chatProvider = chatProvider;
  }

  @Override
  public AdminViewModel get() {
    return newInstance(contextProvider.get(), authProvider.get(), chatProvider.get());
  }

  public static AdminViewModel_Factory create(Provider<Context> contextProvider,
      Provider<AuthRepository> authProvider, Provider<ChatClient> chatProvider) {
    return new AdminViewModel_Factory(contextProvider, authProvider, chatProvider);
  }

  /**
   * A static path to the constructor for callers that already hold the dependencies; it adds no
   * checks of its own, so its arguments reach the constructor unchanged.
   */
  public static AdminViewModel newInstance(Context context, AuthRepository auth,
      ChatClient chat) {
    return new AdminViewModel(context, auth, chat);
  }
}
