/*
 * Registers the UpdateCheckWorker assisted factory in a map keyed by the worker's fully qualified
 * class name, so a lookup by that name finds this factory.
 */
package com.renrivio.vpn.data.update;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface UpdateCheckWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.renrivio.vpn.data.update.UpdateCheckWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      UpdateCheckWorker_AssistedFactory factory);
}
