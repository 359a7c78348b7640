/*
 * Dialog button listener that closes whichever dialog was clicked, regardless of button position.
 */
package com.privator.android_sdk.whiteboard.collaboration_center

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface, pos: Int) {
        d.dismiss()
    }
}
