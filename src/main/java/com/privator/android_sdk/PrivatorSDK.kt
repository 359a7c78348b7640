/*
 * Builds and holds the process-wide SDK object that bundles the optional call, chat, whiteboard,
 * file sharing and screen sharing modules. A caller fills a Configuration through chained setters
 * and passes it to init, which runs build at most once under a class lock and stores the result in
 * the companion's volatile instance. build checks the app id, context and environment, then
 * creates a builder for each enabled module. It gives those builders the shared OkHttp and Gson
 * settings and logger adapters, initializes the modules and copies them into a new PrivatorSDK.
 * The with*Enabled calls and setEnvironment write static listeners and the current environment as
 * soon as they run, before build.
 */
package com.privator.android_sdk

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import com.privator.android_chat_sdk.ChatCommunicationCenter
import com.privator.android_chat_sdk.utils.ChatLogger
import com.privator.android_sdk.call.notification.CallNotificationListener
import com.privator.android_sdk.call.notification.ContextCallNotificationListener
import com.privator.android_sdk.chat.notification.ChatNotificationListener
import com.privator.android_sdk.chat.notification.ContextChatNotificationListener
import com.privator.android_sdk.file_sharing.file_sharing_center.FileSharingCenter
import com.privator.android_sdk.file_sharing.file_sharing_center.await.FileSharingLogger
import com.privator.android_sdk.file_sharing.notification.ContextNotificationListener
import com.privator.android_sdk.file_sharing.notification.FileSharingNotificationListener
import com.privator.android_sdk.notification.PrivatorNotificator
import com.privator.android_sdk.screen_sharing.notification.ScreenSharingNotificationListener
import com.privator.android_sdk.screen_sharing.notification.WeakContextScreenSharingNotificationListener
import com.privator.android_sdk.screen_sharing.screen_sharing_center.ScreenSharingCenter
import com.privator.android_sdk.screen_sharing.screen_sharing_center.logging.ScreenSharingLogger
import com.privator.android_sdk.utils.ActivityTracker
import com.privator.android_sdk.utils.PrivatorSDKLogger
import com.privator.android_sdk.utils.provider.UserDetailsFormatter
import com.privator.android_sdk.utils.provider.UserDetailsProvider
import com.privator.android_sdk.whiteboard.collaboration_center.CollaborationCenter
import com.privator.android_sdk.whiteboard.collaboration_center.logging.EventListener
import com.privator.android_sdk.whiteboard.notification.WeakContextNotificationListener
import com.privator.android_sdk.whiteboard.notification.WhiteboardNotificationListener
import com.privator.communication_center.CommunicationCenter
import com.privator.communication_center.CommunicationCenterInterface
import com.privator.communication_center.utils.logging.CommCenterLogger
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.lang.ref.WeakReference
import java.security.InvalidParameterException
import okhttp3.OkHttpClient

/**
 * Holds the modules produced by Configuration.build. A module that was not enabled, or that build
 * dropped because the call module was off, stays null. Both constructors are private, so callers
 * reach an instance through the companion.
 */
open class PrivatorSDK private constructor() : PrivatorSDKInterface {

    /**
     * environment, httpStack and gson are lateinit and are assigned only in the apply block at the
     * end of build. Reading them on an object made by the bare constructor throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var environment: Environment
    override lateinit var httpStack: OkHttpClient
    override lateinit var gson: Gson

    /**
     * Receives the application context that Configuration took from the Application, not an
     * activity context.
     */
    internal lateinit var applicationContext: Context
    internal var logger: PrivatorSDKLogger? = null
    /**
     * Each module field below is null unless its module was enabled and built. Whiteboard, file
     * sharing and screen sharing also stay null when the call module was not enabled.
     */
    internal var callSdk: CommunicationCenterInterface? = null
    internal var chatSdk: ChatCommunicationCenter? = null
    internal var whiteboardSdk: CollaborationCenter? = null
    internal var fileSharingSdk: FileSharingCenter? = null
    internal var screenSharingSdk: ScreenSharingCenter? = null
    internal var userDetailsProvider: UserDetailsProvider? = null
    internal var userDetailsFormatter: UserDetailsFormatter? = null

