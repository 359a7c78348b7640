/*
 * Builds and holds one process-wide communication center. The Builder collects optional loggers,
 * an environment, an HTTP client and Gson settings, hands the client and Gson settings to
 * PrivatorCoreAV, initializes it, then copies its gson and httpStack back into the new instance.
 * The companion stores the instance, and getInstance throws until init, initWithDefaults or
 * setSingletonInstance has run. Both init paths use a double-checked lock, so only the first call
 * builds and any later builder is ignored while an instance exists. release passes through to
 * PrivatorCoreAV.
 */
package com.privator.communication_center

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Looper
import com.badoo.mobile.util.WeakHandler
import com.privator.android_common.logging.NetworkLogger
import com.privator.android_common.logging.PriorityLogger
import com.privator.communication_center.env.EnvironmentImpl
import com.privator.communication_center.networking.models.LibInfo
import com.privator.communication_center.networking.models.UserAgent
import com.privator.communication_center.utils.logging.CommCenterLogger
import com.privator.core_av.PrivatorCoreAV
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient

/**
 * To init communication center see below
 *
 * ```
 * CommunicationCenter.init(
 *      CommunicationCenter.Builder(context, appId)
 *          .setLogger(log?)
 *          .setNetworkLogger(networkLoger?)
 *          .setEnvironment(Environment?)
 *          .setGson(gson?)
 *          .setGsonBuilder(gsonBuilder?)
 *          .setHttpStack(okhttpclient?)
 *          .setHttpStackBuilder(okhttpclientBuilder?)
 *     )
 *  ```
 *
 */
class CommunicationCenter private constructor() : CommunicationCenterInterface {

    /**
     * Helper class to build and initialize Communication Center SDK.
     *
     * @param context current application context
     * @param appId provided appId
     */
    class Builder(context: Context, val appId: String) {

        private var mCommCenterLogger: CommCenterLogger? = null
        private var mEnvironment: Environment? = null
        private var mNetworkLogger: NetworkLogger? = null
        private var mHttpStack: OkHttpClient? = null
        private var mHttpStackBuilder: OkHttpClient.Builder? = null
        private var mGsonBuilder: GsonBuilder? = null
        private var mGson: Gson? = null
        /**
         * Computed while the Builder is being constructed, so it reflects the call stack at that
         * moment. It does not depend on mContext, which is assigned after it.
         */
        private var mLibInfo: LibInfo = getLibInfo()
        private var mContext: Context? = context.applicationContext

        /**
         * Infers the host package name and version. It loads BuildConfig from the package of a
         * class on the current stack and reads APPLICATION_ID or LIBRARY_PACKAGE_NAME, then
         * VERSION_NAME or LIBRARY_VERSION_NAME. Any exception along the way yields the defaults
         * declared below.
         */
        private fun getLibInfo(): LibInfo {
            var lowestPackageName = "com.privator.communication_center"
            val lowestVersion = "1.2.15"
            return try {
                val stack = Thread.currentThread().stackTrace
                // If no frame belongs to com.privator, stacks is empty, so stacks[0] throws and
                // the catch returns the defaults.
                val stacks = stack.asList().filter { it.className.startsWith("com.privator") }
                // Takes the frame just after the last Application subclass. If none matches,
                // indexOfLast gives -1 and the first com.privator frame is used.
                val index = stacks.indexOfLast { runCatching { Class.forName(it.className).asSubclass(Application::class.java) }.isSuccess } + 1
                // Example: filtered frames [A, B, C] where only B subclasses Application gives
                // index 1 + 1 = 2, so C is used. If the Application frame is the last one, index
                // equals the size, and the out-of-range access falls to the catch.
                val applicationClass = Class.forName(stacks[index].className)
                val packageName = applicationClass.`package`!!.name
                val applicationID = Class.forName("$packageName.BuildConfig")
                val APPLICATION_ID = (applicationID.fields.find { it.name == "APPLICATION_ID" || it.name == "LIBRARY_PACKAGE_NAME" })?.get(null)?.toString() ?: lowestPackageName
                // The package name is stored before the version lookup. A BuildConfig without a
                // version field therefore gives the found package with the default version.
                lowestPackageName = APPLICATION_ID
                val VERSION_NAME = (applicationID.fields.find { it.name == "VERSION_NAME" || it.name == "LIBRARY_VERSION_NAME" })?.get(null)?.toString() ?: lowestVersion
                LibInfo(lowestPackageName, VERSION_NAME)

            } catch (error: Throwable) {
                // Reached only when a step above throws, including a null package from the !! or a
                // missing BuildConfig class.
                LibInfo(lowestPackageName, lowestVersion)
            }
        }

