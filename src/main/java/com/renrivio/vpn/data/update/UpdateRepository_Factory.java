/*
 * Supplies UpdateRepository objects to Dagger from an Android Context and an OkHttpClient, each
 * behind its own Provider. create stores the providers. get resolves both on every call and passes
 * them to newInstance, which calls the constructor with the context first and the client second.
 */
package com.renrivio.vpn.data.update;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class UpdateRepository_Factory implements Factory<UpdateRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> httpProvider;

  public UpdateRepository_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpProvider) {
    this.contextProvider = contextProvider;
    this.httpProvider = httpProvider;
  }

  @Override
  public UpdateRepository get() {
    return newInstance(contextProvider.get(), httpProvider.get());
  }

  public static UpdateRepository_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpProvider) {
    return new UpdateRepository_Factory(contextProvider, httpProvider);
  }

  public static UpdateRepository newInstance(Context context, OkHttpClient http) {
    return new UpdateRepository(context, http);
  }
}
