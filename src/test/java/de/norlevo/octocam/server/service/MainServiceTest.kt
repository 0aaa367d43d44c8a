/*
 * Starts MainService under Robolectric and checks what it sets up while running: the foreground
 * notification, the wake lock, the addresses and port it publishes, its NSD registration, and when
 * it binds image analysis. It also covers the two ways the service ends itself, a failed NSD
 * registration and a missing camera permission. The last test checks that the boot broadcast
 * starts the service only when the setting asks for it.
 */
package de.norlevo.octocam.server.service

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.activeBoundUseCases
import androidx.core.app.NotificationCompat
import de.norlevo.octocam.AppTest
import de.norlevo.octocam.repository.OctoCamSettingsRepository
import de.norlevo.octocam.stubs.ServiceHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class MainServiceTest : AppTest() {

    /**
     * True while any active bound CameraX use case is an ImageAnalysis.
     */
    private val analysisBound get() = activeBoundUseCases().any { it is ImageAnalysis }

    @Test
    fun startedServiceRunsInTheForegroundAndAdvertisesItself() {
        // Read before starting, so the rename check below can build the new name from the one the
        // service registered with.
        val name = OctoCamSettingsRepository.value.serviceName
        val (service, binder) = startService()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("0 clients connected", notification.extras.getString(NotificationCompat.EXTRA_TEXT))
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        val state = binder.serviceState.value!!
        assertEquals(5501 to "http", state.port to state.protocol)
        assertTrue(state.addresses.isNotEmpty())
        // Only addresses reachable from other hosts are published: anything containing a colon
        // (IPv6) and the loopback forms must be absent.
        assertTrue(state.addresses.none { it.address.contains(':') || it.address == "127.0.0.1" || it.address == "localhost" })

        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        // The listener is found by the configured name and the _http._tcp type, so the service
        // must register exactly those.
        val listener = nsd.getRegistrationListener(NsdServiceInfo().apply { serviceName = name; serviceType = "_http._tcp" })!!
        assertEquals(5501, nsd.getRegisteredServiceInfo(listener)!!.port)
        // Simulates NSD registering under a different name, as after a name clash; the service
        // must write that name back to the settings.
        listener.onServiceRegistered(NsdServiceInfo().apply { serviceName = "$name (2)" })
        idleUntil("the new name in settings") { OctoCamSettingsRepository.value.serviceName == "$name (2)" }

        // A failed registration stops the service, and once it has been reaped the wake lock must
        // no longer be held.
        listener.onRegistrationFailed(NsdServiceInfo(), NsdManager.FAILURE_INTERNAL_ERROR)
        assertTrue(shadowOf(service).isStoppedBySelf)
        ServiceHost.reapStopped()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun analysisIsBoundWhileClientsAreConnected() {
        startService()
        // No client is connected yet, so no analysis may be bound.
        assertFalse(analysisBound)
        val client = connect()
        idleUntil("analysis with a client") { analysisBound }
        client.close()
        idleUntil("no analysis without clients") { !analysisBound }
    }

    @Test
    fun withoutTheCameraPermissionTheServiceStopsItself() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        MainService.start(app)
        val service = ServiceHost.service(ComponentName(app, MainService::class.java))!!
        idleUntil("the service to stop itself") { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun bootStartsTheServiceOnlyWhenStartAfterRebootIsSet() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Waiting until the broadcast is recorded gives the receiver its turn before the test
        // asserts that no service was started.
        idleUntil("the broadcast") { shadowOf(app).broadcastIntents.isNotEmpty() }
        assertNull(shadowOf(app).nextStartedService)

        OctoCamSettingsRepository.update { it.copy(startAfterBoot = true) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idleUntil("the service") { MainService.isRunning() }
    }
}
