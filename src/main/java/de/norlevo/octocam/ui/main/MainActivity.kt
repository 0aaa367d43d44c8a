/*
 * Hosts the Compose screen and keeps the activity bound to MainService while it is started.
 * onStart either asks for permissions or starts and binds the service. On connection, the binder
 * receives preview updates from the UI and hands its service state to the view model, and onStop
 * unbinds again. The callbacks given to MainActivityUi send start, stop, light and dialog actions
 * through this activity and its binder.
 */
package de.norlevo.octocam.ui.main

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProvider
import de.norlevo.octocam.ext.allPermissionsGranted
import de.norlevo.octocam.ext.getRequiredPermissions
import de.norlevo.octocam.server.service.MainService
import de.norlevo.octocam.server.service.MainServiceBinder
import de.norlevo.octocam.ui.instructions.InstructionsBottomSheetDialog
import de.norlevo.octocam.ui.support.SupportBottomSheetDialog
import de.norlevo.octocam.ui.theme.OctoCamTheme
import timber.log.Timber

@ExperimentalAnimationApi
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * onRequestPermissionsResult ignores any result that does not carry this code.
         */
        private const val REQUEST_CODE_PERMISSIONS = 10
    }

    /**
     * Set on connect and cleared only on disconnect. While it is null, the safe calls in
     * setLightOn and stopAndUnbindService do nothing.
     */
    private var service: MainServiceBinder? = null
    /**
     * The callbacks are method references, so the UI can be built when the activity is
     * constructed, before any service is bound.
     */
    private val ui = MainActivityUi(
        ::startAndBindService,
        ::stopAndUnbindService,
        ::showInstructions,
        ::sendFeedback,
        ::setLightOn
    )

    /**
     * Created on first access, in setContent or in a connection callback.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(MainActivityViewModel::class.java) }

    private val connection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            Timber.i("Service connected")
            this@MainActivity.service = service as MainServiceBinder
            // Reads the field rather than the parameter, so previews are dropped once the service
            // disconnects. The observer of an earlier connection is removed, so each preview is bound once.
            ui.preview.removeObservers(this@MainActivity)
            ui.preview.observe(this@MainActivity, {
                this@MainActivity.service?.bindPreview(it)
            })
            // If serviceState is null, the view model is told the service started but gets no
            // state to register.
            viewModel.notifyServiceStarted()
            this@MainActivity.service?.serviceState?.let {
                viewModel.registerServiceState(it)
            }
        }

        // Android calls this only when the connection is lost unexpectedly, not after
        // unbindService. Because of that, unbindService reports the stop to the view model itself.
        override fun onServiceDisconnected(className: ComponentName) {
            Timber.i("Service disconnected")
            viewModel.notifyServiceStopped()
            service = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the screen on while this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            OctoCamTheme {
                ui.Screen(viewModel)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // When permissions are missing, this starts the request. A granted result then comes back
        // through startAndBindService.
        startAndBindService()
    }

    private fun setLightOn(on: Boolean) {
        service?.setLightOn(on)
    }

    private fun startAndBindService() {
        if (allPermissionsGranted()) {
            Timber.i("Connecting service")
            MainService.start(this)
            // Flag 0 omits BIND_AUTO_CREATE, so the bind relies on MainService.start having
            // created the service.
            bindService(Intent(this, MainService::class.java), connection, 0)
        } else {
            ActivityCompat.requestPermissions(this, getRequiredPermissions(), REQUEST_CODE_PERMISSIONS)
        }
    }

    private fun stopAndUnbindService() {
        // unbindService does not clear the binder field, so stopService can still reach the
        // service after unbinding.
        unbindService()
        service?.stopService()
    }

    private fun showInstructions() {
        InstructionsBottomSheetDialog().show(supportFragmentManager, "instructions")
    }

    private fun sendFeedback() {
        SupportBottomSheetDialog().show(supportFragmentManager, "help")
    }

    private fun unbindService() {
        // unbindService(connection) throws when nothing is bound, for example when onStop follows
        // a permission request. The exception is logged and ignored.
        try {
            service?.unbindPreview()
            viewModel.notifyServiceStopped()
            unbindService(connection)
        } catch (e: Exception) {
            Timber.w("Failed to unbind service cleanly")
        }
    }

    override fun onStop() {
        super.onStop()
        // Only unbinds here. The service started through MainService.start is stopped only by
        // stopAndUnbindService.
        unbindService()
    }

    /** Permissions result. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CODE_PERMISSIONS) return
        if (allPermissionsGranted()) {
            startAndBindService()
        } else {
            Toast.makeText(this, "Permissions not granted by the user.", Toast.LENGTH_SHORT).show()
            // Closes the activity when any required permission is still denied.
            finish()
        }
    }
}
