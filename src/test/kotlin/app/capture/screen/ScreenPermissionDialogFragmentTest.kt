/*
 * Checks that the screen-capture consent dialog reports the user's answer. answer() shows the
 * fragment under a tag and starts awaiting its permission. It then hands the shadow activity a
 * result for the recorded consent request, with a media projection extra, idles the main looper
 * and reads the finished result's granted flag.
 */
package app.capture.screen

import android.app.Activity
import android.content.Intent
import android.os.Looper
import app.room.MediaRooms
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenPermissionDialogFragmentTest {

    @OptIn(ExperimentalCoroutinesApi::class, kotlinx.coroutines.DelicateCoroutinesApi::class)
    private fun answer(resultCode: Int, tag: String): Boolean? {
        val activity = MediaRooms.activity()
        val requester = ScreenPermissionDialogFragment.getOrShowDialog(activity, tag)
        // UNDISPATCHED runs the coroutine on this thread up to its first suspension, so the wait
        // is in place before the result is delivered.
        val answer = GlobalScope.async(Dispatchers.Main, CoroutineStart.UNDISPATCHED) { requester.awaitPermission() }
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, resultCode,
            Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", "projection"))
        shadowOf(Looper.getMainLooper()).idle()
        return answer.getCompleted()?.granted
    }

    @Test
    fun theConsentScreenReturnsTheUsersAnswer() {
        assertEquals(true, answer(Activity.RESULT_OK, "granted"))
        assertEquals(false, answer(Activity.RESULT_CANCELED, "denied"))
    }
}
