/*
 * Builds ChatViewModel from a SettingsRepository provider and a ChatClient provider. get()
 * resolves settings first, then the chat client, and hands both to newInstance, which calls the
 * constructor.
 */
package com.renrivio.vpn.ui.screens.chat;

import com.renrivio.vpn.data.chat.ChatClient;
import com.renrivio.vpn.data.repository.SettingsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChatViewModel_Factory implements Factory<ChatViewModel> {
  private final Provider<SettingsRepository> settingsProvider;

  private final Provider<ChatClient> chatProvider;

  public ChatViewModel_Factory(Provider<SettingsRepository> settingsProvider,
      Provider<ChatClient> chatProvider) {
    this.settingsProvider = settingsProvider;
    this.chatProvider = chatProvider;
  }

  @Override
  public ChatViewModel get() {
    return newInstance(settingsProvider.get(), chatProvider.get());
  }

  /**
   * Equivalent to the public constructor; it only stores the providers, so neither dependency is
   * resolved until get() is called.
   */
  public static ChatViewModel_Factory create(Provider<SettingsRepository> settingsProvider,
      Provider<ChatClient> chatProvider) {
    return new ChatViewModel_Factory(settingsProvider, chatProvider);
  }

  public static ChatViewModel newInstance(SettingsRepository settings, ChatClient chat) {
    return new ChatViewModel(settings, chat);
  }
}
