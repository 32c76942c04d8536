/*
 * Gives a component a deferred way to get CloudConfigRepository from its Koin scope.
 */
package com.belrilix.app.service

import android.content.ComponentCallbacks

import com.belrilix.app.domain.config.CloudConfigRepository

import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Nothing is resolved until the lambda is called, and every call looks it up again with the given
 * qualifier and params.
 */
@OptIn(KoinInternalApi::class)
internal fun ComponentCallbacks.cloudConfigProvider(
    qualifier: Qualifier?,
    params: (() -> ParametersHolder)?,
): () -> CloudConfigRepository = { getKoinScope().get<CloudConfigRepository>(qualifier, params) }
