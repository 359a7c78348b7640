package com.privator.sdk_design.call.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import com.privator.sdk_design.R
import com.privator.sdk_design.extensions.dp2px

/**
 * A live pointer laid over a stream: a dot at a place given in percent of the view's size, with the name
 * of who points. Its colours come from the theme it is made with (PrivatorSDKDesign.TorriVik):
 * colorSecondary for the dot and the label's ground, colorOnSecondary for the label's text.
 */
class TorriVikView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val radius = context.dp2px(8f).toFloat()
    private val pointerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = themeColor(R.attr.colorSecondary, Color.RED) }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = themeColor(R.attr.colorOnSecondary, Color.WHITE)
        textSize = context.dp2px(12f).toFloat()
    }
    private var label = ""
    private var horizontalPercent = 0f
    private var verticalPercent = 0f
    private var pointing = false

    fun updateLabelText(text: String) {
        label = text
        invalidate()
    }

    fun updateTorriVikPosition(horizontalPercent: Float, verticalPercent: Float) {
        this.horizontalPercent = horizontalPercent
        this.verticalPercent = verticalPercent
        pointing = true
        invalidate()
    }

    fun hide() {
        pointing = false
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!pointing) return
        val x = width * horizontalPercent / 100f
        val y = height * verticalPercent / 100f
        canvas.drawCircle(x, y, radius, pointerPaint)
        if (label.isEmpty()) return
        val left = x + radius * 1.5f
        val textWidth = labelPaint.measureText(label)
        canvas.drawRoundRect(left, y - labelPaint.textSize, left + textWidth + radius, y + radius / 2, radius / 2, radius / 2, pointerPaint)
        canvas.drawText(label, left + radius / 2, y, labelPaint)
    }

    private fun themeColor(attr: Int, fallback: Int): Int {
        val value = TypedValue()
        return if (context.theme.resolveAttribute(attr, value, true)) value.data else fallback
    }
}
