/*
 * Gives a component a deferred way to get AppPreferences from its Koin scope.
 */
package com.belrilix.app.service

import android.content.ComponentCallbacks

import com.belrilix.app.data.AppPreferences

import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Each call of the returned lambda does a fresh scope lookup with the qualifier and params passed
 * in.
 */
@OptIn(KoinInternalApi::class)
internal fun ComponentCallbacks.appPreferencesProvider(
    qualifier: Qualifier?,
    params: (() -> ParametersHolder)?,
): () -> AppPreferences = { getKoinScope().get<AppPreferences>(qualifier, params) }