    companion object {
        /**
         * Raised by init and setSingletonInstance; until then every read of instance throws.
         */
        private var initialized = false

        const val DESIGN_PREFS = "PrivatorSDKDesignPrefs"

        /**
         * allows accesses to the SDK configuration module instance,
         * setting it replaces the PrivatorSDKInterface singleton instance
         *
         * @return [PrivatorSDKInterface]
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        @get:JvmName("instance")
        var instance: PrivatorSDKInterface? = null
            get() {
                // The guard runs on every read, including the null checks inside init, which is
                // why init raises the flag before checking.
                if (!initialized) throw RuntimeException("Please initialize the PrivatorSdkModule singleton!!")
                return field
            }

        /** The [instance], in the function form its callers use. */
        @JvmStatic
        fun getInstance(): PrivatorSDKInterface? = instance

        /**
         * allows to initialize [PrivatorSDKInterface] through a [PrivatorSDK.Configuration]
         *
         * @param configuration [PrivatorSDK.Configuration]
         * @return [PrivatorSDKInterface]
         */
        @JvmStatic
        fun init(configuration: PrivatorSDK.Configuration): PrivatorSDKInterface {
            // Set before the double-checked reads below, because those reads go through the
            // guarded getter and would otherwise throw. If build then throws, the flag stays true
            // and instance stays null, so later reads return null instead of throwing.
            initialized = true
            // Double-checked locking: the volatile field lets the unlocked check skip the lock
            // once an instance exists, and the second check under the lock stops two racing
            // callers from both building. When an instance already exists, the given configuration
            // is ignored and its build never runs.
            if (instance == null) {
                synchronized(PrivatorSDK::class.java) {
                    if (instance == null) {
                        instance = configuration.build()
                    }
                }
            }
            return instance!!
        }

        /**
         * Sets the PrivatorSDKInterface singleton instance
         * @param sdk [PrivatorSDK]
         */
        internal fun setSingletonInstance(sdk: PrivatorSDK) {
            // Unlike init, this replaces any existing instance unconditionally.
            initialized = true
            synchronized(PrivatorSDK::class.java) { instance = sdk }
        }
    }

    /**
     * Constructor used by the Configuration class
     *
     * @param context the app context
     * @param callModule [CommunicationCenterInterface] or null if not configured
     * @param chatModule [ChatCommunicationCenter] or null if not configured
     * @param whiteboard [CollaborationCenter] or null if not configured
     * @param fileSharingModule [FileSharingCenter] or null if not configured
     * @param screenSharingModule [ScreenSharingCenter] or null if not configured
     * @param logger [PrivatorSDKLogger] or null if not configured
     * @param userDetailsProvider [UserDetailsProvider] or null if not configured
     * @param userDetailsFormatter [UserDetailsFormatter] or null if not configured
     */
    private constructor(context: Context,
                        callModule: CommunicationCenterInterface?,
                        chatModule: ChatCommunicationCenter?,
                        whiteboard: CollaborationCenter?,
                        fileSharingModule: FileSharingCenter?,
                        screenSharingModule: ScreenSharingCenter?,
                        logger: PrivatorSDKLogger?,
                        userDetailsProvider: UserDetailsProvider?,
                        userDetailsFormatter: UserDetailsFormatter?) : this() {

        this.applicationContext = context
        this.callSdk = callModule
        this.chatSdk = chatModule
        this.fileSharingSdk = fileSharingModule
        this.whiteboardSdk = whiteboard
        this.screenSharingSdk = screenSharingModule
        this.logger = logger
        this.userDetailsProvider = userDetailsProvider
        this.userDetailsFormatter = userDetailsFormatter
    }

