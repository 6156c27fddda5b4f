/*
 * Builds UpdateCheckWorker objects by combining arguments supplied at run time, the Context and
 * the WorkerParameters, with an UpdateRepository resolved from the held provider. It cannot
 * implement the no-argument Factory get, because the worker needs those arguments. The assisted
 * factory implementation supplies them when it calls get.
 */
package com.renrivio.vpn.data.update;

import android.content.Context;

import androidx.work.WorkerParameters;

import javax.inject.Provider;

public final class UpdateCheckWorker_Factory {
  private final Provider<UpdateRepository> updatesProvider;

  public UpdateCheckWorker_Factory(Provider<UpdateRepository> updatesProvider) {
    this.updatesProvider = updatesProvider;
  }

  public UpdateCheckWorker get(Context context, WorkerParameters params) {
    return newInstance(context, params, updatesProvider.get());
  }

  public static UpdateCheckWorker_Factory create(Provider<UpdateRepository> updatesProvider) {
    return new UpdateCheckWorker_Factory(updatesProvider);
  }

  public static UpdateCheckWorker newInstance(Context context, WorkerParameters params,
      UpdateRepository updates) {
    return new UpdateCheckWorker(context, params, updates);
  }
}
