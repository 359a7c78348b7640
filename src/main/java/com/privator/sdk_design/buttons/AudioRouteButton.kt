package com.privator.sdk_design.buttons

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton
import com.privator.sdk_design.call.bottom_sheet.items.AudioRoute

/**
 * The button of the audio route action: it bears the name of the route the call plays on.
 */
class AudioRouteButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.materialButtonStyle
) : MaterialButton(context, attrs, defStyleAttr) {

    fun setAudioRoute(route: AudioRoute) {
        text = route.title(context)
    }
}