    /**
     * Class used to configure the PrivatorSDK
     *
     * @property appId the appId
     */
    open class Configuration(applicationContext: Application, private val appId: String) {

        /**
         * Filled in init with the Application's application context; build still rejects a null
         * value.
         */
        private var context: Context?

        private var mEnvironment: Environment? = null

        /**
         * Optional. When it is null, no module receives a logger adapter and the warnings about
         * dropped modules are not written.
         */
        private var mLogger: PrivatorSDKLogger? = null

        /**
         * Each client/builder pair is tested with isInitialized in build. A set client wins over a
         * set builder, and when neither is set the modules keep their own defaults.
         */
        private lateinit var mHttpStack: OkHttpClient
        private lateinit var mHttpStackBuilder: OkHttpClient.Builder

        /**
         * Same precedence as the HTTP pair: a set Gson wins over a set GsonBuilder.
         */
        private lateinit var mGson: Gson
        private lateinit var mGsonBuilder: GsonBuilder

        /**
         * Set by the with*Enabled calls; these flags alone decide which module builders build
         * creates.
         */
        private var enableCommunicationCenterModule: Boolean = false
        private var enableChatModule: Boolean = false
        private var enableFileSharingModule: Boolean = false
        private var enableScreenShareModule: Boolean = false
        private var enableWhiteboardModule: Boolean = false
        /**
         * When true, checkCalledFromApplication returns at once without inspecting the stack.
         */
        private var allowSDKInitFromActivity: Boolean = false

        /**
         * Assigned by build from each module's init call and then passed to the PrivatorSDK
         * constructor.
         */
        private var chatModule: ChatCommunicationCenter? = null
        private var callModule: CommunicationCenterInterface? = null
        private var whiteboardModule: CollaborationCenter? = null
        private var fileSharingModule: FileSharingCenter? = null
        private var screenSharingModule: ScreenSharingCenter? = null

        private var userDetailsProvider: UserDetailsProvider? = null
        private var userDetailsFormatter: UserDetailsFormatter? = null

        init {
            this.context = applicationContext.applicationContext
        }

        @JvmOverloads
        fun withCallEnabled(listener: CallNotificationListener = ContextCallNotificationListener(WeakReference(context!!))): Configuration {
            enableCommunicationCenterModule = true
            PrivatorNotificator.callNotificationListener = listener
            return this
        }

        @JvmOverloads
        fun withChatEnabled(listener: ChatNotificationListener = ContextChatNotificationListener(WeakReference(context!!))): Configuration {
            enableChatModule = true
            PrivatorNotificator.chatNotificationListener = listener
            return this
        }

        /**
         * build skips file sharing unless withCallEnabled was also called, but this listener is
         * installed either way.
         */
        @JvmOverloads
        fun withFileSharingEnabled(listener: FileSharingNotificationListener = ContextNotificationListener(WeakReference(context!!))): Configuration {
            enableFileSharingModule = true
            PrivatorNotificator.fileSharingNotificationListener = listener
            return this
        }

        /**
         * build skips screen sharing unless withCallEnabled was also called, but this listener is
         * installed either way.
         */
        @JvmOverloads
        fun withScreenSharingEnabled(listener: ScreenSharingNotificationListener = WeakContextScreenSharingNotificationListener(WeakReference(context!!))): Configuration {
            enableScreenShareModule = true
            PrivatorNotificator.screenSharingNotificationListener = listener
            return this
        }

        /**
         * build skips the whiteboard unless withCallEnabled was also called, but this listener is
         * installed either way.
         */
        @JvmOverloads
        fun withWhiteboardEnabled(listener: WhiteboardNotificationListener = WeakContextNotificationListener(WeakReference(context!!))): Configuration {
            enableWhiteboardModule = true
            PrivatorNotificator.whiteboardNotificationListener = listener
            return this
        }

