// Stands in for the phone that runs the app: README's start command runs this under Robolectric. It grants
// the camera permission, installs the camera stand-in (FakeCamera) with colour bars as its picture, starts
// MainActivity and keeps the main looper turning for -Dlaunch.seconds, printing the URLs the server answers.
// ServiceHost creates MainService when the activity starts it, and ends it when it stops itself.
package de.norlevo.octocam.stubs

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import de.norlevo.octocam.ui.main.MainActivity
import de.norlevo.octocam.ui.main.MainActivityViewModel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@OptIn(ExperimentalAnimationApi::class)
@RunWith(RobolectricTestRunner::class)
class OctoCamLauncher {

    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        ServiceHost.createProviders()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        FakeCamera.install(app)
        val bars = intArrayOf(Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE, Color.BLACK)
        FakeCamera.picture = Bitmap.createBitmap(IntArray(640 * 480) { bars[(it % 640) / 80] }, 640, 480, Bitmap.Config.ARGB_8888)
        FakeCamera.startFrames()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val state = ViewModelProvider(activity)[MainActivityViewModel::class.java].state
        val end = System.currentTimeMillis() + System.getProperty("launch.seconds", "300").toLong() * 1000
        var printed = false
        while (System.currentTimeMillis() < end && !activity.isFinishing) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
            ServiceHost.reapStopped()
            val service = state.value?.serviceState ?: continue
            if (!printed) {
                printed = true
                (listOf("127.0.0.1") + service.addresses.map { it.address }).forEach {
                    println("OctoCam serves ${service.protocol}://$it:${service.port}/ and ${service.protocol}://$it:${service.port}/?snapshot")
                }
            }
        }
        FakeCamera.stopFrames()
    }
}
