/*
 * Builds and holds a single process-wide WebRTC audio/video core together with the HTTP client,
 * Gson, loggers and device and host details the rest of the library reads from it. A Builder
 * gathers optional overrides, and build() fills a new instance and initializes the WebRTC peer
 * connection factory on a shared EGL context. The companion keeps one instance in a volatile
 * field; init or initWithDefaults must run before getInstance, which otherwise throws. release()
 * tears down the executor, factory, EGL context and core thread, each step independently.
 */
package com.privator.core_av

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.HandlerThread
import android.os.Looper
import app.gson.Base64ByteArrayAdapter
import app.util.LoggingPriorities
import com.badoo.mobile.util.WeakHandler
import com.privator.android_common.logging.NetworkLogger
import com.privator.android_common.logging.PriorityLogger
import com.privator.core_av.networking.internal.models.AbstractHandshakeMessage
import com.privator.core_av.networking.models.DeviceInfo
import com.privator.core_av.networking.models.HostInfo
import com.privator.core_av.networking.models.LibInfo
import com.privator.core_av.utils.gson.AbstractSignalingMessageDeserializer
import com.privator.core_av.utils.gson.AbstractSignalingMessageSerializer
import com.privator.core_av.utils.logging.CoreLogger
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.internal.bind.TreeTypeAdapter
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import okhttp3.OkHttpClient
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * PrivatorCoreAV
 */
open class PrivatorCoreAV private constructor() : PrivatorCoreAVInterface {

    /**
     * Created in build() and shared by the video encoder and decoder factories; release() frees it
     * and sets it to null.
     */
    internal var rootEglBase: EglBase? = null
    /**
     * Set once by build() from the Builder's lib info; the private setter keeps it read-only
     * outside this class.
     */
    internal lateinit var libInfo: LibInfo
        private set
    /**
     * Holds the application context passed through the Builder; hostInfo returns placeholder
     * values while it is null.
     */
    internal var mContext: Context? = null
    override lateinit var httpStack: OkHttpClient
    override lateinit var gson: Gson
    internal var logger: PriorityLogger? = null
    var networkLogger: NetworkLogger? = null
    internal var mAudioModule: AudioDeviceModule? = null
    lateinit var peerConnectionFactory: PeerConnectionFactory

    /**
     * Device info
     */
    internal val deviceInfo: DeviceInfo =
        try {
            // Each missing Build string falls back to "Unknown", so DeviceInfo never receives null
            // fields.
            val deviceOsVersion = Build.VERSION.RELEASE ?: "Unknown"
            val deviceOsApi = Build.VERSION.SDK_INT.toString()
            val manufacturer = Build.MANUFACTURER ?: "Unknown"
            // On API 21 and above every supported ABI is joined, for example
            // "arm64-v8a,armeabi-v7a". Older devices report only the two legacy ABI fields.
            val cpuArch = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                Build.SUPPORTED_ABIS.joinToString(",")
            else
                "${Build.CPU_ABI},${Build.CPU_ABI2}"
            val deviceName = Build.DEVICE ?: "Unknown"
            DeviceInfo(deviceOsVersion, deviceOsApi, manufacturer, cpuArch, deviceName)
        } catch (t: Throwable) {
            // If the first attempt throws, the details are built again using only the legacy ABI
            // fields.
            val deviceOsVersion = Build.VERSION.RELEASE ?: "Unknown"
            val deviceOsApi = Build.VERSION.SDK_INT.toString()
            val manufacturer = Build.MANUFACTURER ?: "Unknown"
            val cpuArch = "${Build.CPU_ABI},${Build.CPU_ABI2}"
            val deviceName = Build.DEVICE ?: "Unknown"
            DeviceInfo(deviceOsVersion, deviceOsApi, manufacturer, cpuArch, deviceName)
        }

    /**
     * Host info
     */
    internal val hostInfo: HostInfo
        get() = if (mContext != null) {
            // Evaluated on every read, so the package manager is queried each time hostInfo is
            // accessed.
            val bundleId = mContext!!.applicationContext.packageName
            val packageManager = mContext!!.applicationContext?.packageManager
            val packageInfo = packageManager?.getPackageInfo(bundleId, 0)

            // From API 28 the long version code is used; earlier releases widen the int
            // versionCode.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                packageInfo?.longVersionCode
            else
                packageInfo?.versionCode?.toLong()
            // Calling toString() on a null Long gives "null", so a missing package info yields
            // appVersion "null" rather than an exception.
            val appVersion = versionCode.toString()
            HostInfo(bundleId, appVersion)
        } else {
            HostInfo("null", "null")
        }

    internal val mainThread: WeakHandler by lazy { WeakHandler(Looper.getMainLooper()) }

    /**
     * The first access starts a dedicated HandlerThread named "coreThread" and binds the handler
     * to its looper.
     */
    internal val coreThread: WeakHandler by lazy {
        val thread = HandlerThread("coreThread")
        thread.start()
        WeakHandler(thread.looper)
    }