        /**
         * Allow the [PrivatorSDKInterface] singleton initialization from an [Activity].
         * Use this only if you know what you are doing!!
         * @return [Configuration]
         */
        fun allowSDKInitFromActivity(): Configuration {
            allowSDKInitFromActivity = true
            return this
        }

        // Throws unless the call stack comes from Application.onCreate or an IntelliJ JUnit run
        private fun checkCalledFromApplication() {
            if (allowSDKInitFromActivity) return
            var calledFromApplication = false
            // Any frame anywhere on the stack counts, not just the direct caller. For example,
            // build called inside an Activity's onCreate has neither kind of frame and throws,
            // unless allowSDKInitFromActivity was called.
            for (stackTraceElement in Thread.currentThread().stackTrace) {
                val isDebug = stackTraceElement.className.startsWith("com.intellij.junit4")
                if (isDebug || stackTraceElement.className == "android.app.Instrumentation" && stackTraceElement.methodName == "callApplicationOnCreate") {
                    calledFromApplication = true
                    break
                }
            }
            if (!calledFromApplication)
                throw RuntimeException("\n\nPlease initialize the PrivatorSDK singleton inside your custom Application's onCreate method!!\nFor further information on how to initialize Privator SDK please refer to:\nhttps://sdk-docs.example/wiki/initialize-sdk\n\n")
        }

