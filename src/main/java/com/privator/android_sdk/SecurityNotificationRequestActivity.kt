/*
 * Shows a screen telling the user that a named app wants a security app opened, and lets them
 * either open a given activity of that app or tick a box to stop being asked. Callers launch it
 * through start, which packs the app name and the target package and activity into extras that
 * onCreate reads back. The "do not ask" choice is kept in a private preferences file named after
 * the class and is written on each checkbox change, on back and on the toolbar's home button. When
 * that choice is already true, onCreate finishes before showing anything.
 */
package com.privator.android_sdk

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.ScrollView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.Toolbar

import com.privator.android_sdk.activities.BaseActivity
import com.privator.android_sdk.utils.provider.UserDetails
import com.google.android.material.textview.MaterialTextView

internal class SecurityNotificationRequestActivity : BaseActivity() {

    companion object {
        /**
         * EXTRA_SKIP_APP_CHECK doubles as the preference key for the stored checkbox state.
         */
        internal const val EXTRA_APP_NAME = "appName"
        internal const val EXTRA_PW_PACKAGE = "pw_package"
        internal const val EXTRA_PW_ACTIVITY = "pw_activity"
        internal const val EXTRA_SKIP_APP_CHECK = "skipAppCheck"

        fun start(context: Context, appName: String, pw_package: String, pw_activity: String) {
            val intent = Intent(context, SecurityNotificationRequestActivity::class.java)
            intent.putExtra(EXTRA_APP_NAME, appName)
            intent.putExtra(EXTRA_PW_PACKAGE, pw_package)
            intent.putExtra(EXTRA_PW_ACTIVITY, pw_activity)
            context.startActivity(intent)
        }
    }

    /**
     * Assigned in onCreate, so onBackPressed and onOptionsItemSelected depend on onCreate having
     * opened the preferences.
     */
    lateinit var prefs : SharedPreferences

    override fun onUsersChanged(users: Iterable<UserDetails>) {
        TODO("not implemented")
    }

    @SuppressLint("ApplySharedPref")
    override fun onBackPressed() {
        // commit writes synchronously, so the checkbox state is stored before the screen is
        // popped.
        prefs.edit().putBoolean(EXTRA_SKIP_APP_CHECK, findViewById<CheckBox>(R.id.do_not_ask).isChecked).commit()
        super.onBackPressed()
    }

    @SuppressLint("ApplySharedPref")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.privator_activity_security_layout)

        val scrollView = findViewById<View>(R.id.scrollContent) as ScrollView
        val scrollViewParams = scrollView.layoutParams as RelativeLayout.LayoutParams

        // With no action bar from the theme, the layout's toolbar is shown, made the action bar
        // and placed above the scroll view; otherwise the scroll view sits at the top. In both
        // cases supportActionBar is non-null when the title is set below.
        if (supportActionBar == null) {
            findViewById<Toolbar>(R.id.toolbar).setVisibility(View.VISIBLE)
            setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
            scrollViewParams.addRule(RelativeLayout.BELOW, findViewById<Toolbar>(R.id.toolbar).id)
            (findViewById<View>(R.id.scrollContent) as ScrollView).requestLayout()
        } else scrollViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)

        prefs = getSharedPreferences(SecurityNotificationRequestActivity::class.java.name, Context.MODE_PRIVATE)
        // A stored true is turned into null and ends the activity at once, so the prompt shows
        // only while the flag is false or absent.
        var skipAppcheck: Boolean? = prefs.getBoolean(EXTRA_SKIP_APP_CHECK, false)
        if (skipAppcheck == true) skipAppcheck = null

        if (skipAppcheck == null) {
            finish()
            return
        }

        // !! throws if either extra is missing; start always sets both.
        val pwApp = intent.getStringExtra(EXTRA_PW_PACKAGE)!!
        val pwActivity = intent.getStringExtra(EXTRA_PW_ACTIVITY)!!
        val pwIntent = Intent()
        pwIntent.component = ComponentName(pwApp, pwActivity)

        val appName = intent.getStringExtra(EXTRA_APP_NAME) ?: ""

        // The title is the target package's label; getApplicationInfo throws NameNotFoundException
        // if that package is not installed.
        val pwApplicationInfo = packageManager.getApplicationInfo(pwApp, PackageManager.GET_META_DATA)
        val pwApplicationName = packageManager.getApplicationLabel(pwApplicationInfo)

        supportActionBar!!.setTitle(pwApplicationName)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)

        findViewById<MaterialTextView>(R.id.notification_reason).text = getString(R.string.privator_security_app_open_reason, appName)

        val openBtn = findViewById<AppCompatButton>(R.id.open_security_app)
        // Opening the target also finishes this screen, so going back from it does not return
        // here.
        openBtn.setOnClickListener {
            startActivity(pwIntent)
            finish()
        }

        val doNotAsk = findViewById<AppCompatCheckBox>(R.id.do_not_ask)
        doNotAsk.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean(EXTRA_SKIP_APP_CHECK, isChecked).commit()
        }
    }

    @SuppressLint("ApplySharedPref")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                prefs.edit().putBoolean(EXTRA_SKIP_APP_CHECK, findViewById<CheckBox>(R.id.do_not_ask).isChecked).commit()
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