    /**
     * A fixed pool of one thread, so submitted tasks run one at a time in submission order.
     */
    internal val executor: ThreadPoolExecutor by lazy {
        Executors.newFixedThreadPool(1) as ThreadPoolExecutor
    }

    /**
     * Release
     */
    override fun release() {
        // Each teardown step has its own try block so that a failure in one, such as an
        // uninitialized lateinit factory, does not skip the steps after it.
        try {
            executor.shutdown()
        } catch (ignored: Throwable) {
        }
        try {
            peerConnectionFactory.dispose()
        } catch (ignored: Throwable) {
        }
        try {
            rootEglBase?.release()
            rootEglBase = null
        } catch (ignored: Throwable) {
        }
        try {
            coreThread.looper.quit()
        } catch (ignored: Throwable) {
        }
    }

    /**
     * PrivatorCoreAV companion object
     */
    companion object {

        /**
         * Set by init, initWithDefaults and setSingletonInstance; until then getInstance throws
         * instead of returning null.
         */
        private var initialized: Boolean = false

        /**
         * Instance
         */
        @Volatile
        internal var instance: PrivatorCoreAVInterface? = null

        /**
         * Get instance
         */
        fun getInstance(): PrivatorCoreAVInterface? {
            // Throws a plain Throwable rather than an Exception, so callers catching only
            // Exception will not intercept it.
            if (!initialized) throw Throwable("Please initialize the PrivatorCoreAV singleton!")
            return instance
        }

        /**
         * Init
         */
        @JvmStatic
        fun init(builder: Builder): PrivatorCoreAVInterface {
            // The flag is set before the first getInstance call so that the guard in getInstance
            // passes during initialization.
            initialized = true
            // Double-checked locking on the volatile instance. Only the first call builds, and
            // later calls return the existing instance and ignore their builder.
            if (getInstance() == null) {
                synchronized(PrivatorCoreAV::class.java) {
                    if (getInstance() == null) {
                        setInstance(builder.build())
                    }
                }
            }
            return getInstance()!!
        }

        /**
         * Init with defaults
         */
        @JvmStatic
        fun initWithDefaults(context: Context): PrivatorCoreAVInterface {
            // Same flow as init, but the instance comes from a Builder with no overrides.
            initialized = true
            if (getInstance() == null) {
                synchronized(PrivatorCoreAV::class.java) {
                    if (getInstance() == null) {
                        setInstance(Builder(context).build())
                    }
                }
            }
            return getInstance()!!
        }

        /**
         * Set instance
         */
        fun setInstance(bcavi: PrivatorCoreAVInterface?) {
            // Replaces the instance unconditionally, including with null, in which case the
            // non-null assertions in init and initWithDefaults would fail.
            instance = bcavi
        }

        /**
         * Set singleton instance
         */
        internal fun setSingletonInstance(coreAV: PrivatorCoreAV) {
            // Unlike init, this overwrites any existing instance rather than keeping the first
            // one.
            initialized = true
            synchronized(PrivatorCoreAV::class.java) {
                setInstance(
                    coreAV
                )
            }
        }
    }

    /**
     * Builder
     */
    open class Builder(context: Context) {

        /**
         * The application context is kept so that the Builder does not hold an activity or service
         * context.
         */
        private val mContext: Context = context.applicationContext
        /**
         * Computed once when the Builder is constructed, from the call stack at that moment.
         */
        private val mLibInfo: LibInfo = getLibInfo()
        private var mCoreLogger: CoreLogger? = null
        private var mNetworkLogger: NetworkLogger? = null
        private var mGson: Gson? = null
        private var mGsonBuilder: GsonBuilder? = null
        private var mHttpStack: OkHttpClient? = null
        private var mHttpStackBuilder: OkHttpClient.Builder? = null

        /**
         * Apply gson customization
         */
        private fun applyGsonCustomization(gsonBuilder: GsonBuilder): GsonBuilder {
            // Lenient parsing and no HTML escaping apply to every Gson this builder creates.
            // Handshake messages get custom (de)serializers, and byte arrays of any subtype use
            // the Base64 adapter.
            return gsonBuilder
                .setLenient()
                .disableHtmlEscaping()
                .registerTypeAdapter(
                    AbstractHandshakeMessage::class.java,
                    AbstractSignalingMessageSerializer()
                )
                .registerTypeAdapter(
                    AbstractHandshakeMessage::class.java,
                    AbstractSignalingMessageDeserializer()
                )
                .registerTypeHierarchyAdapter(ByteArray::class.java, Base64ByteArrayAdapter())
        }

