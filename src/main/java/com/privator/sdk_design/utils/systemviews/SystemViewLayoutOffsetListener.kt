/*
 * Keeps one SystemViewControlsAwareInstance per FragmentActivity in a shared map and forwards
 * observer adds, removals and offset requests to it. Only addObserver creates and binds an
 * instance; removeObserver and getOffsets do nothing for an activity without one. The lambda given
 * at creation deletes the activity's entry, so a later addObserver binds a fresh instance.
 */
package com.privator.sdk_design.utils.systemviews

import androidx.fragment.app.FragmentActivity
import com.privator.sdk_design.utils.systemviews.implementation.SystemViewControlsAware
import com.privator.sdk_design.utils.systemviews.implementation.SystemViewControlsAwareInstance
import java.util.HashMap

interface SystemViewLayoutOffsetListener {

    companion object Instance {

        /**
         * Holds each activity as a strong key until its entry is removed.
         */
        private val systemViewControlsAwareInstances = HashMap<FragmentActivity, SystemViewControlsAwareInstance>()

        fun addObserver(mContext: FragmentActivity, observer: SystemViewLayoutObserver, removeOnInsetChanged: Boolean = false) {
            systemViewControlsAwareInstances[mContext] = getOrCreate(mContext)
            // The !! cannot fail here since the line above stored a non-null instance.
            systemViewControlsAwareInstances[mContext]!!.addObserver(observer, removeOnInsetChanged)
        }

        fun removeObserver(mContext: FragmentActivity, observer: SystemViewLayoutObserver) {
            get(mContext)?.removeObserver(observer)
        }

        fun getOffsets(mContext: FragmentActivity) {
            get(mContext)?.getOffsets()
        }

        private fun getOrCreate(mContext: FragmentActivity): SystemViewControlsAwareInstance {
            // a newly bound instance drops itself from the cache when it is released
            return if (!systemViewControlsAwareInstances.containsKey(mContext)) {
                SystemViewControlsAware { systemViewControlsAwareInstances.remove(mContext) }.bind(mContext)
            } else systemViewControlsAwareInstances[mContext]!!
        }

        private operator fun get(mContext: FragmentActivity): SystemViewControlsAwareInstance? {
            return systemViewControlsAwareInstances[mContext]
        }
    }
}
