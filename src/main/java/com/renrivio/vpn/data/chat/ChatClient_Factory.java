/*
 * Supplies ChatClient objects to Dagger, each built around an OkHttpClient that get takes from the
 * held provider at call time; newInstance skips the provider for callers that already hold a
 * client.
 */
package com.renrivio.vpn.data.chat;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class ChatClient_Factory implements Factory<ChatClient> {
  private final Provider<OkHttpClient> httpProvider;

  public ChatClient_Factory(Provider<OkHttpClient> httpProvider) {
    this.httpProvider = httpProvider;
  }

  @Override
  public ChatClient get() {
    return newInstance(httpProvider.get());
  }

  public static ChatClient_Factory create(Provider<OkHttpClient> httpProvider) {
    return new ChatClient_Factory(httpProvider);
  }

  public static ChatClient newInstance(OkHttpClient http) {
    return new ChatClient(http);
  }
}
