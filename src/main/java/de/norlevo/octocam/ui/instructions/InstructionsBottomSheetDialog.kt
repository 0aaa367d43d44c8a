/*
 * Bottom sheet that renders the instructions UI from the service state held in the activity's
 * MainActivityViewModel. Its help action opens the support sheet from the same fragment manager.
 * The Compose view sits inside a NestedScrollView, so long content scrolls within the sheet.
 */
package de.norlevo.octocam.ui.instructions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import de.norlevo.octocam.models.ServiceState
import de.norlevo.octocam.ui.main.MainActivityViewModel
import de.norlevo.octocam.ui.support.SupportBottomSheetDialog
import de.norlevo.octocam.ui.theme.OctoCamTheme

class InstructionsBottomSheetDialog : BottomSheetDialogFragment() {

    /**
     * The running service's state, as the activity's view model holds it.
     */
    private val serviceState by lazy {
        // lazy defers the lookup until the first read inside setContent, after onCreateView, when
        // requireActivity no longer throws for a detached fragment.
        val activityState = ViewModelProvider(requireActivity()).get(MainActivityViewModel::class.java).state
        MediatorLiveData<ServiceState>().apply {
            // Null service states are skipped, so the sheet keeps the last known state; until a
            // non-null one arrives, this LiveData has no value.
            addSource(activityState) { state -> state.serviceState?.let { value = it } }
        }
    }

    val ui = InstructionsBottomSheetDialogUi {
        SupportBottomSheetDialog().show(parentFragmentManager, "help")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): NestedScrollView = NestedScrollView(requireContext()).also {
        it.addView(
            ComposeView(requireContext()).apply {
                setContent { OctoCamTheme { ui.Layout(serviceState) } }
            }
        )
        // Stretches the Compose child to at least the viewport height when the content is shorter
        // than the sheet.
        it.isFillViewport = true
    }
}
