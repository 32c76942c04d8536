package com.belrilix.app

import android.app.Application
import com.belrilix.app.data.AppPreferences
import com.belrilix.app.domain.backup.BackupManager
import com.belrilix.app.domain.client.ClientRepository
import com.belrilix.app.domain.config.CloudConfigRepository
import com.belrilix.app.domain.proxy.ProxyEngine
import com.belrilix.app.domain.proxy.ProxyServiceLauncher
import com.belrilix.app.domain.server.ServerOrchestrator
import com.belrilix.app.domain.share.CredentialsDeepLinkBus
import com.belrilix.app.domain.support.SupportNotifier
import com.belrilix.app.domain.support.SupportOpenBus
import com.belrilix.app.domain.support.SupportRepository
import com.belrilix.app.viewmodel.profile.ProfileViewModel
import com.belrilix.app.viewmodel.proxy.ProxyViewModel
import com.belrilix.app.viewmodel.server.ServerSetupViewModel
import com.belrilix.app.viewmodel.server.ServerViewModel
import com.belrilix.app.viewmodel.settings.SettingsViewModel
import com.belrilix.app.viewmodel.support.SupportViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.module.dsl.onClose
import org.koin.core.module.dsl.viewModel
import org.koin.core.module.dsl.withOptions
import org.koin.dsl.module

open class BelriLixApp : Application() {
    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@BelriLixApp)
            modules(appModule)
        }
    }
}

/** Everything the app injects: each part adds its definitions here. */
val appModule = module {
    single { CredentialsDeepLinkBus() }
    single { SupportOpenBus() }
    single { AppPreferences(androidContext()) } withOptions { onClose { it?.close() } }
    single { BackupManager(get()) }
    single { ClientRepository(androidContext(), get()) }
    single { CloudConfigRepository(get(), get()) }
    single { ProxyEngine(androidContext()) }
    single { ProxyServiceLauncher(androidContext()) }
    viewModel { ProxyViewModel(get(), get(), get()) }
    single { ServerOrchestrator(get(), get()) }
    viewModel { ServerViewModel(get()) }
    viewModel { ServerSetupViewModel(get(), androidContext()) }
    viewModel { SettingsViewModel(androidContext(), get(), get(), get(), get()) }
    single { SupportRepository(androidContext(), get()) }
    single { SupportNotifier(androidContext()) }
    viewModel { SupportViewModel(get(), get(), get()) }
    // The activity's SettingsViewModel comes as a parameter: get() would build a second one.
    viewModel { params -> ProfileViewModel(get(), get(), params.get()) }
}
