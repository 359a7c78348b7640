/*
 * Holds one process-wide set of shared SDK settings: an OkHttp client, a Gson instance, the app
 * id, library identity, environment and loggers. Builder gathers optional overrides, fills in
 * defaults in build(), and writes them into the privately settable fields of a new instance. The
 * companion's init, createFromBuilder or register must run before the instance getter is read,
 * because that getter throws until initialized is true. The main-looper handler is only created on
 * first access.
 */
package com.privator.android_sdk.whiteboard.collaboration_center

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Looper
import com.badoo.mobile.util.WeakHandler
import com.privator.android_common.logging.NetworkLogger
import com.privator.android_common.logging.PriorityLogger
import com.privator.android_sdk.whiteboard.collaboration_center.logging.EventListener
import com.privator.android_sdk.whiteboard.collaboration_center.networking.models.LibInfo
import com.privator.android_sdk.whiteboard.collaboration_center.networking.models.UserAgent
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient

internal open class CollaborationCenter private constructor() {

    var environment: EnvironmentImpl? = null
        private set
    var priorityLogger: PriorityLogger? = null
        private set
    var networkLogger: NetworkLogger? = null
        private set
    /**
     * Each Build string that reads as null is replaced with "Unknown", so the user agent never
     * holds a null field.
     */
    val userAgent: UserAgent = try {
        UserAgent(
                Build.VERSION.RELEASE ?: "Unknown",
                Build.VERSION.SDK_INT.toString(),
                Build.MANUFACTURER ?: "Unknown",
                Build.DEVICE ?: "Unknown"
        )
    } catch (e: Throwable) {
        UserAgent(
                Build.VERSION.RELEASE ?: "Unknown",
                Build.VERSION.SDK_INT.toString(),
                Build.MANUFACTURER ?: "Unknown",
                Build.DEVICE ?: "Unknown"
        )
    }

    /**
     * Does nothing here and is open so that subclasses can override it.
     */
    open fun release() {}

    lateinit var httpStack: OkHttpClient
        private set
    lateinit var gson: Gson
        private set
    lateinit var appId: String
        private set
    lateinit var libInfo: LibInfo
        private set


    /**
     * Default lazy is synchronized, so every thread gets the same WeakHandler, and it is not
     * created until handler is first read.
     */
    private val handlerLazy = lazy { WeakHandler(Looper.getMainLooper()) }
    val handler
        get() = handlerLazy.value

    open class Builder(context: Context, val mAppId: String) {

        /**
         * Keeping the application context avoids holding on to an Activity passed in by the
         * caller.
         */
        private val context = context.applicationContext

        internal var mHttpStack: OkHttpClient? = null
        internal var mHttpStackBuilder: OkHttpClient.Builder? = null
        private var networkLogger: NetworkLogger? = null
        private var eventListener: EventListener? = null
        private var environment: Environment? = null
        internal var mGsonBuilder: GsonBuilder? = null
        internal var mGson: Gson? = null
        /**
         * Computed when the Builder is constructed, so the stack being inspected is the one of
         * whoever creates the Builder.
         */
        private var libInfo: LibInfo = buildLibInfo()

        private fun buildLibInfo(): LibInfo {
            var libAppIdentifier = "com.privator.android_sdk"
            val libAppVersion = try {
                val filteredStack = Thread.currentThread().stackTrace.filter { it.className.contains("com.privator") }
                // the calling class is the frame right after the last Application subclass in the stack
                val demoAppIndex = filteredStack.indexOfLast {
                    // asSubclass succeeds only for Application subclasses; for frames [MyApp,
                    // Caller, X] this gives index 0 and the caller is Caller, while with no match
                    // it gives -1 and the first filtered frame is used.
                    runCatching { Class.forName(it.className).asSubclass(Application::class.java) }.isSuccess
                }
                // When the Application frame is the last filtered one, index + 1 is out of bounds;
                // the catch then falls back to the defaults.
                val callerClassName = filteredStack[demoAppIndex + 1].className
                // Loads the BuildConfig class from the caller's package by reflection; a missing
                // package or class also lands in the catch.
                val buildConfig = Class.forName(Class.forName(callerClassName).`package`!!.name + ".BuildConfig")

                // get(null) reads the static field; the default identifier is kept when neither
                // field exists.
                libAppIdentifier = buildConfig.fields.find { it.name == "APPLICATION_ID" || it.name == "LIBRARY_PACKAGE_NAME" }?.get(null)?.toString() ?: libAppIdentifier
                // This expression is the value of the try, so a missing version field also yields
                // "2.0.0".
                buildConfig.fields.find { it.name == "VERSION_NAME" || it.name == "LIBRARY_VERSION_NAME" }?.get(null)?.toString() ?: "2.0.0"
            } catch (ignored: Throwable) {
                "2.0.0"
            }
            return LibInfo(libAppIdentifier, libAppVersion)
        }

