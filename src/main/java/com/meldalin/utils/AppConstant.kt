package com.meldalin.utils

object AppConstant {
    /** Location request tag: the position is wanted for the current ride. */
    const val GET_CURRENT_RIDE = "GET_CURRENT_RIDE"
}
