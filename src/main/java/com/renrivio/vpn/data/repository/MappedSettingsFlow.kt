package com.renrivio.vpn.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect call collects upstream again with a new TransformingCollector, so collectors share
 * no transformation state.
 */
class MappedSettingsFlow<T>(
    private val upstream: Flow<T>,
    private val repository: SettingsRepository,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(TransformingCollector(collector, repository))
    }
}