        /**
         * Provide a custom environment
         */
        fun setEnvironment(value: Environment): Builder {
            mEnvironment = value
            return this
        }

        /**
         * Provide a custom logger for CommunicationCenter logs
         */
        fun setLogger(value: CommCenterLogger): Builder {
            mCommCenterLogger = value
            return this
        }

        /**
         * Provide a custom network logger to log CommCenter http calls
         */
        fun setNetworkLogger(value: NetworkLogger): Builder {
            mNetworkLogger = value
            return this
        }

        /**
         * provide a custom okhttpclient
         */
        fun setHttpStack(value: OkHttpClient): Builder {
            mHttpStack = value
            return this
        }

        /**
         * provide a custom okhttpclient.builder
         */
        fun setHttpStackBuilder(value: OkHttpClient.Builder): Builder {
            mHttpStackBuilder = value
            return this
        }

        /**
         * provide a custom GsonBuilder
         */
        fun setGsonBuilder(value: GsonBuilder): Builder {
            mGsonBuilder = value
            // The customization runs at set time on the caller's builder object, so the caller
            // sees the same changes.
            value.applyGsonCustomization()
            return this
        }

        /**
         * provide a custom Gson
         */
        fun setGson(value: Gson): Builder {
            // A Gson that fails the check is ignored and any previously set Gson stays.
            if (!value.isValid()) return this
            mGson = value
            return this
        }

        /**
         * Builds an instance of Communication Center
         */
        fun build(): CommunicationCenter {
            // Each call creates a new CommunicationCenter and initializes PrivatorCoreAV again
            // with this Builder's settings.
            return CommunicationCenter().run {

                libInfo = mLibInfo
                app_id = appId

                if (mNetworkLogger != null)
                    networkLogger = mNetworkLogger

                if (mCommCenterLogger != null)
                    logger = mCommCenterLogger

                // Falls back to sandbox. The cast requires any custom Environment to be an
                // EnvironmentImpl, or it throws ClassCastException.
                environment = (mEnvironment ?: Environment.sandbox()) as EnvironmentImpl

                val coreAV = PrivatorCoreAV.Builder(mContext!!).apply {
                    if (mNetworkLogger != null)
                        setNetworkLogger(mNetworkLogger!!)

                    // An explicit client takes precedence, and the client builder is used only
                    // when no client was set. Gson follows the same rule below.
                    if (mHttpStack != null)
                        setHttpStack(mHttpStack!!)
                    else if (mHttpStackBuilder != null)
                        setHttpStackBuilder(mHttpStackBuilder!!)

                    if (mGson != null)
                        setGson(mGson!!)
                    else if (mGsonBuilder != null)
                        setGsonBuilder(mGsonBuilder!!)

                    if (mCommCenterLogger != null)
                        setLogger(mCommCenterLogger!!)

                }

                // The core must be initialized before its gson and httpStack are read. Otherwise
                // the !! calls below throw.
                PrivatorCoreAV.init(coreAV)

                gson = PrivatorCoreAV.getInstance()!!.gson
                httpStack = PrivatorCoreAV.getInstance()!!.httpStack

                this
            }
        }

        private fun Gson.isValid(): Boolean {
            return true
        }

        private fun GsonBuilder.applyGsonCustomization(): GsonBuilder {
            return this
        }

    }

