/*
 * Opens the system file picker in its own task and hands the chosen document's URI to this package
 * by an ordered ACTION_FILE_PICK broadcast under the extra "fileUri". The companion keeps the live
 * instance, so a second start reuses it: requestCode is raised and the launch intent resent, which
 * reaches onNewIntent and opens a fresh picker. onActivityResult drops results whose code is not
 * the current requestCode, and finishPicker ends the activity, removes its task and clears
 * instance.
 */
package com.privator.android_sdk.activities

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.privator.android_sdk.utils.provider.UserDetails

internal class FilePickActivity : BaseActivity() {

    companion object {
        const val ACTION_FILE_PICK = "com.privator.android_sdk.FILE_PICK_EVENT_ACTION"
        var instance : FilePickActivity? = null

        internal fun start(context: AppCompatActivity) {
            val instance = instance
            if (instance != null) {
                // Example: the first request uses 188; a second call while the activity lives
                // raises it to 189, so a late result still carrying 188 is dropped.
                instance.requestCode++
                context.applicationContext.startActivity(instance.intent)
                return
            }
            val intent = Intent(context, FilePickActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            context.startActivity(intent)
        }
    }

    var requestCode = 188

    override fun onUsersChanged(users: Iterable<UserDetails>) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != this.requestCode) return

        // A cancelled pick leaves through onBackPressed with no broadcast.
        if (resultCode == Activity.RESULT_CANCELED) {
            onBackPressed()
            return
        }

        val intent = Intent(ACTION_FILE_PICK)
        intent.setPackage(packageName)

        val uri = data?.data
        // On API 19 and up the read grant is made persistable, so the URI stays readable after
        // this activity ends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            if (uri != null) contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)

        intent.putExtra("fileUri", data?.data)

        sendOrderedBroadcast(intent, null)

        finishPicker()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        // Only a fresh creation opens the picker; after recreation just the saved requestCode is
        // restored.
        if (savedInstanceState == null) launchPicker()
        else requestCode = savedInstanceState.getInt("requestCode", requestCode)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("requestCode", requestCode)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A real destroy also removes the task; during a configuration change instance is released
        // and the recreated activity sets it again.
        if (!isChangingConfigurations) finishPicker()
        else if (instance === this) instance = null
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        launchPicker()
    }

    fun finishPicker() {
        // finishAndRemoveTask exists only from API 21; older versions just finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            finishAndRemoveTask()
        finish()
        instance = null
    }

    fun launchPicker() {
        if (isFinishing) return

        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val i = Intent(Intent.ACTION_OPEN_DOCUMENT)
            i.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            i
        } else Intent(Intent.ACTION_GET_CONTENT)

        // Any MIME type is accepted.
        intent.type = "*/*"
        startActivityForResult(intent, requestCode)
    }
}
