/*
 * Builds a feedback email for the support sheet and reports when the sheet can close. sendMessage
 * does all its work in a coroutine on the IO dispatcher. It reads the app version and the
 * messaging token, then writes a zip in the external cache holding the logs, the device and app
 * details as JSON, both or neither. It then starts an ACTION_SEND intent whose recipient comes
 * from Remote Config, attaching the zip only when it has entries. Whether this succeeds or fails,
 * shouldDismiss becomes true; failures are logged and shown as a toast.
 */
package de.norlevo.octocam.ui.support

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.viewModelScope
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.ktx.remoteConfig
import de.norlevo.octocam.R
import de.norlevo.octocam.logging.TimberCacheTree
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import timber.log.Timber

class SupportBottomSheetDialogViewModel : ViewModel() {

    private val mutableShouldDismiss = MutableLiveData(false)
    /**
     * The value only ever moves from false to true, so observers see the initial false and then a
     * single true; later posts of true are filtered out.
     */
    val shouldDismiss: LiveData<Boolean> = mutableShouldDismiss.distinctUntilChanged()

    /**
     * The returned Job lets the caller wait for or cancel the send; the activity is used from the
     * IO thread throughout.
     */
    fun sendMessage(activity: Activity, message: String, includeLogs: Boolean, includeInfo: Boolean): Job =
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                val appVersionName = pInfo.versionName
                val appVersionCode = pInfo.versionCode
                val subject = "Feedback OctoCam $appVersionName"
                val fcmToken = try {
                    // Tasks.await blocks this IO thread until the token task finishes; if it
                    // fails, the literal "error" goes into the JSON so the message is still sent.
                    Tasks.await(FirebaseMessaging.getInstance().token)
                } catch (e: Exception) {
                    Timber.w(e)
                    "error"
                }

                // getUriForFile below only works if this directory is covered by the FileProvider
                // with authority packageName + ".provider"; otherwise it throws, which the outer
                // catch turns into the toast.
                val dir = File(activity.externalCacheDir, activity.getString(R.string.public_file_dir_name))
                dir.mkdir()
                // The name is fixed, and FileOutputStream truncates, so each send overwrites the
                // previous archive.
                val outFile = File(dir, "data.zip")
                val fileStream = FileOutputStream(outFile)
                val zipStream = ZipOutputStream(fileStream)
                // Only the path is needed for the URI, so it can be built before anything is
                // written to the file.
                val attachmentUri = FileProvider.getUriForFile(activity, activity.applicationContext.packageName + ".provider", outFile)
                // Counts written entries; it decides both how the streams are closed and whether
                // the archive is attached.
                var entryCount = 0

                if (includeLogs) {
                    zipStream.putNextEntry(ZipEntry("logs.log"))
                    // The writer encodes as UTF-8 and buffers; it is flushed rather than closed,
                    // because closing it would also close the zip stream before closeEntry.
                    zipStream.writer().apply {
                        write(TimberCacheTree.logs)
                        flush()
                    }
                    zipStream.closeEntry()
                    entryCount++
                }

                if (includeInfo) {
                    zipStream.putNextEntry(ZipEntry("phone_info.json"))
                    val phoneInfo = JSONObject()
                    phoneInfo.apply {
                        put("brand", Build.BRAND)
                        put("manufacturer", Build.MANUFACTURER)
                        // These are the system locales as BCP 47 tags, not the app's own
                        // resources, for example "de-DE,en-US".
                        put("languages", ConfigurationCompat.getLocales(Resources.getSystem().configuration).toLanguageTags())
                        put("model", Build.MODEL)
                        put("product", Build.PRODUCT)
                        put("display", Build.DISPLAY)
                        // joinToString separates with ", ", giving for example "arm64-v8a,
                        // armeabi-v7a".
                        put("supported_abis", Build.SUPPORTED_ABIS.joinToString())
                        put("supported_abis_32_bit", Build.SUPPORTED_32_BIT_ABIS.joinToString())
                        put("supported_abis_64_bit", Build.SUPPORTED_64_BIT_ABIS.joinToString())
                    }
                    val versionObj = JSONObject().apply {
                        put("sdk", Build.VERSION.SDK_INT)
                        put("release", Build.VERSION.RELEASE)
                        // PREVIEW_SDK_INT and SECURITY_PATCH exist only from API 23, so older
                        // devices omit both keys.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            put("preview_sdk", Build.VERSION.PREVIEW_SDK_INT)
                            put("security_patch", Build.VERSION.SECURITY_PATCH)
                        }
                    }
                    phoneInfo.put("version", versionObj)
                    val appObj = JSONObject().apply {
                        put("version_name", appVersionName)
                        put("version_code", appVersionCode)
                        // Without a signed-in user the id is stored as an empty string.
                        put("appid", Firebase.auth.currentUser?.uid ?: "")
                        put("fcmtoken", fcmToken)
                    }

                    val localeObj = JSONObject().apply {
                        // These are three-letter ISO codes; a German locale in Germany gives "deu"
                        // and "DEU".
                        put("language", Locale.getDefault().isO3Language)
                        put("country", Locale.getDefault().isO3Country)
                    }
                    // The resulting document is {"phone": {..., "version": {...}}, "app": {...},
                    // "locale": {...}}.
                    val info = JSONObject().apply {
                        put("phone", phoneInfo)
                        put("app", appObj)
                        put("locale", localeObj)
                    }
                    zipStream.writer().apply {
                        write(info.toString())
                        flush()
                    }
                    zipStream.closeEntry()
                    entryCount++
                }

                // Must happen before sending so the archive is complete when the receiving app
                // reads it. A zip without entries is not finished, as older Androids refuse that.
                if (entryCount > 0) zipStream.close() else fileStream.close()

                val email = Firebase.remoteConfig.getString("contact_email")
                val intent = Intent(Intent.ACTION_SEND)
                // This MIME type limits the receivers to email clients.
                intent.type = "message/rfc822"
                intent.putExtra(Intent.EXTRA_SUBJECT, subject)
                intent.putExtra(Intent.EXTRA_TEXT, message)
                // EXTRA_EMAIL takes a String array, even for one recipient.
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
                // Only attach the archive if at least one entry was written
                if (entryCount > 0) intent.putExtra(Intent.EXTRA_STREAM, attachmentUri)
                // There is no chooser, so if no app handles the intent, the exception reaches the
                // catch below.
                activity.startActivity(intent)
            } catch (e: Exception) {
                Timber.e(e)
                // This runs on an IO thread, and a toast needs the main thread.
                activity.runOnUiThread { Toast.makeText(activity, "Something went wrong", Toast.LENGTH_SHORT).show() }
            } finally {
                // postValue is needed off the main thread, and this runs on both paths, so the
                // sheet closes even after an error.
                mutableShouldDismiss.postValue(true)
            }
        }
}
