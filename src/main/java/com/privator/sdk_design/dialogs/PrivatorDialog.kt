package com.privator.sdk_design.dialogs

import androidx.fragment.app.FragmentActivity

/**
 * A dialog kept by a holder that shows it in an activity under [id].
 */
interface PrivatorDialog<T> {
    val id: String
    var dialog: T
    fun show(activity: FragmentActivity)
}
