/*
 * A shared dialog button listener that only dismisses its dialog.
 */
package com.privator.android_sdk.activities

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
