/*
 * Pairs a network address string with an integer quality value.
 */
package de.norlevo.octocam.models

data class NetworkAddress(val quality: Int, val address: String)
