package app.video.snapshot

import java.lang.ref.WeakReference
import java.util.WeakHashMap
import org.webrtc.SurfaceTextureHelper

object SurfaceTextureHelperRegistry {
    /**
     * Values are weak references. A helper with no other references can be collected, and
     * getHelper then returns null.
     */
    private val helpers = WeakHashMap<String, WeakReference<SurfaceTextureHelper>>()

    fun getHelper(key: String): SurfaceTextureHelper? {
        val ref: WeakReference<SurfaceTextureHelper>? = helpers[key]

        return ref?.let { it.get() }
    }

    fun putHelper(key: String, helper: SurfaceTextureHelper) {
        // A live helper under an existing key is kept, so call removeHelper before registering a replacement.
        if (helpers[key]?.get() != null) return

        helpers[key] = WeakReference(helper)
    }

    fun removeHelper(key: String) = helpers.remove(key)
}
