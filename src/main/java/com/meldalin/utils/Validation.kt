package com.meldalin.utils

object Validation {

    /** True when [name] has a non-blank character. */
    fun isValidName(name: String): Boolean = name.isNotBlank()

    /** True when [password] has at least 6 characters. */
    fun isValidPassword(password: String): Boolean = password.length >= 6

    fun isMatchPassword(password: String, confirmPassword: String): Boolean =
        password == confirmPassword
}
