/*
 * Supplies RemnawaveClient objects to Dagger around an OkHttpClient taken from the stored
 * provider. create only wraps the provider, and nothing is resolved until get runs; get then
 * passes the client to newInstance, which calls the constructor.
 */
package com.renrivio.vpn.data.remote;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class RemnawaveClient_Factory implements Factory<RemnawaveClient> {
  private final Provider<OkHttpClient> httpProvider;

  public RemnawaveClient_Factory(Provider<OkHttpClient> httpProvider) {
    this.httpProvider = httpProvider;
  }

  @Override
  public RemnawaveClient get() {
    return newInstance(httpProvider.get());
  }

  public static RemnawaveClient_Factory create(Provider<OkHttpClient> httpProvider) {
    return new RemnawaveClient_Factory(httpProvider);
  }

  public static RemnawaveClient newInstance(OkHttpClient http) {
    return new RemnawaveClient(http);
  }
}
