/*
 * Shows a bottom sheet that hosts the Compose support form inside a scrolling container. The
 * form's send callback forwards the message and both include flags to the view model, together
 * with the hosting activity. The sheet closes itself once the view model's shouldDismiss reports
 * true.
 */
package de.norlevo.octocam.ui.support

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import de.norlevo.octocam.ui.theme.OctoCamTheme

class SupportBottomSheetDialog : BottomSheetDialogFragment() {

    /**
     * Lazy, so the view model is only looked up on first use: when the view is created or when
     * send fires.
     */
    private val viewModel: SupportBottomSheetDialogViewModel by lazy {
        ViewModelProvider(this).get(SupportBottomSheetDialogViewModel::class.java)
    }

    /**
     * requireActivity() runs at send time, not at construction, so sending only works while the
     * fragment is attached.
     */
    val ui = SupportBottomSheetDialogUi { message, includeLogs, includeInfo ->
        viewModel.sendMessage(requireActivity(), message, includeLogs, includeInfo)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): NestedScrollView = NestedScrollView(requireContext()).also {
        it.addView(
            ComposeView(requireContext()).apply {
                setContent { OctoCamTheme { ui.Layout() } }
            }
        )
        // Stretches the Compose content to at least the sheet's height when the form is shorter
        // than the viewport.
        it.isFillViewport = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tied to the view lifecycle, so the observer stops when the view is destroyed. Allowing
        // state loss keeps the dismissal from failing after the instance state is saved.
        viewModel.shouldDismiss.observe(viewLifecycleOwner) { if (it) dismissAllowingStateLoss() }
    }
}
