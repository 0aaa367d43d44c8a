/*
 * Keeps the app settings as one JSON string in private shared preferences, decoded with Moshi, and
 * mirrors them into LiveData so observers see changes. init must run before value is read or
 * written, because the preferences handle is lateinit. A read falls back to defaults when nothing
 * is stored. A write persists and posts only when the new settings differ from the current ones.
 * update runs its read-modify-write under a lock.
 */
package de.norlevo.octocam.repository

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.distinctUntilChanged
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import de.norlevo.octocam.models.OctoCamSettings
import timber.log.Timber

object OctoCamSettingsRepository {

    /**
     * The same key names both the preferences file and the single entry inside it.
     */
    private const val KEY_PREFS = "octocam_settings"

    private val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
    private val jsonAdapter: JsonAdapter<OctoCamSettings> = moshi.adapter(OctoCamSettings::class.java)
    private val mutableLiveData = MutableLiveData<OctoCamSettings>()
    /**
     * Every read of value posts again, so distinctUntilChanged keeps repeated equal settings from
     * reaching observers.
     */
    val liveValue: LiveData<OctoCamSettings> = mutableLiveData.distinctUntilChanged()
    private lateinit var sharedPrefs: SharedPreferences

    private val defaults = OctoCamSettings()

    var value: OctoCamSettings
        get() = sharedPrefs.getString(KEY_PREFS, null)?.let {
            // A stored string that decodes to null yields defaults, which are still posted, while
            // a missing key returns defaults without posting.
            jsonAdapter.fromJson(it) ?: defaults
        }?.also {
            mutableLiveData.postValue(it) // Keep live data in sync with the stored value
        } ?: defaults
        set(new) {
            // This comparison reads the stored settings again, which also posts them to the live
            // data.
            if (new != value) {
                Timber.i("New settings: $new")
                sharedPrefs.edit {
                    putString(KEY_PREFS, jsonAdapter.toJson(new))
                }
                // postValue delivers on the main thread later, so observers may see the change
                // after the setter returns.
                mutableLiveData.postValue(new)
            }
        }

    fun init(context: Context) {
        sharedPrefs = context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE)
    }

    @Synchronized
    fun update(update: (OctoCamSettings) -> OctoCamSettings) {
        // Read, transform and write happen under one lock, so concurrent updates keep each other's changes.
        value = update(value)
    }
}
