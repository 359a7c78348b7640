package com.privator.android_chat_sdk

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.annotation.Keep
import com.privator.android_chat_sdk.networking.Environment
import com.privator.android_chat_sdk.networking.EnvironmentImpl
import com.privator.android_chat_sdk.utils.ChatLogger
import com.privator.android_chat_sdk.utils.LibraryInfo
import com.privator.android_chat_sdk.utils.UserAgent2
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * The communication centre allow to configure:
 * - debug and release enviroments
 * - application id
 * - a custom gson
 * - a custom okhttp client
 * - activate nit internal specific logging
 */
@Keep
open class ChatCommunicationCenter private constructor() {
    /**
     * The Library info
     */
    @Keep
    internal lateinit var libInfo: LibraryInfo
        private set

    /**
     * the environment
     */
    @Keep
    internal var environment: Environment? = null

    /**
     * The app client id
     */
    @Keep
    internal var app_id: String? = null

    /**
     * The application http stack
     */
    @Keep
    lateinit var httpStack: OkHttpClient

    /**
     * The gson object
     */
    @Keep
    lateinit var gson: Gson

    /**
     * The optional Logger
     */
    @Keep
    internal var logger: ChatLogger? = null

    @Keep
    internal val userAgent: UserAgent2 = try {
        UserAgent2(
            Build.VERSION.RELEASE ?: "Unknown",
            Build.VERSION.SDK_INT.toString(),
            Build.MANUFACTURER ?: "Unknown",
            Build.DEVICE ?: "Unknown"
        )
    } catch (e: Throwable) {
        UserAgent2(
            Build.VERSION.RELEASE ?: "Unknown",
            Build.VERSION.SDK_INT.toString(),
            Build.MANUFACTURER ?: "Unknown",
            Build.DEVICE ?: "Unknown"
        )
    }

    @get:Keep
    internal val platformInfo: JSONObject get() {
        val platform = JSONObject().apply {
            put("type", "android")
            // These values come from the singleton, not this object. The call throws when init has
            // not run.
            put("clientName", Companion.getInstance()!!.libInfo.libName)
            put("clientVersion", Companion.getInstance()!!.libInfo.libVersion)
            put("userAgent", Companion.getInstance()!!.userAgent.toString())
        }
        return JSONObject().apply {
            put("apiVersion", "0.0.0")
            put("platform", platform)
        }
    }

    /**
     * This builder allows to configure:
     * - debug and release enviroments
     * - application id
     * - a custom gson
     * - a custom okhttp client
     * - activate nit internal specific logging
     */
    @Keep
    open class Builder(context: Context, private val appId: String) {
        @Keep
        private var context: Context

        @Keep
        private var mEnvironment: Environment? = null

        @Keep
        private var mHttpStackBuilder: OkHttpClient.Builder? = null

        @Keep
        private var mHttpStack: OkHttpClient? = null

        @Keep
        private var mGsonBuilder: GsonBuilder? = null

        @Keep
        private var mGson: Gson? = null

        @Keep
        private var mLogger: ChatLogger? = null

        /**
         * Computed when the Builder is constructed, so the stack walk in getLibInfo sees the code
         * that created the Builder.
         */
        @Keep
        private var mLibInfo: LibraryInfo = getLibInfo()

        /**
         * Build the ChatCommunicationCenter
         */
        @Keep
        fun build(): ChatCommunicationCenter {
            val selfBuilt = ChatCommunicationCenter()
            // An explicit client wins over a builder, which wins over a default client.
            selfBuilt.httpStack =
                mHttpStack ?: mHttpStackBuilder?.build() ?: OkHttpClient.Builder().build()
            // Same order as the http stack: an explicit Gson, then the builder, then a default.
            selfBuilt.gson = mGson ?: mGsonBuilder?.create()
            ?: applyGsonCustomization(GsonBuilder()).create()
            selfBuilt.app_id = appId
            // Sandbox is the default. The cast throws ClassCastException for any Environment that
            // is not an EnvironmentImpl.
            selfBuilt.environment = (mEnvironment ?: Environment.Configuration.sandbox()) as EnvironmentImpl
            selfBuilt.logger = mLogger
            selfBuilt.libInfo = mLibInfo
            return selfBuilt
        }

