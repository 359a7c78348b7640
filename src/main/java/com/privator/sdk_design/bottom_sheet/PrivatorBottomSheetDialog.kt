package com.privator.sdk_design.bottom_sheet

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A bottom sheet dialog fragment that tells its subclass how its sheet moves.
 */
open class PrivatorBottomSheetDialog : BottomSheetDialogFragment() {

    /** The activity the sheet is shown in, null once it is detached. */
    val lifecycleActivity: FragmentActivity?
        get() = activity

    open fun onSlide(offset: Float) {}

    open fun onCollapsed() {}

    open fun onExpanded() {}

    open fun onStateChanged(newState: Int) {}

    /** Runs each time the dialog is about to show. */
    open fun onDialogWillShow() {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        (super.onCreateDialog(savedInstanceState) as BottomSheetDialog).apply {
            behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    this@PrivatorBottomSheetDialog.onStateChanged(newState)
                    when (newState) {
                        BottomSheetBehavior.STATE_COLLAPSED -> onCollapsed()
                        BottomSheetBehavior.STATE_EXPANDED -> onExpanded()
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) = this@PrivatorBottomSheetDialog.onSlide(slideOffset)
            })
        }

    override fun onStart() {
        onDialogWillShow()
        super.onStart()
    }
}
