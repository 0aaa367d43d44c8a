/*
 * Builds the AnimatedContent transition for a Boolean-keyed header. Each branch pairs a vertical
 * slide plus fade for the entering header with one for the leaving header, using the four offset
 * objects for distances. Size changes between headers are animated without clipping.
 */
package de.norlevo.octocam.ui.main

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith

// Slides the new header in from below when the target state is true, from above otherwise
internal object HeaderContentTransform : (AnimatedContentTransitionScope<Boolean>) -> ContentTransform {
    override fun invoke(scope: AnimatedContentTransitionScope<Boolean>) = with(scope) {
        (if (targetState) {
            // With a height of 100, the new header starts at 100 and the old one leaves toward
            // -100.
            slideInVertically(initialOffsetY = HeaderEnterTrueOffset).plus(fadeIn()) togetherWith
                    slideOutVertically(targetOffsetY = HeaderExitTrueOffset).plus(fadeOut())
        } else {
            slideInVertically(initialOffsetY = HeaderEnterFalseOffset).plus(fadeIn()) togetherWith
                    slideOutVertically(targetOffsetY = HeaderExitFalseOffset).plus(fadeOut())
        }) using SizeTransform(clip = false)
    }
}
