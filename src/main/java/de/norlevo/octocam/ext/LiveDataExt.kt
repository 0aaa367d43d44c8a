package de.norlevo.octocam.ext

import androidx.lifecycle.MutableLiveData

/**
 * Posts the update applied to the current value; nothing is posted while there is no value.
 */
fun <T> MutableLiveData<T>.postStateUpdate(update: T.() -> T) {
    value?.let { postValue(it.update()) }
}
