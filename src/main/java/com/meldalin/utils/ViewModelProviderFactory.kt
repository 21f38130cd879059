/*
 * Builds each supported view model by testing the requested class against four known classes in
 * order, passing every one the same application, service and session. A class that matches none
 * ends in an IllegalArgumentException naming it.
 */
package com.meldalin.utils

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.meldalin.sdk.api.service.MeldalinService
import com.meldalin.sdk.utils.Session
import com.meldalin.ui.main.MainViewModel
import com.meldalin.ui.offers.list.PromoListViewModel
import com.meldalin.ui.register.code.RegisterCodeViewModel
import com.meldalin.ui.register.password.RegisterPasswordViewModel

/**
 * Creates the screen view models with the application, the backend service and the session.
 */
class ViewModelProviderFactory(
    private val application: Application,
    private val meldalinService: MeldalinService,
    private val session: Session
) : ViewModelProvider.Factory {

    /**
     * Each cast holds because its branch matched modelClass.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when {
            // isAssignableFrom is true when modelClass is MainViewModel or one of its supertypes,
            // so a request for ViewModel itself stops here and gets a MainViewModel.
            modelClass.isAssignableFrom(MainViewModel::class.java) ->
                MainViewModel(application, meldalinService, session) as T
            modelClass.isAssignableFrom(RegisterCodeViewModel::class.java) ->
                RegisterCodeViewModel(application, meldalinService, session) as T
            modelClass.isAssignableFrom(RegisterPasswordViewModel::class.java) ->
                RegisterPasswordViewModel(application, meldalinService, session) as T
            modelClass.isAssignableFrom(PromoListViewModel::class.java) ->
                PromoListViewModel(application, meldalinService, session) as T
            else -> throw IllegalArgumentException("Unknown ViewModel class: " + modelClass.name)
        }
    }
}