        /**
         * Reads the package name and the version from the BuildConfig of the
         * package that called into the library after the Application class
         */
        private fun getLibInfo(): LibraryInfo {
            var libId = "com.privator.android_chat_sdk"
            val version = try {
                // Keeps only com.privator frames. Later entries are outer callers, so the frame
                // after the last Application subclass is used. With no match, indexOfLast gives -1
                // and the first filtered frame is taken.
                val filteredStack = Thread.currentThread().stackTrace.asIterable()
                    .filter { it.className.startsWith("com.privator") }
                val demoAppIndex = filteredStack.indexOfLast {
                    // A class that cannot be loaded and a class that is not an Application both
                    // count as no match.
                    runCatching { Class.forName(it.className).asSubclass(Application::class.java) }.isSuccess
                }
                val callerClassName = filteredStack[demoAppIndex + 1].className
                // Any failure here is caught: index out of range, a null package or a missing
                // BuildConfig. The version then falls back to "0.0.30".
                val buildConfig = Class.forName(Class.forName(callerClassName).getPackage()!!.name + ".BuildConfig")
                libId = buildConfig.fields.firstOrNull {
                    it.name == "APPLICATION_ID" || it.name == "LIBRARY_PACKAGE_NAME"
                }?.get(null)?.toString() ?: libId
                buildConfig.fields.firstOrNull {
                    it.name == "VERSION_NAME" || it.name == "LIBRARY_VERSION_NAME"
                }?.get(null)?.toString() ?: "0.0.30"
            } catch (e: Throwable) {
                "0.0.30"
            }
            return LibraryInfo(libId, version)
        }

        /**
         * Set the logger to receive debug and errors from the library to track
         */
        @Keep
        fun setLogger(chatLogger: ChatLogger): Builder {
            mLogger = chatLogger
            return this
        }

        /**
         * Set the environment
         */
        @Keep
        fun setEnvironment(value: Environment): Builder {
            mEnvironment = value
            return this
        }

        /**
         * Set the http stack builder with custom configurations
         */
        @Keep
        fun setHttpStackBuilder(value: OkHttpClient.Builder): Builder {
            mHttpStackBuilder = value
            return this
        }

        /**
         * Set the http stack with custom configurations
         */
        @Keep
        fun setHttpStack(value: OkHttpClient): Builder {
            mHttpStack = value
            return this
        }

        /**
         * Set the gson builder with custom configurations
         */
        @Keep
        fun setGsonBuilder(value: GsonBuilder): Builder {
            mGsonBuilder = value
            // The builder is customized now; build() calls create() on it later.
            applyGsonCustomization(value)
            return this
        }

        /**
         * Set the gson with custom configurations
         */
        @Keep
        fun setGson(value: Gson): Builder {
            // A Gson that fails isValid is not stored, and any earlier value is kept.
            mGson = if (isValid(value)) value else return this
            applyGsonCustomization(value)
            return this
        }

        private fun applyGsonCustomization(gson: Gson): Gson { //apply here any customization for the default gson instance
            return gson
        }

        private fun applyGsonCustomization(gsonBuilder: GsonBuilder): GsonBuilder { //apply here any customization for the default gson instance
            return gsonBuilder
        }

        private fun isValid(value: Gson): Boolean {
            // run here any test to check if the new gson instance is correctly configured
            return true
        }

        init {
            // Only the application context is kept, so the builder does not hold an Activity
            // alive.
            this.context = context.applicationContext
        }
    }

    companion object {
        private var initialized = false

        @Volatile
        internal var instance: ChatCommunicationCenter? = null

        /**
         * Get the singleton
         * @return ChatCommunicationCenter
         */
        @Keep
        fun getInstance(): ChatCommunicationCenter? {
            // It throws before any init call. It returns null only while init is still building.
            if (!initialized) throw Throwable("Please init the ChatCommunicationCenter singleton!!")
            return instance
        }

        fun setInstance(center: ChatCommunicationCenter?) {
            instance = center
        }

        /**
         * Configure the singleton
         * @param builder The builder to configure the ChatCommunicationCenter
         */
        @Keep
        @JvmStatic
        fun init(builder: Builder): ChatCommunicationCenter {
            // This must be set before getInstance below, otherwise that check would throw.
            initialized = true
            // The second check inside the lock means concurrent calls build only once. The first
            // builder wins and later builders are ignored.
            if (getInstance() == null) synchronized(ChatCommunicationCenter::class.java) {
                if (getInstance() == null) {
                    setInstance(builder.build())
                }
            }
            return getInstance()!!
        }

        /**
         * Configure the singleton
         * @param context The  [Context]
         * @param appId The application id
         * @param apiKey The API key
         */
        @Keep
        @JvmStatic
        @Throws(Throwable::class)
        fun initWithDefaults(
            context: Context,
            appId: String,
            apiKey: String
        ): ChatCommunicationCenter {
            // A blank appId fails before the initialized flag is set.
            if (appId.isBlank()) {
                throw Throwable("Invalid appId!!")
            }
            initialized = true
            if (getInstance() == null) synchronized(ChatCommunicationCenter::class.java) {
                if (getInstance() == null) {
                    setInstance(Builder(context, appId).build())
                }
            }
            return getInstance()!!
        }

        @Keep
        internal fun release() {
            // The instance is cleared, so a later init builds a new one. This throws if init
            // never ran.
            getInstance()?.app_id = null
            getInstance()?.environment = null
            setInstance(null)
        }

        @Keep
        internal fun setSingletonInstance(chatCommunicationCenter: ChatCommunicationCenter) {
            initialized = true
            // This replaces the instance unconditionally, unlike init.
            synchronized(ChatCommunicationCenter::class.java) {
                setInstance(chatCommunicationCenter)
            }
        }
    }
}
