/*
 * Supplies shared behaviour for the SDK's activities: a resumed flag kept by onResume and onPause,
 * at most one error dialog, a network check and keyboard-style focus highlighting.
 * highlightFocusedView marks the view holding window focus and remembers it in lastFocusedView;
 * any touch not coming from a D-pad passes through dispatchTouchEvent into resetFocus, which
 * clears that focus and highlight. onDestroy dismisses the dialog and strips the input method
 * manager's references to this activity's views.
 */
package com.privator.android_sdk.activities

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.os.Build
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.privator.android_common.RoundedView
import com.privator.android_sdk.R
import com.privator.android_sdk.utils.provider.UserDetails
import com.privator.sdk_design.extensions.cancelPulse
import com.privator.sdk_design.extensions.createTouch
import com.privator.sdk_design.extensions.dp2px
import com.privator.sdk_design.extensions.pulse

/**
 * Base activity
 *
 */
abstract class BaseActivity : AppCompatActivity() {

    companion object {
        const val TIMEOUT_MS: Long = 3000
        /**
         * Held in the companion, so one flag is shared by every instance of every subclass;
         * resetFocus clears it and hasPendingTouch reports it.
         */
        var isTouchPending = false
        internal const val ACTION_PRIVATOR_EXCEPTION = "com.privator.android_sdk.PRIVATOR_EXCEPTION"
    }

    var resumed: Boolean = false
    var finishedWithError: Boolean = false
    protected val defaultSize = 144
    var lastFocusedView: View? = null
    private var errorDialog: AlertDialog? = null

    protected open fun closeActivity() = finish()

    /**
     * True only when an active network exists and reports itself connected.
     */
    protected fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    abstract fun onUsersChanged(users: Iterable<UserDetails>)

    override fun onDestroy() {
        errorDialog?.dismiss()
        clearInputMethodReferences(this)
        super.onDestroy()
    }

    override fun onPause() {
        resumed = false
        super.onPause()

    }

    override fun onResume() {
        resumed = true
        super.onResume()
    }

    open fun finishWithError(reason: String) {
        finishedWithError = true
        finish()
    }

    protected open fun showErrorDialog(text: String) {
        // Dismissing first keeps at most one dialog; a finishing activity gets none, and onDestroy
        // dismisses any still showing.
        errorDialog?.dismiss()
        if (isFinishing) return

        errorDialog = AlertDialog.Builder(this)
                .setTitle(R.string.privator_unexpected_error)
                .setMessage(text)
                .setPositiveButton(R.string.privator_confirm_message, DismissClickListener)
                .create()
        errorDialog?.show()
    }

    // Drops the input method manager's references to views belonging to the given context
    private fun clearInputMethodReferences(context: Context?) {
        if (context == null) return
        var imm: InputMethodManager? = null
        try {
            imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            if (imm == null) return
            // Walks every declared field by reflection and nulls each one holding a View whose
            // context is this activity; any failure, per field or overall, is ignored.
            val fields = imm.javaClass.declaredFields
            for (field in fields) {
                try {
                    if (!field.isAccessible)
                        field.isAccessible = true
                    val obj = field[imm] ?: continue
                    if (obj is View) {
                        val v = obj as View?
                        if (v!!.context == context) field.set(imm, null)
                    }
                } catch (t: Throwable) {
                }

            }
        } catch (t: Throwable) {
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // A null event has a null source, so it also resets focus.
        if(ev?.source != InputDevice.SOURCE_DPAD) {
            resetFocus()
        }
        return super.dispatchTouchEvent(ev)
    }

    fun hasPendingTouch() = isTouchPending

    fun unHighlightView(target: View?) {
        if(target != null)
            // Mirrors highlightFocusedView: API 23 and up use a foreground drawable, older
            // versions a pulse.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) target.foreground = null
            else target.cancelPulse()
    }

    open fun highlightFocusedView() {
        val target = window.decorView.findFocus()
        // The old highlight is removed before the new target, which may be null, becomes
        // lastFocusedView.
        unHighlightView(lastFocusedView)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            target?.foreground = when (target) {
                is RoundedView -> {
                    GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        setColor(Color.TRANSPARENT)
                        // A radius of -1 leaves square corners; the 3 dp red border is converted
                        // to pixels by dp2px.
                        val cornerRadius = target.radius().takeIf { it != -1f }
                        cornerRadius?.let {
                            setCornerRadius(it)
                        }
                        setStroke(dp2px(3f), Color.RED)
                    }
                }
                else -> ContextCompat.getDrawable(this, R.drawable.privator_highlight_foreground)
            }
        } else target?.pulse()
        lastFocusedView = target

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and up the system's own focus highlight is turned off so only this one
            // shows.
            target?.defaultFocusHighlightEnabled = false
        }
    }

    fun resetFocus() {
        isTouchPending = false
        lastFocusedView?.createTouch(0f, 0f)
        lastFocusedView?.clearFocus()
        unHighlightView(lastFocusedView)
        // Forgetting the view stops a later highlightFocusedView from unhighlighting a stale one.
        lastFocusedView = null
    }

    private abstract class BaseRoundedView(context: Context) : View(context), RoundedView
}
