// Stands in for the part of Android's activity manager that Robolectric leaves out: a service of the app
// that is started is created, started and its binder handed to bindService, as the system would; one that
// stopped itself is destroyed by reapStopped; createProviders creates the manifest's content providers.
// robolectric.properties installs HostContextImpl.
package de.norlevo.octocam.stubs

import android.app.Service
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.content.ComponentName
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

object ServiceHost {

    private val running = mutableMapOf<ComponentName, ServiceController<out Service>>()
    private var startId = 0

    /** Creates the content providers that the app's manifest declares, as Android does at the app's start. */
    fun createProviders() {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
        info.providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<out ContentProvider>).create(it)
        }
    }

    fun service(component: ComponentName): Service? = running[component]?.get()

    fun start(intent: Intent) {
        val app = RuntimeEnvironment.getApplication()
        val component = intent.component?.takeIf { it.packageName == app.packageName } ?: return
        reapStopped()
        val controller = running.getOrPut(component) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(component.className) as Class<out Service>
            // Called directly: the controller's own steps would idle the main looper inside the caller
            Robolectric.buildService(type, intent).also {
                it.get().onCreate()
                shadowOf(app).setComponentNameAndServiceForBindService(component, it.get().onBind(intent))
            }
        }
        controller.get().onStartCommand(intent, 0, ++startId)
    }

    /** Destroys the services that stopped themselves, or all with `all`, as the end of a run does. */
    fun reapStopped(all: Boolean = false) {
        running.entries.filter { all || shadowOf(it.value.get()).isStoppedBySelf }.forEach {
            running.remove(it.key)
            it.value.get().onDestroy()
        }
    }
}

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
class HostContextImpl : ShadowContextImpl() {

    @Implementation
    override fun startService(service: Intent): ComponentName? = super.startService(service).also { ServiceHost.start(service) }

    @Implementation
    override fun startForegroundService(service: Intent): ComponentName? = super.startForegroundService(service).also { ServiceHost.start(service) }
}
