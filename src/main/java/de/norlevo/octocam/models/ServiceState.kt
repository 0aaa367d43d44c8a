/*
 * Snapshot of reachable addresses, port, protocol, connection count and optional light state.
 */
package de.norlevo.octocam.models

data class ServiceState(
    val addresses: List<NetworkAddress>,
    val port: Int,
    val protocol: String,
    val connectionCount: Int,
    val lightsOn: Boolean?,
)
