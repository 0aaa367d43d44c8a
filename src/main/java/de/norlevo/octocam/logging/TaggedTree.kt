package de.norlevo.octocam.logging

import timber.log.Timber

/**
 * Logs through Timber under a fixed tag.
 */
class TaggedTree(private val tag: String) {

    fun i(message: String, vararg args: Any?) = Timber.tag(tag).i(message, *args)
}
