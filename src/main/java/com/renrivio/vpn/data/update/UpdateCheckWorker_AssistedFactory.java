/*
 * Declares the assisted factory through which the worker framework obtains UpdateCheckWorker
 * instances.
 */
package com.renrivio.vpn.data.update;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface UpdateCheckWorker_AssistedFactory extends
    WorkerAssistedFactory<UpdateCheckWorker> {
}
