package com.meldalin.ui.offers.list

import com.meldalin.base.BaseNavigator

/**
 * Callbacks from PromoListViewModel to the offers screen (none yet: results go through LiveData).
 */
interface PromoListNavigator : BaseNavigator
