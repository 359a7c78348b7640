package com.privator.android_sdk.screen_sharing.screen_sharing_center

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Looper
import com.badoo.mobile.util.WeakHandler
import com.privator.android_common.logging.NetworkLogger
import com.privator.android_common.logging.PriorityLogger
import com.privator.android_sdk.screen_sharing.screen_sharing_center.logging.ScreenSharingLogger
import com.privator.android_sdk.screen_sharing.screen_sharing_center.networking.models.LibInfo
import com.privator.android_sdk.screen_sharing.screen_sharing_center.networking.models.UserAgent
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient

open class ScreenSharingCenter {
    companion object {
        /**
         * Volatile so a thread skipping the lock in create still sees a fully built instance.
         */
        @Volatile private var instance: ScreenSharingCenter? = null

        var isInitialized = false
            private set

        fun getInstance(): ScreenSharingCenter? {
            // The flag is set before the instance exists, so this can return null while creation
            // is still in progress.
            if (!isInitialized)
                throw Throwable("Please initialize the ScreenSharingCenter singleton!!")

            return instance
        }

        fun setInstance(screenSharingCenter: ScreenSharingCenter?) {
            instance = screenSharingCenter
        }

        fun init(screenSharingCenter: ScreenSharingCenter) {
            // This overwrites any existing instance; unlike create, it does not check for one
            // first.
            isInitialized = true
            synchronized(ScreenSharingCenter::class.java) { setInstance(screenSharingCenter) }
        }

        /**
         * Creates the ScreenSharingCenter singleton, if not created yet, from the [context] and [appId] that the user have provided
         * @param context an [Context] instance
         * @param appId a [String] that identify the user application, must not be blank
         * @return the [ScreenSharingCenter] instance
         */
        @Throws(Throwable::class)
        @JvmStatic
        fun create(context: Context, appId: String): ScreenSharingCenter {
            // This check runs before the flag is set, so a blank appId leaves isInitialized
            // unchanged.
            if (appId.isBlank())
                throw Throwable("Invalid appId!!")
            // This must come before getInstance, which throws while the flag is still false.
            isInitialized = true
            // This is double-checked locking: the unlocked check avoids the lock once built, and
            // the locked check stops two threads from both building.
            if (getInstance() == null) {
                synchronized(ScreenSharingCenter::class.java) {
                    if (getInstance() == null) {
                        setInstance(Builder(context, appId).build())
                    }
                }
            }
            // The instance was set above or by another thread, so it is non-null here unless
            // setInstance(null) ran in between.
            return getInstance()!!
        }

        /**
         * Creates the ScreenSharingCenter singleton, if not created yet, from a [Builder]
         * @param builder a [Builder] instance
         * @return the [ScreenSharingCenter] instance
         */
        @JvmStatic
        fun create(builder: Builder): ScreenSharingCenter {
            // This must precede getInstance for the same reason as in the other create. A builder
            // passed after the instance exists is ignored.
            isInitialized = true
            if (getInstance() == null) {
                synchronized(ScreenSharingCenter::class.java) {
                    if (getInstance() == null) {
                        setInstance(builder.build())
                    }
                }
            }
            return getInstance()!!
        }
    }

    lateinit var app_id: String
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

    internal val userAgent: UserAgent

    var environment: EnvironmentImpl? = null
        private set

    /**
     * Handler bound to the main looper, created on first use.
     */
    val handler: WeakHandler by lazy { WeakHandler(Looper.getMainLooper()) }

    /**
     * Private, so instances come only from Builder.build.
     */
    private constructor() {
        userAgent = try {
            val versionRelease = Build.VERSION.RELEASE ?: "Unknown"
            val versionSdk = Build.VERSION.SDK_INT.toString()
            val deviceManufacturer = Build.MANUFACTURER ?: "Unknown"
            val deviceModel = Build.DEVICE ?: "Unknown"
            UserAgent(versionRelease, versionSdk, deviceManufacturer, deviceModel)
        } catch (t: Throwable) {
            val versionRelease = Build.VERSION.RELEASE ?: "Unknown"
            val versionSdk = Build.VERSION.SDK_INT.toString()
            val deviceManufacturer = Build.MANUFACTURER ?: "Unknown"
            val deviceModel = Build.DEVICE ?: "Unknown"
            UserAgent(versionRelease, versionSdk, deviceManufacturer, deviceModel)
        }
    }

    open fun release() = Unit

    open class Builder {

