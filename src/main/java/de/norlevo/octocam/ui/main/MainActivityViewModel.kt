/*
 * Keeps the main screen's state in one MediatorLiveData that merges repository settings, a
 * registered service-state stream and stream start/stop notices, each applied as a copy of
 * UiState. Views observe state.
 */
package de.norlevo.octocam.ui.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import de.norlevo.octocam.ext.postStateUpdate
import de.norlevo.octocam.models.OctoCamSettings
import de.norlevo.octocam.models.ServiceState
import de.norlevo.octocam.repository.OctoCamSettingsRepository
import timber.log.Timber

class MainActivityViewModel : ViewModel() {

    private val mutableState = MediatorLiveData<UiState>().apply {
        value = UiState()
    }

    /**
     * The identity map exposes a read-only view, and sources are only observed while state has an
     * active observer.
     */
    val state: LiveData<UiState> = mutableState.map { it }

    init {
        mutableState.addSource(OctoCamSettingsRepository.liveValue) { s -> mutableState.postStateUpdate { copy(settings = s) } }
    }

    /**
     * Each call passes a new observer, so adding the same LiveData twice makes addSource throw.
     */
    fun registerServiceState(liveData: LiveData<ServiceState>) {
        mutableState.addSource(liveData) {
            mutableState.postStateUpdate {
                Timber.i("Service state: $it")
                copy(serviceState = it)
            }
        }
    }

    fun notifyServiceStopped() {
        mutableState.postStateUpdate {
            copy(streamActive = false)
        }
    }

    fun notifyServiceStarted() {
        mutableState.postStateUpdate {
            copy(streamActive = true)
        }
    }

    /**
     * The settings default is read from the repository whenever a UiState is built, so the first
     * state already holds current settings.
     */
    data class UiState(
        val streamActive: Boolean = false,
        val settings: OctoCamSettings = OctoCamSettingsRepository.value,
        val serviceState: ServiceState? = null
    )
}