        /**
         * Build the PrivatorSDKInterface singleton
         * @return [PrivatorSDKInterface]
         */
        fun build(): PrivatorSDKInterface {

            // The checks run in this order, so a call from the wrong place fails before a bad
            // appId, context or environment is reported.
            checkCalledFromApplication()

            // isBlank also rejects ids made only of whitespace.
            if (appId.isBlank()) throw InvalidParameterException("Invalid appId!!")

            if (context == null) throw InvalidParameterException("Please init Privator SDK module with a valid application context!")

            // mEnvironment is set only by setEnvironment, so that call is required. Its per-module
            // parts feed each builder below.
            if (mEnvironment == null) throw InvalidParameterException("Please add a valid environment!")

            // A logger adapter is attached only when setLogger was called. Touching the lazy
            // adapter here creates it and fixes its priority from mLogger at this moment.
            val chatModuleBuilder: ChatCommunicationCenter.Builder? = if (enableChatModule) ChatCommunicationCenter.Builder(context!!, appId).setEnvironment(mEnvironment!!.chatEnvironment).apply { mLogger?.let { setLogger(chatLogger) } } else null

            val callModuleBuilder: CommunicationCenter.Builder? = if (enableCommunicationCenterModule) CommunicationCenter.Builder(context!!, appId).setEnvironment(mEnvironment!!.callEnvironment).apply {
                mLogger?.let { setLogger(commCenterLogger) }
            } else null

            // Whiteboard, file sharing and screen sharing need the call module. If it is not
            // enabled, each is skipped with a warning, which is written only when a logger is set.
            // The SDK is still built without them rather than rejected.
            val whiteboardBuilder: CollaborationCenter.Builder? = if (enableWhiteboardModule) {
                if (enableCommunicationCenterModule)
                    CollaborationCenter.Builder(context!!, appId).withEnvironment(mEnvironment!!.whiteboardEnvironment).apply {
                        mLogger?.let { withEventListener(collabCenterLogger) }
                    }
                else {
                    mLogger?.warn("PrivatorSDK", "The whiteboard module is currently not allowed to be used without the call module!!")
                    null
                }
            } else null

            val fileSharingBuilder: FileSharingCenter.Builder? =
                    if (enableFileSharingModule) {
                        if (enableCommunicationCenterModule)
                            FileSharingCenter.Builder(context!!, appId).withEnvironment(mEnvironment!!.fileSharingEnvironment).apply {
                                mLogger?.let { withCallback(fileSharingCenterLogger) }
                            }
                        else {
                            mLogger?.warn("PrivatorSDK", "The file sharing module is currently not allowed to be used without the call module!!")
                            null
                        }
                    } else null

            val screenSharingBuilder: ScreenSharingCenter.Builder? =
                    if (enableScreenShareModule) {
                        if (enableCommunicationCenterModule)
                            ScreenSharingCenter.Builder(context!!, appId).withEnvironment(mEnvironment!!.screenSharingEnvironment).apply {
                                mLogger?.let { withLogger(screenSharingCenterLogger) }
                            }
                        else {
                            mLogger?.warn("PrivatorSDK", "The screen sharing module is currently not allowed to be used without the call module!!")
                            null
                        }
                    } else null

            // Only the first matching branch runs, so a set client takes priority over a set
            // builder. With neither set, nothing is passed and each module builder uses its own.
            when {
                this::mHttpStack.isInitialized -> {
                    callModuleBuilder?.setHttpStack(mHttpStack)
                    whiteboardBuilder?.withHttpStack(mHttpStack)
                    fileSharingBuilder?.withHttpStack(mHttpStack)
                    screenSharingBuilder?.withHttpStack(mHttpStack)
                    chatModuleBuilder?.setHttpStack(mHttpStack)
                }
                this::mHttpStackBuilder.isInitialized -> {
                    callModuleBuilder?.setHttpStackBuilder(mHttpStackBuilder)
                    whiteboardBuilder?.withHttpStackBuilder(mHttpStackBuilder)
                    fileSharingBuilder?.withHttpStackBuilder(mHttpStackBuilder)
                    screenSharingBuilder?.withHttpStackBuilder(mHttpStackBuilder)
                    chatModuleBuilder?.setHttpStackBuilder(mHttpStackBuilder)
                }
            }

            when {
                // The same precedence applies to Gson: a set Gson wins over a set GsonBuilder, and
                // with neither set nothing is passed.
                this::mGson.isInitialized -> {
                    callModuleBuilder?.setGson(mGson)
                    whiteboardBuilder?.withGson(mGson)
                    fileSharingBuilder?.withGson(mGson)
                    screenSharingBuilder?.withGson(mGson)
                    chatModuleBuilder?.setGson(mGson)
                }
                this::mGsonBuilder.isInitialized -> {
                    callModuleBuilder?.setGsonBuilder(mGsonBuilder)
                    whiteboardBuilder?.withGsonBuilder(mGsonBuilder)
                    fileSharingBuilder?.withGsonBuilder(mGsonBuilder)
                    screenSharingBuilder?.withGsonBuilder(mGsonBuilder)
                    chatModuleBuilder?.setGsonBuilder(mGsonBuilder)
                }
            }

            // Modules are initialized in a fixed order: call, whiteboard, file sharing, screen
            // sharing, then chat. A disabled or dropped module has a null builder and is skipped.
            callModuleBuilder?.also { callModule = CommunicationCenter.init(it) }

            whiteboardBuilder?.also { whiteboardModule = CollaborationCenter.createFromBuilder(it) }

            fileSharingBuilder?.also { fileSharingModule = FileSharingCenter.initialize(it) }

            // Activity tracking starts only here, so it runs only when screen sharing was enabled
            // together with the call module.
            screenSharingBuilder?.also {
                screenSharingModule = ScreenSharingCenter.create(it)
                // The screen is captured while the app shows an activity (ScreenCaptureLifecycleController).
                ActivityTracker.getInstance().startTracking(context!!.applicationContext as Application)
            }

            chatModuleBuilder?.also { chatModule = ChatCommunicationCenter.init(it) }

            // The new object goes back to init, which stores it as the singleton.
            return PrivatorSDK(context!!, callModule, chatModule, whiteboardModule, fileSharingModule, screenSharingModule, mLogger, userDetailsProvider, userDetailsFormatter)
                    .apply {
                        // Takes the first non-null client in the order chat, screen sharing, file
                        // sharing, whiteboard, call. For example, with only call and whiteboard
                        // enabled, it is the whiteboard module's client. With no module built, a
                        // new default OkHttpClient is created.
                        this.httpStack = chatModule?.httpStack
                                ?: screenSharingModule?.httpStack
                                ?: fileSharingModule?.httpStack
                                ?: whiteboardModule?.httpStack
                                ?: callModule?.httpStack
                                ?: OkHttpClient()

                        // Chosen in the same order as httpStack, falling back to a new default
                        // Gson when no module was built.
                        this.gson = chatModule?.gson
                                ?: screenSharingModule?.gson
                                ?: fileSharingModule?.gson
                                ?: whiteboardModule?.gson
                                ?: callModule?.gson
                                ?: Gson()

                        this.environment = mEnvironment ?: Environment.sandbox()
                    }
        }

