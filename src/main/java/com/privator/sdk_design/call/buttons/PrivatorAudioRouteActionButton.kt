package com.privator.sdk_design.call.buttons

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.privator.sdk_design.call.bottom_sheet.items.AudioRoute
import com.privator.sdk_design.databinding.PrivatorActionButtonAudiorouteBinding

/**
 * The call action that shows the audio route the call plays on; it takes the route's id
 * (R.id.privator_id_earpiece, ...), and is activated while the sound is muted.
 */
class PrivatorAudioRouteActionButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val binding = PrivatorActionButtonAudiorouteBinding.inflate(LayoutInflater.from(context), this)

    var audioRoute: AudioRoute? = null
        set(value) {
            field = value
            if (value == null) return
            id = value.viewId
            isActivated = value == AudioRoute.MUTED
            binding.privatorButtonView.setAudioRoute(value)
            binding.privatorLabelView.text = value.title(context)
        }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        isClickable = true
        isFocusable = true
    }
}
