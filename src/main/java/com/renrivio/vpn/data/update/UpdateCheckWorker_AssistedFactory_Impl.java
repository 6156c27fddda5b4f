/*
 * Implements the UpdateCheckWorker assisted factory by delegating to UpdateCheckWorker_Factory,
 * which adds the injected UpdateRepository to the context and parameters supplied at run time.
 * Both static methods wrap one new instance in an InstanceFactory, so every lookup through the
 * returned provider yields that same factory object.
 */
package com.renrivio.vpn.data.update;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class UpdateCheckWorker_AssistedFactory_Impl implements UpdateCheckWorker_AssistedFactory {
  private final UpdateCheckWorker_Factory delegateFactory;

  UpdateCheckWorker_AssistedFactory_Impl(UpdateCheckWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public UpdateCheckWorker create(Context context, WorkerParameters workerParams) {
    return delegateFactory.get(context, workerParams);
  }

  public static Provider<UpdateCheckWorker_AssistedFactory> create(
      UpdateCheckWorker_Factory delegateFactory) {
    return InstanceFactory.create(new UpdateCheckWorker_AssistedFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<UpdateCheckWorker_AssistedFactory> createFactoryProvider(
      UpdateCheckWorker_Factory delegateFactory) {
    return InstanceFactory.create(new UpdateCheckWorker_AssistedFactory_Impl(delegateFactory));
  }
}