        /**
         * Set the appId environment
         *
         * @param value [Environment]
         * @return [Configuration]
         */
        fun setEnvironment(value: Environment): Configuration {
            // Also overwrites the global Environment.currentConfiguration at once, before build
            // runs, then reads the value back from it.
            Environment.currentConfiguration = value
            mEnvironment = Environment.currentConfiguration
            return this
        }

        /**
         * Set the Gson instance
         *
         * @param value [Gson]
         * @return [Configuration]
         */
        fun setGson(value: Gson): Configuration {

            if (!value.isValid()) return this

            mGson = value
            return this
        }

        /**
         * Set the GsonBuilder instance
         *
         * @param value [GsonBuilder]
         * @return [Configuration]
         */
        fun setGsonBuilder(value: GsonBuilder): Configuration {
            mGsonBuilder = value.applyGsonCustomization()
            return this
        }

        /**
         * Set the OkHttpClient instance
         *
         * @param value [OkHttpClient]
         * @return [Configuration]
         */
        fun setHttpStack(value: OkHttpClient): Configuration {
            // Kept even if a builder is also set, because build prefers this client.
            mHttpStack = value
            return this
        }

        /**
         * Set the OkHttpClient.Builder instance
         *
         * @param value [OkHttpClient.Builder]
         * @return [Configuration]
         */
        fun setHttpStackBuilder(value: OkHttpClient.Builder): Configuration {
            // Used by build only when no client was given through setHttpStack.
            mHttpStackBuilder = value
            return this
        }

        /**
         * Set the SDK Logger
         *
         * @param value [PrivatorSDKLogger]
         * @return [Configuration]
         */
        fun setLogger(value: PrivatorSDKLogger): Configuration {
            // The lazy adapters forward each call to whatever mLogger holds at call time. Their
            // priority, though, is fixed when build first touches them.
            mLogger = value
            return this
        }

        /**
         * Allow user to format user ids through a [UserDetailsFormatter]
         * @param formatter [UserDetailsFormatter] UserDetailsFormatter
         * @return [Configuration]
         */
        fun withUserDetailsFormatter(formatter: UserDetailsFormatter): Configuration {
            // Stored as given and handed to the PrivatorSDK constructor; build does nothing else
            // with it.
            this.userDetailsFormatter = formatter
            return this
        }

        /**
         * Allow user to get Extra data formatted according to their api behavior through a [UserDetailsProvider]
         *
         * @param provider [UserDetailsProvider] UserDetailsProvider
         * @return [Configuration]
         */
        fun withUserDetailsProvider(provider: UserDetailsProvider?): Configuration {
            // Null is accepted and clears any provider set earlier.
            userDetailsProvider = provider
            return this
        }


