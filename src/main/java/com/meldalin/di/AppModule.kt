/*
 * Declares the Koin singletons: a Session, the API built from it, the service over that API, and
 * two objects built from the context plus singletons resolved with get().
 */
package com.meldalin.di

import com.meldalin.sdk.api.ApiConfig
import com.meldalin.sdk.api.service.MeldalinService
import com.meldalin.sdk.utils.Session
import com.meldalin.utils.MeldalinApp
import com.meldalin.utils.ViewModelProviderFactory
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val appModule = module {
    single { Session(androidContext()) }
    single { ApiConfig.createApi(get()) }
    single { MeldalinService(get()) }
    single { MeldalinApp(androidContext(), get(), get()) }
    single { ViewModelProviderFactory(androidApplication(), get(), get()) }
}