        /**
         * Precedence is an explicit client, then a supplied client builder, then a default one;
         * Gson follows the same order, and each call creates a new CollaborationCenter.
         */
        fun build(): CollaborationCenter {
            val collaborationCenter = CollaborationCenter()

            collaborationCenter.httpStack = mHttpStack ?: if (mHttpStackBuilder != null) {
                mHttpStackBuilder!!.build()
            } else OkHttpClient.Builder().build()

            collaborationCenter.gson = mGson ?: when {
                mGsonBuilder != null -> {
                    mGsonBuilder!!
                }
                else -> GsonBuilder().applyGsonCustomization()
            }.create()

            collaborationCenter.appId = mAppId
            collaborationCenter.networkLogger = networkLogger
            collaborationCenter.priorityLogger = eventListener
            // Falls back to sandbox when no environment was set; any Environment that is not an
            // EnvironmentImpl fails here with a ClassCastException.
            collaborationCenter.environment = (environment ?: Environment.Configuration.sandbox()) as EnvironmentImpl
            collaborationCenter.libInfo = libInfo
            return collaborationCenter
        }

        fun withHttpStack(value: OkHttpClient): Builder {
            mHttpStack = value
            return this
        }

        fun withHttpStackBuilder(value: OkHttpClient.Builder): Builder {
            mHttpStackBuilder = value
            return this
        }

        fun withNetworkLogger(value: NetworkLogger): Builder {
            networkLogger = value
            return this
        }

        fun withEventListener(value: EventListener): Builder {
            eventListener = value
            return this
        }

        fun withGsonBuilder(value: GsonBuilder): Builder {
            // Customization is applied when the builder is stored, matching what build() applies
            // to its own default GsonBuilder.
            mGsonBuilder = value.applyGsonCustomization()
            return this
        }

        fun withEnvironment(value: Environment): Builder {
            environment = value
            return this
        }

        fun withGson(value: Gson): Builder {
            // validateGson returns true for every input, so every Gson passed here is accepted.
            if (!value.validateGson()) return this

            mGson = value
            return this
        }

        private fun GsonBuilder.applyGsonCustomization(): GsonBuilder = this

        private fun Gson.validateGson(): Boolean = true

    }


    companion object {

        /**
         * Volatile makes a write from the synchronized blocks visible to threads that read it
         * outside the lock.
         */
        @Volatile
        var instance: CollaborationCenter? = null
            get() {
                check(initialized) { throw Throwable("Please initialize the CollaborationCenter singleton!!") }
                return field
            }

        var initialized: Boolean = false
            private set

        @JvmStatic
        @Throws(Throwable::class)
        fun init(context: Context, appId: String): CollaborationCenter {
            // A blank appId throws before any state is changed.
            check(appId.isNotBlank()) { throw Throwable("Invalid appId!!") }
            // Must be set before instance is read below, because the getter throws while
            // initialized is false.
            initialized = true
            // Double-checked locking: once an instance exists, later calls return it and ignore
            // the new context and appId.
            if (instance == null)
                synchronized(CollaborationCenter::class.java) {
                    if (instance == null) {
                        instance = Builder(context, appId).build()
                    }
                }
            return instance!!
        }

        @JvmStatic
        fun createFromBuilder(builder: Builder): CollaborationCenter {
            // As in init, this flag is set first, and a builder passed after an instance exists is
            // never built.
            initialized = true
            if (instance == null)
                synchronized(CollaborationCenter::class.java) {
                    if (instance == null) {
                        instance = builder.build()
                    }
                }
            return instance!!
        }

        /**
         * Unlike init and createFromBuilder, this replaces any existing instance unconditionally.
         */
        fun register(collaborationCenter: CollaborationCenter) {
            initialized = true
            synchronized(collaborationCenter::class.java) {
                instance = collaborationCenter
            }
        }
    }
}
