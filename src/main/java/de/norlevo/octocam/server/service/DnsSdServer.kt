/*
 * Advertises the HTTP port as an "_http._tcp" service through Android's NsdManager, and reports
 * results through the listener. A name the network changed is passed to nameChanged, a failed
 * registration calls failed, and unregistration results are ignored. advertise looks up NsdManager
 * from the context it is given; the constructor's context is not used.
 */
package de.norlevo.octocam.server.service

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import timber.log.Timber

/**
 * Advertises the HTTP server over DNS-SD. The network may rename the service to keep it unique.
 */
class DnsSdServer(
    context: Context,
    private val serviceName: String,
    private val port: Int,
    private val nameChanged: (String) -> Unit,
    private val failed: () -> Unit,
) {

    private val listener = object : NsdManager.RegistrationListener {
        override fun onServiceRegistered(info: NsdServiceInfo) {
            Timber.i("Registered DNS-SD service ${info.serviceName}")
            // nameChanged fires only when the registered name differs from the requested one, such
            // as after a name clash on the network.
            if (info.serviceName != serviceName) nameChanged(info.serviceName)
        }

        override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
            Timber.w("DNS-SD registration failed: $errorCode")
            // failed carries no error code; the code only reaches the log.
            failed()
        }

        override fun onServiceUnregistered(info: NsdServiceInfo) = Unit

        override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) = Unit
    }

    fun advertise(context: Context) {
        val info = NsdServiceInfo().also {
            it.serviceName = serviceName
            it.serviceType = "_http._tcp"
            it.port = port
        }
        (context.getSystemService(Context.NSD_SERVICE) as NsdManager)
            .registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
    }
}
