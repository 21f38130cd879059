package com.meldalin.utils

/**
 * State of a request posted to the screen: [status], the [data] on success, the [errorMessage]
 * on error.
 */
class StateData<T> {

    var status: DataStatus? = null
        private set

    var data: T? = null
        private set

    var errorMessage: String? = null
        private set

    fun success(data: T): StateData<T> {
        status = DataStatus.SUCCESS
        this.data = data
        errorMessage = null
        return this
    }

    fun error(message: String): StateData<T> {
        status = DataStatus.ERROR
        data = null
        errorMessage = message
        return this
    }
}

enum class DataStatus {
    SUCCESS,
    ERROR,
    LOADING
}
