/*
 * Parsed request; header keys are uppercased by the reader, and body stays null without a
 * Content-Length.
 */
package de.norlevo.octocam.server.http

data class HttpRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray?,
)
