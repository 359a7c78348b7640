package com.privator.sdk_design.call.imageviews

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.privator.sdk_design.R
import com.squareup.picasso.Picasso

/**
 * A user's picture, loaded from a URL or a URI (the placeholder of [type] shows until it arrives), or
 * given as a resource.
 */
class PrivatorAvatarImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    enum class Type { USER }

    /** The URL or URI shown, which a load with preventReload does not load again. */
    private var source: Any? = null

    /** Shows the placeholder of this kind of avatar. */
    var type: Type? = null
        set(value) {
            field = value
            // Only a URL or URI can have a load pending.
            if (source != null) Picasso.get().cancelRequest(this)
            source = null
            if (value != null) setImageDrawable(placeholder())
        }

    fun setImageUrl(url: String, preventReload: Boolean = false) {
        if (preventReload && source == url) return
        source = url
        Picasso.get().load(url).placeholder(placeholder()).into(this)
    }

    fun setImageUri(uri: Uri, preventReload: Boolean = false) {
        if (preventReload && source == uri) return
        source = uri
        Picasso.get().load(uri).placeholder(placeholder()).into(this)
    }

    override fun setImageResource(resId: Int) {
        if (source != null) Picasso.get().cancelRequest(this)
        source = null
        super.setImageResource(resId)
    }

    private fun placeholder(): Drawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(ContextCompat.getColor(context, R.color.privator_muted))
    }
}
