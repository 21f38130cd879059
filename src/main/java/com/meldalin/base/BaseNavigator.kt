package com.meldalin.base

/**
 * Marker for the callbacks a view model makes to its screen.
 */
interface BaseNavigator
