/*
 * Holds one process-wide FileSharingCenter that carries the app id, OkHttp client, Gson, optional
 * loggers, environment, library info and device user agent used by the file-sharing code. Builder
 * collects optional overrides, and build fills a new instance, using defaults for anything not
 * set. The companion publishes that instance in one of two ways: initialize keeps the first
 * instance built, while register replaces it. Reading instance before either call throws, so
 * initialize or register must run first.
 */
package com.privator.android_sdk.file_sharing.file_sharing_center

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Looper
import com.badoo.mobile.util.WeakHandler
import com.privator.android_common.logging.NetworkLogger
import com.privator.android_common.logging.PriorityLogger
import com.privator.android_sdk.file_sharing.file_sharing_center.await.FileSharingLogger
import com.privator.android_sdk.file_sharing.file_sharing_center.networking.models.LibInfo
import com.privator.android_sdk.file_sharing.file_sharing_center.networking.models.UserAgent
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient

/**
 * Singleton holder: the constructor is private, so instances come only from Builder.build and are
 * published through initialize or register.
 */
open class FileSharingCenter private constructor() {

    /**
     * Created on first access and tied to the main looper, so work posted through it runs on the
     * main thread.
     */
    val mainHandler: WeakHandler by lazy { WeakHandler(Looper.getMainLooper()) }
    /**
     * Builder.build assigns every lateinit property (appId, httpStack, gson, libInfo), so
     * instances from build never hit an uninitialized read.
     */
    lateinit var appId: String
        private set
    lateinit var httpStack: OkHttpClient
        private set
    lateinit var gson: Gson
        private set
    var networkLogger: NetworkLogger? = null
        private set
    var priorityLogger: PriorityLogger? = null
        private set

    internal lateinit var libInfo: LibInfo
        private set

    var environment: EnvironmentImpl? = null
        private set

    /**
     * Built once per instance from android.os.Build, with "Unknown" used for any null text field.
     */
    internal val userAgent = try {
        UserAgent(
            Build.VERSION.RELEASE ?: "Unknown",
            Build.VERSION.SDK_INT.toString(),
            Build.MANUFACTURER ?: "Unknown",
            Build.DEVICE ?: "Unknown"
        )
    } catch (e: Throwable) {
        // reading the Build fields failed, so they are read once more with the same fallbacks
        UserAgent(
            Build.VERSION.RELEASE ?: "Unknown",
            Build.VERSION.SDK_INT.toString(),
            Build.MANUFACTURER ?: "Unknown",
            Build.DEVICE ?: "Unknown"
        )
    }

    open fun release() {
    }

    companion object {

        /**
         * Replaces any published instance unconditionally, unlike initialize. It also sets the
         * initialized flag, so later reads of instance do not throw.
         */
        fun register(fileSharingCenter: FileSharingCenter) {
            setInitialized(true)
            synchronized(FileSharingCenter::class.java) {
                instance = fileSharingCenter
            }
        }

        /**
         * This is the gate read by the instance getter. register and both initialize overloads set
         * it to true, and nothing here resets it.
         */
        private var initialized = false
        fun isInitialized() = initialized

        private fun setInitialized(value: Boolean) {
            initialized = value
        }

        /**
         * @param context a context of the application
         * @param appId  your app id
         */
        @JvmStatic
        @Throws(Throwable::class)
        fun initialize(context: Context, appId: String): FileSharingCenter {
            // Blank or whitespace-only ids are rejected before the initialized flag is set.
            if (appId.isBlank())
                throw Throwable("Invalid appId!!")

            // The flag must be set before the null checks below, because the instance getter
            // throws while it is false.
            setInitialized(true)
            // Double-checked locking on the class object. Once an instance exists, later calls
            // return it and ignore the new context and appId.
            if (instance == null) {
                synchronized(FileSharingCenter::class.java) {
                    if (instance == null) {
                        instance = Builder(context, appId).build()
                    }
                }
            }
            return instance!!
        }

        @JvmStatic
        fun initialize(builder: Builder): FileSharingCenter {
            // Same flow as the other overload. A builder passed after an instance exists is never
            // built.
            setInitialized(true)
            if (instance == null) {
                synchronized(FileSharingCenter::class.java) {
                    if (instance == null) {
                        instance = builder.build()
                    }
                }
            }
            return instance!!
        }

        /**
         * Volatile, so the double-checked reads in initialize see an instance published by another
         * thread.
         */
        @Volatile
        var instance: FileSharingCenter? = null
            get() {
                if (!isInitialized()) throw Throwable("Please initialize the FileSharingCenter singleton!!")
                return field
            }
    }

