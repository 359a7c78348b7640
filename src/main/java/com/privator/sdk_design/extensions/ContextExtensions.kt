package com.privator.sdk_design.extensions

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Point
import android.util.TypedValue
import android.view.FocusFinder
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.privator.sdk_design.R
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Density independent pixels to pixels, rounded: 16dp is 32px at density 2.
 */
fun Context.dp2px(dp: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).roundToInt()

@JvmName("dp2pxOf")
fun dp2px(context: Context, dp: Float): Int = context.dp2px(dp)

/**
 * The whole display in pixels, system bars included.
 */
@Suppress("DEPRECATION")
fun Context.getScreenSize(): Point =
    Point().also { (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealSize(it) }

/**
 * The smaller side of the activity's decor view, or of the screen while the decor view has no size yet.
 */
fun Context.getMinDecorViewDimension(): Int {
    val decor = getActivity<Activity>()?.window?.decorView
    if (decor != null && decor.width > 0 && decor.height > 0) return min(decor.width, decor.height)
    return getScreenSize().let { min(it.x, it.y) }
}

val Context.minDecorViewDimension: Int
    @JvmName("minDecorViewDimensionOf") get() = getMinDecorViewDimension()

fun Context.isTablet(): Boolean = resources.configuration.smallestScreenWidthDp >= 600

/**
 * The activity this context is, or wraps, if it is a [T].
 */
inline fun <reified T : Activity> Context.getActivity(): T? {
    var context: Context? = this
    while (context != null) {
        if (context is T) return context
        context = (context as? ContextWrapper)?.baseContext
    }
    return null
}

fun Context.scanForFragmentActivity(): FragmentActivity? = getActivity<FragmentActivity>()

/**
 * The style that the theme gives to [styleableIndex] of PrivatorSDKDesign_Theme_Call, or the one of the
 * default call theme (PrivatorSDKDesign.Theme.Call) where the theme gives none.
 */
fun Context.getCallThemeAttribute(styleableIndex: Int): Int {
    val themed = obtainStyledAttributes(R.styleable.PrivatorSDKDesign_Theme_Call)
    val resId = themed.getResourceId(styleableIndex, 0)
    themed.recycle()
    if (resId != 0) return resId
    val defaults = obtainStyledAttributes(R.style.PrivatorSDKDesign_Theme_Call, R.styleable.PrivatorSDKDesign_Theme_Call)
    return defaults.getResourceId(styleableIndex, 0).also { defaults.recycle() }
}

fun Activity.getStatusBarHeight(): Int = systemDimension("status_bar_height")

fun Activity.getNavigationBarHeight(): Int = systemDimension("navigation_bar_height")

private fun Context.systemDimension(name: String): Int =
    resources.getIdentifier(name, "dimen", "android").let { if (it != 0) resources.getDimensionPixelSize(it) else 0 }

/**
 * Closes the soft keyboard; [force] also closes one the user opened explicitly.
 */
fun Activity.hideKeyboard(force: Boolean = false) {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow((currentFocus ?: window.decorView).windowToken, if (force) 0 else InputMethodManager.HIDE_IMPLICIT_ONLY)
}

/**
 * The view under [root] that a D-pad key moves the focus to from the one focused there, or null for other keys.
 */
fun Activity.findNextDPADFocus(keyCode: Int, root: ViewGroup): View? {
    val direction = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
        KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
        KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
        KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
        KeyEvent.KEYCODE_TAB -> View.FOCUS_FORWARD
        else -> return null
    }
    return FocusFinder.getInstance().findNextFocus(root, root.findFocus(), direction)
}

/**
 * The adapter position of the item holding the focus, or null when no item does.
 */
fun RecyclerView.findFocusedPosition(): Int? =
    focusedChild?.let { getChildAdapterPosition(it) }?.takeIf { it != RecyclerView.NO_POSITION }
