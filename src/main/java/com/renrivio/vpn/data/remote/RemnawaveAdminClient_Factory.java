/*
 * Supplies RemnawaveAdminClient objects to Dagger, each wrapping an OkHttpClient taken from the
 * stored provider. get resolves that provider again on each call and hands the result to
 * newInstance, which is the only place in this class that calls the constructor.
 */
package com.renrivio.vpn.data.remote;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class RemnawaveAdminClient_Factory implements Factory<RemnawaveAdminClient> {
  private final Provider<OkHttpClient> httpProvider;

  public RemnawaveAdminClient_Factory(Provider<OkHttpClient> httpProvider) {
    this.httpProvider = httpProvider;
  }

  @Override
  public RemnawaveAdminClient get() {
    return newInstance(httpProvider.get());
  }

  public static RemnawaveAdminClient_Factory create(Provider<OkHttpClient> httpProvider) {
    return new RemnawaveAdminClient_Factory(httpProvider);
  }

  public static RemnawaveAdminClient newInstance(OkHttpClient http) {
    return new RemnawaveAdminClient(http);
  }
}