        private lateinit var context: Context
        val appId: String
        internal var mHttpStack: OkHttpClient? = null
        internal var mHttpStackBuilder: OkHttpClient.Builder? = null
        internal var mGson: Gson? = null
        internal var mGsonBuilder: GsonBuilder? = null
        private var networkLogger: NetworkLogger? = null
        private var customizer: ScreenSharingLogger? = null
        private var environment: Environment? = null
        private var libInfo: LibInfo

        @JvmOverloads
        constructor(context: Context, mAppId: String) {
            // The application context is kept so the singleton does not hold an Activity.
            this.context = context.applicationContext
            this.appId = mAppId
            // This runs in the constructor, so the stack inspected is that of the code creating
            // the Builder.
            this.libInfo = createLibInfo()
        }

        /**
         * Build the [ScreenSharingCenter] with the current set settings.
         *
         * @return newly constructed ScreenSharingCenter object
         */
        fun build(): ScreenSharingCenter {
            val center = ScreenSharingCenter()
            // httpStack
            center.httpStack = mHttpStack ?: mHttpStackBuilder?.build() ?: OkHttpClient.Builder().build()
            // gson
            center.gson = mGson ?: mGsonBuilder?.create() ?: applyGsonCustomization(GsonBuilder()).create()
            // appId
            center.app_id = appId
            // networkLogger
            center.networkLogger = networkLogger
            // logger
            center.priorityLogger = customizer
            // libInfo
            center.libInfo = libInfo
            // environment, sandbox when none was set
            center.environment = (environment ?: Environment.Configuration.sandbox()) as EnvironmentImpl
            return center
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

        fun withLogger(value: ScreenSharingLogger): Builder {
            customizer = value
            return this
        }

        fun withGsonBuilder(value: GsonBuilder): Builder {
            mGsonBuilder = value
            // The customization changes the caller's builder in place, at the time it is set.
            applyGsonCustomization(value)
            return this
        }

        fun withEnvironment(value: Environment): Builder {
            environment = value
            return this
        }

        /**
         * You can customize the [GsonBuilder] used in the sdk by [applyGsonCustomization] function
         *
         * @param gsonBuilder Current gson builder
         * @return the customized [GsonBuilder]
         */
        private fun applyGsonCustomization(gsonBuilder: GsonBuilder): GsonBuilder {
            return gsonBuilder
        }

        fun withGson(value: Gson): Builder {
            if (!validateGson(value))
                return this
            mGson = value
            return this
        }

        private fun validateGson(value: Gson): Boolean {
            return true
        }

        /**
         * Create a new [LibInfo] instance by reading the BuildConfig of the package of the caller found in the current stack
         *
         * @return a [LibInfo] instance containing the package name (appId) and the version of the lib,
         * with default values for what could not be retrieved
         */
        private fun createLibInfo(): LibInfo {
            var apid = "com.privator.android_sdk"
            // On any failure the version falls back to "2.0.0". The package stays at the default
            // unless the failure comes after its assignment.
            val libVersionName = try {

                // get the current stack
                val stack = Thread.currentThread().stackTrace

                // keep only the frames whose class name contains the SDK package prefix
                val filteredStack = stack.asIterable().filter {
                    it.className.contains("com.privator")
                }

                // index of the last frame whose class is a subclass of android.app.Application, -1 if none
                val demoAppIndex = filteredStack.indexOfLast {
                    // With no Application frame the index is -1, so frame 0 is taken. If the
                    // Application frame is the last one, the index is out of range and the
                    // fallback applies.
                    runCatching { Class.forName(it.className).asSubclass(Application::class.java) }.isSuccess
                }

                // the frame right after it is taken as the caller whose package holds the BuildConfig
                val callerClassName = filteredStack[demoAppIndex + 1].className

                // retrieve classes from built stack elements
                val buildConfigClass =
                        Class.forName(callerClassName)
                val buildConfigClassPackage =
                        buildConfigClass.`package`!!

                val buildConfig = Class.forName("${buildConfigClassPackage.name}.BuildConfig")

                val fields = buildConfig.fields

                // Get application id
                apid = fields.find { it.name == "APPLICATION_ID" || it.name == "LIBRARY_PACKAGE_NAME" }?.get(null)?.toString() ?: apid

                // Get lib version
                fields.find { it.name == "VERSION_NAME" || it.name == "LIBRARY_VERSION_NAME" }?.get(null)?.toString() ?: "2.0.0"
            } catch (t: Throwable) {
                "2.0.0"
            }
            return LibInfo(apid, libVersionName)
        }
    }
}
