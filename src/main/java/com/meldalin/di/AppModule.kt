package com.meldalin.di

import com.meldalin.sdk.api.ApiConfig
import com.meldalin.sdk.api.service.MeldalinService
import com.meldalin.sdk.utils.Session
import com.meldalin.ui.main.MainViewModel
import com.meldalin.ui.offers.list.PromoListViewModel
import com.meldalin.ui.register.code.RegisterCodeViewModel
import com.meldalin.ui.register.password.RegisterPasswordViewModel
import com.meldalin.utils.MeldalinApp
import com.meldalin.utils.ViewModelProviderFactory
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val appModule = module {
    single { Session(androidContext()) }
    single { ApiConfig.createApi(get()) }
    single { MeldalinService(get()) }
    single { MeldalinApp(androidContext(), get(), get()) }
    single { ViewModelProviderFactory(androidApplication(), get(), get()) }

    viewModel { MainViewModel(androidApplication(), get(), get()) }
    viewModel { RegisterCodeViewModel(androidApplication(), get(), get()) }
    viewModel { RegisterPasswordViewModel(androidApplication(), get(), get()) }
    viewModel { PromoListViewModel(androidApplication(), get(), get()) }
}
