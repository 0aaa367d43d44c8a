package de.norlevo.octocam.ext

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData

/**
 * Posts the update to the main thread and applies it there to the value current at that time, so
 * that updates posted one after another all take effect; nothing changes while there is no value.
 */
fun <T> MutableLiveData<T>.postStateUpdate(update: T.() -> T) {
    Handler(Looper.getMainLooper()).post { value?.let { value = it.update() } }
}
