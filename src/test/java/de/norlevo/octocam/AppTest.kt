package de.norlevo.octocam

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.test.core.app.ApplicationProvider
import de.norlevo.octocam.repository.OctoCamSettingsRepository
import de.norlevo.octocam.server.service.MainService
import de.norlevo.octocam.server.service.MainServiceBinder
import de.norlevo.octocam.stubs.FakeCamera
import de.norlevo.octocam.stubs.ServiceHost
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import java.net.Socket
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * The app with the camera permission and the camera stand-in; each test ends the services it started.
 */
abstract class AppTest {

    val app: OctoCamApplication = ApplicationProvider.getApplicationContext()
    private val background = Executors.newCachedThreadPool()

    @Before
    fun installCamera() {
        ServiceHost.createProviders()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        FakeCamera.install(app)
        FakeCamera.startFrames()
    }

    @After
    fun endServices() {
        ServiceHost.reapStopped(all = true)
        FakeCamera.stopFrames()
        // CameraX must be done starting before it shuts down, or its retries run into the next test
        idleUntil("CameraX to start") { ProcessCameraProvider.getInstance(app).isDone }
        ProcessCameraProvider.shutdown().get()
        background.shutdownNow()
    }

    fun idleUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** Runs the block off the main thread while the main looper keeps turning. */
    fun <T> inBackground(block: () -> T): Future<T> = background.submit(block)

    fun <T> await(future: Future<T>): T {
        idleUntil("background work") { future.isDone }
        return future.get()
    }

    fun settings(change: (de.norlevo.octocam.models.OctoCamSettings) -> de.norlevo.octocam.models.OctoCamSettings) =
        OctoCamSettingsRepository.update(change)

    fun startService(): Pair<MainService, MainServiceBinder> {
        MainService.start(app)
        val service = ServiceHost.service(ComponentName(app, MainService::class.java)) as MainService
        val binder = service.onBind(Intent(app, MainService::class.java)) as MainServiceBinder
        idleUntil("service state") { binder.serviceState.value != null }
        return service to binder
    }

    /** Sends a raw request to the server and returns the open socket. */
    fun connect(request: String = "GET / HTTP/1.1\r\n\r\n", port: Int = 5501) =
        Socket("127.0.0.1", port).also { it.getOutputStream().write(request.toByteArray()); it.soTimeout = 20_000 }
}