    open class Builder(context: Context, val appId: String) {
        /**
         * Keeps the application context rather than the one passed in, so the builder does not
         * hold on to an Activity.
         */
        private var context: Context = context.applicationContext
        internal var mHttpStack: OkHttpClient? = null
        internal var mHttpStackBuilder: OkHttpClient.Builder? = null
        internal var mGson: Gson? = null
        internal var mGsonBuilder: GsonBuilder? = null
        private var networkLogger: NetworkLogger? = null
        private var callback: FileSharingLogger? = null
        private var environment: Environment? = null
        /**
         * Resolved once when the builder is constructed, from the call stack at that moment.
         */
        private var libInfo = getLibInfo()

        /**
         * Builds a [FileSharingCenter] instance
         * @return your initialized [FileSharingCenter] instance
         */
        fun build(): FileSharingCenter {
            val fileSharingCenter = FileSharingCenter()
            // Precedence is an explicit client first, then a client built from the supplied
            // builder, then a default OkHttpClient. Gson follows the same order on the next line.
            fileSharingCenter.httpStack = mHttpStack ?: mHttpStackBuilder?.build() ?: OkHttpClient.Builder().build()
            fileSharingCenter.gson = mGson ?: mGsonBuilder?.create() ?: GsonBuilder().applyGsonCustomization().create()
            fileSharingCenter.appId = appId
            fileSharingCenter.networkLogger = networkLogger
            fileSharingCenter.priorityLogger = callback
            // Without withEnvironment the sandbox configuration is used. A supplied Environment
            // that is not an EnvironmentImpl makes this cast throw ClassCastException.
            fileSharingCenter.environment = (environment ?: Environment.Configuration.sandbox()) as EnvironmentImpl
            fileSharingCenter.libInfo = libInfo
            return fileSharingCenter
        }

        /**
         * Hook for customizing the [Gson] behaviour; returns this [GsonBuilder] unchanged
         *
         * @return the [GsonBuilder] for method chaining
         */
        private fun GsonBuilder.applyGsonCustomization(): GsonBuilder {
            return this
        }

        private fun getLibInfo(): LibInfo {
            var name = "com.privator.android_sdk"
            val version = try {
                // Only frames whose class name starts with com.privator are kept, so the search
                // below runs over SDK and app frames alone.
                val filteredStack = Thread.currentThread().stackTrace.toList().filter { it.className.startsWith("com.privator") }
                // the frame following the last Application subclass is taken as the caller
                val demoAppIndex = filteredStack.indexOfLast { runCatching { Class.forName(it.className).asSubclass(Application::class.java) }.isSuccess }
                // If no frame is an Application subclass, indexOfLast gives -1 and -1 + 1 = 0
                // picks the first filtered frame. If the match is the last frame, index + 1 is out
                // of bounds and the catch returns "2.0.0".
                val callerClassName = filteredStack[demoAppIndex + 1].className
                // Loads BuildConfig from the caller's package. A missing class or a null package
                // throws and lands in the catch.
                val buildConfig = Class.forName(Class.forName(callerClassName).`package`!!.name + ".BuildConfig")
                // The default name stays when neither field exists. A failure after this
                // assignment keeps the name read here, while the version falls back to "2.0.0".
                name = buildConfig.fields.firstOrNull { it.name == "APPLICATION_ID" || it.name == "LIBRARY_PACKAGE_NAME" }?.get(null)?.toString() ?: name
                buildConfig.fields.firstOrNull { it.name == "VERSION_NAME" || it.name == "LIBRARY_VERSION_NAME" }?.get(null)?.toString() ?: "2.0.0"
            } catch (e: Throwable) {
                "2.0.0"
            }
            return LibInfo(name, version)
        }

        fun withHttpStack(value: OkHttpClient): Builder {
            this.mHttpStack = value
            return this
        }

        fun withHttpStackBuilder(value: OkHttpClient.Builder): Builder {
            this.mHttpStackBuilder = value
            return this
        }

        fun withNetworkLogger(value: NetworkLogger): Builder {
            this.networkLogger = value
            return this
        }

        fun withCallback(value: FileSharingLogger): Builder {
            this.callback = value
            return this
        }

        fun withGsonBuilder(value: GsonBuilder): Builder {
            this.mGsonBuilder = value
            mGsonBuilder!!.applyGsonCustomization()
            return this
        }

        fun withEnvironment(value: Environment): Builder {
            this.environment = value
            return this
        }

        fun withGson(value: Gson): Builder {
            // isValidGson returns true for every Gson, so the value is always stored.
            if (!isValidGson(value)) return this
            this.mGson = value
            return this
        }

        private fun isValidGson(gson: Gson) = true
    }
}