        /**
         * Get lib info, read from the BuildConfig of the package that called into the library
         */
        private fun getLibInfo(): LibInfo {
            // Stays as the library's own package when no BuildConfig field is found or the lookup
            // throws.
            var packageName = "com.privator.core_av"
            val version = try {
                // Keeps only com.privator frames, finds the last frame whose class is an
                // Application subclass, and takes the frame after it as the caller. If no such
                // frame exists, indexOfLast returns -1 and the first filtered frame is used. If
                // the match is the last frame, the index is out of bounds and the fallback version
                // is used.
                val filteredStack = Thread.currentThread().stackTrace.filter { it.className.startsWith("com.privator") }
                val demoAppIndex = filteredStack.indexOfLast { runCatching { Class.forName(it.className).asSubclass(Application::class.java) }.isSuccess }
                val callerClassName = filteredStack[demoAppIndex + 1].className
                // Loads the BuildConfig class from the caller's package. Both the application and
                // library field names are tried so that either kind of module works.
                val buildConfig = Class.forName(Class.forName(callerClassName).getPackage()!!.name + ".BuildConfig")
                packageName = buildConfig
                    .fields.find { it.name == "APPLICATION_ID" || it.name == "LIBRARY_PACKAGE_NAME" }?.get(null)?.toString() ?: packageName
                buildConfig
                    .fields.find { it.name == "VERSION_NAME" || it.name == "LIBRARY_VERSION_NAME" }?.get(null)?.toString() ?: "2.3.3"
            } catch (t: Throwable) {
                "2.3.3"
            }
            return LibInfo(packageName, version)
        }

        /**
         * Is valid
         */
        private fun isValid(gson: Gson) = (gson.getAdapter(AbstractHandshakeMessage::class.java) is TreeTypeAdapter<*>) && (gson.getAdapter(ByteArray::class.java) is TreeTypeAdapter<*>)

        /**
         * Set network logger
         */
        fun setNetworkLogger(value: NetworkLogger): Builder {
            mNetworkLogger = value
            return this
        }

        /**
         * Set http stack
         */
        fun setHttpStack(value: OkHttpClient): Builder {
            mHttpStack = value
            return this
        }

        /**
         * Set http stack builder
         */
        fun setHttpStackBuilder(value: OkHttpClient.Builder): Builder {
            mHttpStackBuilder = value
            return this
        }

        /**
         * Set gson
         */
        fun setGson(value: Gson): Builder {
            // A Gson that fails validation is dropped silently, and the Builder keeps whatever
            // Gson it already had.
            if (!isValid(value)) {
                return this
            }
            mGson = value
            return this
        }

        /**
         * Set gson builder
         */
        fun setGsonBuilder(value: GsonBuilder): Builder {
            mGsonBuilder = value
            // The customization mutates the caller's GsonBuilder in place, and create() only runs
            // later in build(), so anything the caller adds afterwards is still included.
            applyGsonCustomization(mGsonBuilder!!)
            return this
        }

        /**
         * Set logger
         */
        fun setLogger(value: CoreLogger): Builder {
            mCoreLogger = value
            return this
        }

        /**
         * Build
         */
        fun build(): PrivatorCoreAVInterface {
            PrivatorCoreAV().apply {
                networkLogger = mNetworkLogger
                logger = mCoreLogger
                mContext = this@Builder.mContext
                libInfo = mLibInfo
                // Precedence is an explicit client, then the supplied client builder, then a
                // default OkHttpClient.
                httpStack = mHttpStack ?: mHttpStackBuilder?.build() ?: OkHttpClient.Builder().build()
                // Precedence is a validated Gson, then the customized GsonBuilder, then a fresh
                // builder with the same customization.
                gson = mGson ?: mGsonBuilder?.create() ?: applyGsonCustomization(GsonBuilder()).create()
                // Init PC factory
                val options = PeerConnectionFactory.InitializationOptions.builder(this@Builder.mContext)
                // Enables the named WebRTC field trial for every factory created after
                // initialization.
                options.setFieldTrials("WebRTC-IntelVP8/Enabled/")
                if (mCoreLogger != null)
                    options.setInjectableLogger(mCoreLogger!!.webrtcLogger, LoggingPriorities.toSeverity(mCoreLogger!!.priority))
                // PeerConnectionFactory.initialize must run before the factory builder below. The
                // internal tracer is enabled only at priority 1 or lower; with no logger,
                // Int.MAX_VALUE keeps it off.
                PeerConnectionFactory.initialize(options
                        .setEnableInternalTracer((mCoreLogger?.priority
                                ?: Int.MAX_VALUE) <= 1)
                        .createInitializationOptions())

                rootEglBase = EglBase.create()
                mAudioModule = JavaAudioDeviceModule.builder(this@Builder.mContext).createAudioDeviceModule()

                peerConnectionFactory =
                        PeerConnectionFactory.builder()
                                .setVideoEncoderFactory(DefaultVideoEncoderFactory(rootEglBase!!.getEglBaseContext(), true, true))
                                .setVideoDecoderFactory(DefaultVideoDecoderFactory(rootEglBase!!.getEglBaseContext()))
                                .setAudioDeviceModule(mAudioModule)
                                .createPeerConnectionFactory()
                mAudioModule!!.release()
                // Returns from build() directly out of the apply block, handing back the
                // configured instance.
                return this
            }
        }
    }
}
