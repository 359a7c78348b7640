package com.privator.android_sdk.utils

import android.annotation.TargetApi
import android.app.Activity
import android.app.Application
import android.app.Application.ActivityLifecycleCallbacks
import android.os.Build
import android.os.Bundle
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Singleton that keeps created activities in creation order and forwards resume, pause and stop
 * events to registered listeners.
 */
internal class ActivityTracker {
    /**
     * Interface listener for activity lifecycle events.
     *
     */
    interface ActivityLifecycleListener {
        /**
         * Called when an Activity has been paused.
         *
         * @param activity a paused Activity.
         */
        fun onActivityPaused(activity: Activity)

        /**
         * Called when an Activity has been resumed.
         *
         * @param activity a resumed Activity.
         */
        fun onActivityResumed(activity: Activity)

        /**
         * Called when an Activity has stopped.
         *
         * @param activity a stopped Activity.
         */
        fun onActivityStopped(activity: Activity)
    }

    private var registration: ActivityTrackerRegistration? = null
    /**
     * Held weakly so tracking never keeps an activity alive; an entry may read null before its
     * destroy callback removes it.
     */
    private val activities: ArrayList<WeakReference<Activity?>>
    /**
     * Read-only view over activities; callers see later changes but cannot modify the list.
     */
    private val activitiesView: List<WeakReference<Activity?>>

    /**
     * Copy-on-write lets a listener add or remove listeners during dispatch without a
     * ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<ActivityLifecycleListener>()

    /**
     * Add a listener for activity lifecycle events
     *
     * @param listener the lifecycle listener to add.
     * @return {@code true} (as specified by [java.util.Collection.add]).
     */
    fun addListener(listener: ActivityLifecycleListener): Boolean {
        return listeners.add(listener)
    }

    /**
     * Remove a listener for activity lifecycle events
     *
     * @param listener the lifecycle listener to remove.
     * @return {@code true} if this collection changed as a result of the call.
     */
    fun removeListener(listener: ActivityLifecycleListener): Boolean {
        return listeners.remove(listener)
    }

    /**
     * Get the list of the activities the [ActivityTracker] is currently tracking.
     *
     * @return an unmodifiable List of [WeakReference]s from [Activity].
     */
    fun getActivities(): List<WeakReference<Activity?>> = activitiesView

    /**
     * Gets the latest active activity managed by the tracker.
     *
     * @return the most recently created tracked Activity that is still alive, or null.
     */
    fun getCurrentActivity(): Activity? {
        if (activitiesView.isEmpty()) return null
        // Walks newest to oldest and skips cleared references, so a collected activity never hides
        // an older live one.
        for (i in activitiesView.size - 1 downTo 0) {
            val activity = activitiesView[i].get()
            if (activity != null) return activity
        }
        return null
    }

    /**
     * Unregisters the [Application.ActivityLifecycleCallbacks] installed by [startTracking].
     *
     * @return `true` if the tracker was tracking and has been stopped.
     */
    fun stopTracking(): Boolean {
        val registration = this.registration
        if (registration != null) {
            registration.unregister()
            this.registration = null
            return true
        }
        return false
    }

    /**
     * Associates the [ActivityTracker] with the application context and registers an
     * [Application.ActivityLifecycleCallbacks] implementation.
     * This method is ignored if the [ActivityTracker] is already tracking, or if callbacks cannot be registered.
     * This is a no-op on API levels below 14.
     *
     * @param application a valid Application context to register callbacks for Activity lifecycle events.
     * @return `true` if callbacks were installed correctly.
     */
    fun startTracking(application: Application): Boolean {
        // A second start returns false and keeps the first registration, so callbacks are never
        // installed twice.
        if (registration != null) return false
        val r = ActivityTrackerRegistration.create(application, this)
        if (r == null) return false
        r.register()
        registration = r
        return true
    }

    /**
     * Removes the passed activity reference from the list
     *
     * @param activity the activity instance to remove
     */
    fun removeActivity(activity: Activity) {
        // activities is a plain ArrayList; the main-thread assertion is the only thing serializing
        // changes to it.
        MainThreadChecker.assertOnMainThread(Thread.currentThread())
        // Matches by reference, not equals(), and removes only the first match.
        activities.removeByIdentity(activity)
    }

    /**
     * Adds the passed activity reference to the list
     *
     * @param activity the activity instance to add
     */
    fun addActivity(activity: Activity) {
        MainThreadChecker.assertOnMainThread(Thread.currentThread())
        activities.add(WeakReference<Activity?>(activity))
    }

    /**
     * The view wraps this same list, so it must be created after activities is assigned.
     */
    init {
        activities = ArrayList()
        activitiesView = Collections.unmodifiableList<WeakReference<Activity?>>(activities)
    }

    /**
     * The tracker registration for each ApiLevel
     *
     */
    private abstract class ActivityTrackerRegistration {
        abstract fun register()
        abstract fun unregister()

        companion object {
            fun create(application: Application, tracker: ActivityTracker): ActivityTrackerRegistration? {
                // Below API 14 no registration exists, which makes startTracking return false.
                return if (Build.VERSION.SDK_INT >= 14) ApiLevel14Registration(application, tracker) else null
            }
        }

        @TargetApi(14)
        private class ApiLevel14Registration(private val application: Application, private val tracker: ActivityTracker) : ActivityTrackerRegistration() {
            private val callbacks: ActivityLifecycleCallbacks = object : ActivityLifecycleCallbacks {

                override fun onActivityCreated(activity: Activity, state: Bundle?) {
                    tracker.addActivity(activity)
                }

                override fun onActivityStarted(activity: Activity) {}

                override fun onActivityResumed(activity: Activity) {
                    // Listeners are read from the singleton instance, not from tracker.
                    for (listener in getInstance().listeners)
                        listener.onActivityResumed(activity)
                }

                override fun onActivityPaused(activity: Activity) {
                    for (listener in getInstance().listeners)
                        listener.onActivityPaused(activity)
                }

                override fun onActivityStopped(activity: Activity) {

                    for (listener in getInstance().listeners)
                        listener.onActivityStopped(activity)

                }

                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

                override fun onActivityDestroyed(activity: Activity) {
                    tracker.removeActivity(activity)
                }
            }

            override fun register() {
                application.registerActivityLifecycleCallbacks(callbacks)
            }

            override fun unregister() {
                application.unregisterActivityLifecycleCallbacks(callbacks)
            }
        }

    }

    companion object {
        private val INSTANCE = ActivityTracker()

        /**
         * Public SDK singleton instance getter.
         *
         * @return the [ActivityTracker] instance.
         */
        fun getInstance(): ActivityTracker = INSTANCE

        /**
         * Removes the passed reference object from the list in an identity checking way.
         *
         * @param obj the reference to remove from list.
         */
        private fun <T> ArrayList<WeakReference<T?>>.removeByIdentity(obj: T?): Boolean {
            for (i in 0 until size) {
                // Returning right after removeAt keeps the index loop valid after the list
                // shrinks.
                if (get(i).get() === obj) {
                    removeAt(i)
                    return true
                }
            }
            return false
        }
    }
}