        /**
         * Forwards every level to mLogger and is created on first access, so its priority is read
         * from mLogger at that moment. target is re-read on each access and falls back to the base
         * class's target when mLogger is null.
         */
        private val chatLogger: ChatLogger by lazy {
            object : ChatLogger(mLogger?.priority ?: android.util.Log.INFO) {

                override fun verbose(tag: String, message: String) {
                    mLogger?.verbose(tag, message)
                }

                override fun info(tag: String, message: String) {
                    mLogger?.info(tag, message)
                }

                override fun debug(tag: String, message: String) {
                    mLogger?.debug(tag, message)
                }

                override fun warn(tag: String, message: String) {
                    mLogger?.warn(tag, message)
                }

                override fun error(tag: String, message: String) {
                    mLogger?.error(tag, message)
                }

                override val target: Int
                    get() = mLogger?.target ?: super.target
            }
        }

        /**
         * The same forwarding adapter as chatLogger, given to the whiteboard builder as its event
         * listener.
         */
        private val collabCenterLogger: EventListener by lazy {

            object : EventListener(mLogger?.priority ?: android.util.Log.INFO) {

                override fun verbose(tag: String, message: String) {
                    mLogger?.verbose(tag, message)
                }

                override fun info(tag: String, message: String) {
                    mLogger?.info(tag, message)
                }

                override fun debug(tag: String, message: String) {
                    mLogger?.debug(tag, message)
                }

                override fun warn(tag: String, message: String) {
                    mLogger?.warn(tag, message)
                }

                override fun error(tag: String, message: String) {
                    mLogger?.error(tag, message)
                }

                override val target: Int
                    get() = mLogger?.target ?: super.target
            }
        }

        /**
         * The same forwarding adapter as chatLogger, given to the call module builder.
         */
        private val commCenterLogger: CommCenterLogger by lazy {

            object : CommCenterLogger(mLogger?.priority ?: android.util.Log.INFO) {

                override fun verbose(tag: String, message: String) {
                    mLogger?.verbose(tag, message)
                }

                override fun info(tag: String, message: String) {
                    mLogger?.info(tag, message)
                }

                override fun debug(tag: String, message: String) {
                    mLogger?.debug(tag, message)
                }

                override fun warn(tag: String, message: String) {
                    mLogger?.warn(tag, message)
                }

                override fun error(tag: String, message: String) {
                    mLogger?.error(tag, message)
                }

                override val target: Int
                    get() = mLogger?.target ?: super.target
            }
        }

        /**
         * The same forwarding adapter as chatLogger, given to the file sharing builder as its
         * callback.
         */
        private val fileSharingCenterLogger: FileSharingLogger by lazy {

            object : FileSharingLogger(mLogger?.priority ?: android.util.Log.INFO) {

                override fun verbose(tag: String, message: String) {
                    mLogger?.verbose(tag, message)
                }

                override fun info(tag: String, message: String) {
                    mLogger?.info(tag, message)
                }

                override fun debug(tag: String, message: String) {
                    mLogger?.debug(tag, message)
                }

                override fun warn(tag: String, message: String) {
                    mLogger?.warn(tag, message)
                }

                override fun error(tag: String, message: String) {
                    mLogger?.error(tag, message)
                }

                override val target: Int
                    get() = mLogger?.target ?: super.target
            }
        }

        /**
         * The same forwarding adapter as chatLogger, given to the screen sharing builder.
         */
        private val screenSharingCenterLogger: ScreenSharingLogger by lazy {

            object : ScreenSharingLogger(mLogger?.priority ?: android.util.Log.INFO) {

                override fun verbose(tag: String, message: String) {
                    mLogger?.verbose(tag, message)
                }

                override fun info(tag: String, message: String) {
                    mLogger?.info(tag, message)
                }

                override fun debug(tag: String, message: String) {
                    mLogger?.debug(tag, message)
                }

                override fun warn(tag: String, message: String) {
                    mLogger?.warn(tag, message)
                }

                override fun error(tag: String, message: String) {
                    mLogger?.error(tag, message)
                }

                override val target: Int
                    get() = mLogger?.target ?: super.target
            }
        }

        private fun GsonBuilder.applyGsonCustomization(): GsonBuilder = this

        private fun Gson.isValid(): Boolean = true
    }
}
