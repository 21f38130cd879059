package com.meldalin.sdk.extensions

/**
 * Outcome of a backend call. Not sealed: `when` statements may list only the cases they handle.
 */
abstract class Result<out T> {

    class Success<out T>(val data: T) : Result<T>()

    class Failure(val exception: Exception) : Result<Nothing>()

    object Loading : Result<Nothing>()

    object Error : Result<Nothing>()
}