    companion object {


        /**
         * Set before building, so if build throws, getInstance afterwards returns null instead of
         * throwing.
         */
        private var initialized = false

        @Volatile
        internal var instance: CommunicationCenterInterface? = null

        /**
         * Throws only before any initialization call. Afterwards it can still return null if a
         * build failed or setInstance(null) was called.
         */
        fun getInstance(): CommunicationCenterInterface? {
            if (!initialized) throw Throwable("Please initialize the CommunicationCenter singleton!!")
            return instance
        }

        /**
         * init the singleton using provided Builder
         */
        @JvmStatic
        fun init(builder: Builder): CommunicationCenterInterface {
            // Must come first because the getInstance check on the next line would otherwise
            // throw.
            initialized = true
            if (getInstance() == null) {
                synchronized(CommunicationCenter::class.java) {
                    if (getInstance() == null)
                        setInstance(builder.build())
                }
            }
            return getInstance()!!
        }

        /**
         * init the singleton using application context and provided app id
         */
        @JvmStatic
        @Throws(Throwable::class)
        fun initWithDefaults(context: Context, appId: String): CommunicationCenterInterface {
            // Only this path rejects a blank appId. Builders passed to init are not checked.
            if (appId.isBlank()) throw Throwable("Invalid appId!!")
            initialized = true
            if (getInstance() == null) {
                synchronized(CommunicationCenter::class.java) {
                    if (getInstance() == null)
                        setInstance(Builder(context, appId).build())
                }
            }
            return getInstance()!!
        }

        /**
         * Replaces the instance without locking and without setting the flag. It does not call
         * release on the old instance.
         */
        fun setInstance(cci: CommunicationCenterInterface?) {
            instance = cci
        }

        /**
         * Installs an already built instance and marks the singleton as initialized, skipping the
         * Builder.
         */
        internal fun setSingletonInstance(communicationCenter: CommunicationCenter) {
            initialized = true
            synchronized(CommunicationCenter::class.java) {
                setInstance(communicationCenter)
            }
        }
    }

    /**
     * App identifier
     */
    internal lateinit var app_id: String
        private set

    /**
     * Copied from PrivatorCoreAV in build. Reading it on an instance that was never built throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var gson: Gson

    /**
     * OkHttpClient
     */
    override lateinit var httpStack: OkHttpClient

    /**
     * CommunicationCenter operates on multiple environments
     * The supported Environments are
     * - sandbox
     * - production
     */
    internal var environment: EnvironmentImpl? = null
        /**
         * Assigned only in build and stays null on instances not built there.
         */
        private set

    /**
     * Use a setLogger for CommunicationCenter logs
     */
    internal var logger: PriorityLogger? = null
        /**
         * Receives the Builder's CommCenterLogger in build and stays null when none was provided.
         */
        private set

    /**
     * Use a setNetworkLogger for CommunicationCenter http calls logs
     */
    var networkLogger: NetworkLogger? = null
        private set

    /**
     * A foreground handler.
     */
    internal val mainThread: WeakHandler by lazy { WeakHandler(Looper.getMainLooper()) }

    /**
     * CommunicationCenter Library data
     * - SDK version
     * - OS device info
     */
    internal val userAgent: UserAgent = try {
        // Missing Build fields are replaced with "Unknown", while the SDK level is always an
        // integer string.
        UserAgent(Build.VERSION.RELEASE ?: "Unknown", Build.VERSION.SDK_INT.toString(), Build.MANUFACTURER
                ?: "Unknown", Build.DEVICE ?: "Unknown")
    } catch (e: Throwable) {
        UserAgent(Build.VERSION.RELEASE ?: "Unknown", Build.VERSION.SDK_INT.toString(), Build.MANUFACTURER
                ?: "Unknown", Build.DEVICE ?: "Unknown")
    }

    /**
     * CommunicationCenter Library data
     * - sdk package name
     */
    internal lateinit var libInfo: LibInfo
        /**
         * Set in build from the stack-derived value computed when the Builder was created.
         */
        private set


    /**
     * The companion's stored instance and initialized flag are left unchanged, so getInstance
     * still returns this object afterwards.
     */
    override fun release() {
        // Throws if PrivatorCoreAV has no instance.
        PrivatorCoreAV.getInstance()!!.release()
    }
}
