package de.norlevo.octocam.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.with

// Slides the new header in from below when the target state is true, from above otherwise
internal object HeaderContentTransform : (AnimatedContentScope<Boolean>) -> ContentTransform {
    /**
     * Unclipped sizing lets headers draw outside the animated bounds while the size changes.
     */
    override fun invoke(scope: AnimatedContentScope<Boolean>) = scope.using(
        if (scope.targetState) {
            // The leaving header moves opposite to the entering one, so both scroll in the same
            // direction.
            slideInVertically(HeaderEnterTrueOffset).plus(fadeIn()) with
                    slideOutVertically(HeaderExitTrueOffset).plus(fadeOut())
        } else {
            slideInVertically(HeaderEnterFalseOffset).plus(fadeIn()) with
                    slideOutVertically(HeaderExitFalseOffset).plus(fadeOut())
        },
        sizeTransform = SizeTransform(clip = false)
    )
}
