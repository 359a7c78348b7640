/*
 * Runs a one-to-one chat screen with a single target alias read from the launching intent.
 * onCreate checks the intent and the chat module, reads the extras, registers the screen as the
 * shared instance, builds the message list and asks the chat client to open the chat. The answer
 * arrives later through ChatReadyListener, which calls bindChatSession on the shared instance;
 * that creates the ChatController, which sends messages and drives the ChatInterface callbacks
 * such as onMessageAdded and onUserTyping. Call buttons in the menu follow the call type and
 * capability extras, and launch call screens carrying this screen's extras. D-pad keys go either
 * to a KeyTapDetector or to focus moves through the reversed message list, sharing lastFocusedView
 * and isTouchPending with the base class. The chat module is told when the chat starts and when it
 * ends.
 */
package com.privator.android_sdk.chat

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.O_MR1
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privator.android_chat_sdk.ChatClient
import com.privator.android_chat_sdk.ChatClientState
import com.privator.android_chat_sdk.ChatController
import com.privator.android_chat_sdk.ChatInterface
import com.privator.android_chat_sdk.IncomingChatMessage
import com.privator.android_chat_sdk.OnChatReadyListener
import com.privator.android_chat_sdk.model.ContactModel
import com.privator.android_chat_sdk.persistence.PersistenceStrategyOnChatClosed
import com.privator.android_chat_sdk.persistence.entities.ChatMessage
import com.privator.android_sdk.PrivatorComponent
import com.privator.android_sdk.PrivatorSDK
import com.privator.android_sdk.FormatContext
import com.privator.android_sdk.ForegroundBackgroundOperationsDispatcher
import com.privator.android_sdk.R
import com.privator.android_sdk.activities.BaseActivity
import com.privator.android_sdk.call.PrivatorCallActivity
import com.privator.android_sdk.call.CallException
import com.privator.android_sdk.call.CallObserver
import com.privator.android_sdk.chat.model.ChatInfoImpl
import com.privator.android_sdk.chat.notification.internal.ChatNotificationStore
import com.privator.android_sdk.client.PrivatorSDKClient
import com.privator.android_sdk.exceptions.RecoverableComponent
import com.privator.android_sdk.exceptions.RecoveryStrategy
import com.privator.android_sdk.intent.PrivatorIntent
import com.privator.android_sdk.intent.call.Call
import com.privator.android_sdk.intent.call.CallCapabilities
import com.privator.android_sdk.intent.call.CallOptions
import com.privator.android_sdk.intent.chat.ChatImpl
import com.privator.android_sdk.module.PrivatorModuleStatus
import com.privator.android_sdk.notification.PrivatorNotificator
import com.privator.android_sdk.utils.KeyCode
import com.privator.android_sdk.utils.KeyEventListener
import com.privator.android_sdk.utils.KeyTapDetector
import com.privator.android_sdk.utils.isPrivatorChatUIException
import com.privator.android_sdk.utils.displayImage
import com.privator.android_sdk.utils.isConfirmButton
import com.privator.android_sdk.utils.isDownButton
import com.privator.android_sdk.utils.isDpad
import com.privator.android_sdk.utils.isLeftButton
import com.privator.android_sdk.utils.isRightButton
import com.privator.android_sdk.utils.isTabKey
import com.privator.android_sdk.utils.isUpButton
import com.privator.android_sdk.utils.joinUserDetails
import com.privator.android_sdk.utils.restartApplication
import com.privator.android_sdk.utils.provider.UserContactManager
import com.privator.android_sdk.utils.provider.UserDetails
import com.privator.communication_center.call.CallType
import com.privator.sdk_design.chat.widgets.PrivatorChatInfoWidget
import com.privator.sdk_design.chat.widgets.PrivatorChatInfoWidget.PrivatorChatInfoWidgetState.CONNECTING
import com.privator.sdk_design.chat.widgets.PrivatorChatInfoWidget.PrivatorChatInfoWidgetState.OFFLINE
import com.privator.sdk_design.chat.widgets.PrivatorChatInfoWidget.PrivatorChatInfoWidgetState.ONLINE
import com.privator.sdk_design.chat.widgets.PrivatorChatInfoWidget.PrivatorChatInfoWidgetState.TYPING
import com.privator.sdk_design.chat.widgets.PrivatorChatInfoWidget.PrivatorChatInfoWidgetState.UNKNOWN
import com.privator.sdk_design.chat.widgets.PrivatorChatInfoWidget.PrivatorChatInfoWidgetState.WAITING_FOR_NETWORK
import com.privator.sdk_design.chat.widgets.PrivatorChatInputLayoutEventListener
import com.privator.sdk_design.chat.widgets.PrivatorChatInputLayoutWidget
import com.privator.sdk_design.chat.widgets.PrivatorChatUnreadMessagesScrollDownClickedListener
import com.privator.sdk_design.chat.widgets.PrivatorChatUnreadMessagesWidget
import com.privator.sdk_design.extensions.findFocusedPosition
import com.privator.sdk_design.extensions.findNextDPADFocus
import com.privator.sdk_design.extensions.hideKeyboard
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Represents a [PrivatorSDK] user to user chat, with his/her contact.
 */
class PrivatorChatActivity : BaseActivity(), RecoverableComponent, ChatInterface, KeyEventListener {

    /**
     * Cast to the concrete SDK class to reach callSdk and userDetailsFormatter, which the menu and
     * the contact name display use.
     */
    private val sdk = PrivatorSDK.getInstance() as PrivatorSDK

    /**
     * Manage events through an input [KeyTapDetector]
     */
    private var inputHandler = KeyTapDetector(this)

    /**
     * First computed from the alias pair in readIntentExtras, then set again by ChatReadyAction
     * with the key the chat client reports; onResume and onMessageAdded act only while it is
     * non-null.
     */
    private var roomStructureKey: String? = null
    /**
     * Empty means there is no target; onCreate then stops before building the message list and
     * opening the chat.
     */
    private var targetAlias = ""
    /**
     * Starts as a placeholder holding only the alias, and is replaced by the contact passed to
     * bindChatSession.
     */
    private var contactModel: ContactModel? = null
    /**
     * Created at most once, in openChannel, and only when the channel repository already holds the
     * channel; until then sending and typing notices have no effect because they go through ?.
     * calls.
     */
    private var chatController: ChatController? = null
    /**
     * Each of these three flags decides whether one call button is shown; each is set from the
     * CALL_TYPE extra or by the presence of its own capability key.
     */
    private var audioCallEnabled = false
    private var audioUpgradableEnabled = false
    private var audioVideoEnabled = false
    /**
     * Set by bindChatSession just before openChannel passes it to the ChatController constructor.
     */
    private var persistenceStrategy: PersistenceStrategyOnChatClosed? = null
    /**
     * Kept to query visible positions; with reverseLayout set, position 0 sits at the bottom of
     * the screen.
     */
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Details of the chat participants, from the intent or from the background fetch; also passed
     * to call intents and used to build notification recipient lists.
     */
    private var users: Iterable<UserDetails>? = null
    private var chatReadyListener: OnChatReadyListener? = null
    /**
     * Holds the running background fetch of user details, so setupMessageList starts at most one
     * and onDestroy can cancel it.
     */
    private var chatJob: Job? = null
    /**
     * Identity of this chat for the chat module's start and end notices; endChat does nothing
     * while it is null.
     */
    private var chatImpl: ChatImpl? = null
    /**
     * The toolbar's navigation ImageButton, found in setupToolbar and used as the target when
     * focus moves left or up out of the content.
     */
    private var homeButton: View? = null

    /**
     * Get the room structure key
     *
     * @return room structure key
     */
    fun getRoomStructureKey(): String? = roomStructureKey

    /**
     * Set the room structure key
     *
     * @param roomStructureKey room structure key
     */
    fun setRoomStructureKey(roomStructureKey: String?) {
        // Called by ChatReadyAction on the UI thread right before bindChatSession.
        this.roomStructureKey = roomStructureKey
    }

    /**
     * The highlight comes back only while D-pad use is in progress (isTouchPending); losing window
     * focus, or regaining it after touch use, clears the highlight on the last focused view.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && isTouchPending) {
            highlightFocusedView()
        } else {
            unHighlightView(lastFocusedView)
        }
    }

    /**
     * Open the channel for the given room structure key.
     *
     * @param roomStructureKey the channel room structure key
     */
    @SuppressLint("NewApi")
    private fun openChannel(roomStructureKey: String) {
        // The controller needs the channel to exist in the local repository; if it does not, none
        // is created and the setupChannel call below does nothing. A second call reuses the
        // existing controller and only sets the channel up again.
        if (chatController == null && ChatClient.getInstance().channelRepository?.hasDbChannel(roomStructureKey)!!) {
            chatController = ChatController(this, roomStructureKey, this, findViewById<RecyclerView>(R.id.message_recycler_view), persistenceStrategy)
        }
        chatController?.setupChannel(roomStructureKey)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // All configuration comes from extras, so without any the screen finishes at once.
        if (intent.extras == null) {
            finishWithError("Missing parameters to initialize chat.")
            return
        }

        // The chat module must exist and must not have failed; this is checked before the screen
        // registers itself as instance.
        val impl = (PrivatorSDKClient.getInstance() as PrivatorSDKClient).chatModuleImpl
        if (impl == null || impl.status == PrivatorModuleStatus.FAILED) {
            finishWithError("The chat module has not been initialized in the PrivatorSDK options.")
            return
        }

        // This must run before setupMessageList and openChat, which read targetAlias and users.
        readIntentExtras()

        // Only one chat screen is kept: an earlier instance goes through its back handling, which
        // ends its chat and finishes it, before this one takes the shared slot.
        if (instance != null && instance !== this) {
            instance?.onBackPressed()
            instance = null
        }

        // ChatReadyAction and ChatReadyErrorAction reach the screen only through this field, so it
        // must be set before openChat sends the request.
        instance = this

        /*
         * hide the keyboard when the activity is started
         */
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        setContentView(R.layout.privator_activity_chat_layout)

        /*
         * From O_MR1 the activity can natively be shown over the lock screen and turn the screen on,
         * on older versions the window flags are used.
         */
        if (SDK_INT >= O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }

        // The layout stays for the rest of the screen's life, which goes on after finishWithError.
        if (targetAlias.isEmpty()) return

        // setupMessageList needs targetAlias and users from readIntentExtras; openChat then skips
        // the request if a controller already exists.
        setupMessageList()
        openChat()
        // chatImpl must be set before notifyChatStarted, which dereferences it with `!!`; endChat
        // tells the chat module nothing before it is set.
        this.chatImpl = ChatImpl(ChatInfoImpl(ChatClient.getInstance().myAlias!!, listOf(targetAlias)))
        notifyChatStarted()
    }

    /**
     * Notify the chat module that the chat has started.
     */
    private fun notifyChatStarted() {
        (PrivatorSDKClient.getInstance() as PrivatorSDKClient).chatModuleImpl?.notifyChatStarted(chatImpl!!, this)
    }

    @SuppressLint("NewApi")
    private fun readIntentExtras() {
        // Non-null here because onCreate returns earlier when extras are missing.
        val extras = intent.extras!!
        // Only the first alias of the list is used; a missing list yields an empty alias, which
        // stops the setup below.
        val intValue = extras.getStringArrayList("TARGET_USER_ALIASES_KEY")?.get(0) ?: ""
        targetAlias = intValue
        // Computed from the two aliases at once, so onResume has a key to clear notifications with
        // before the chat-ready callback sets it again.
        roomStructureKey = ChatClient.getInstance().channelRepository?.generateRoomStructureKey(ChatClient.getInstance().myAlias!!, targetAlias)
        contactModel = ContactModel(intValue, "", "", "", "")
        val callType = extras.getString("CALL_TYPE")
        // CALL_TYPE names one CallType constant, so at most one flag becomes true here; for
        // example AUDIO_VIDEO sets only audioVideoEnabled. A name that is not a constant makes
        // valueOf throw IllegalArgumentException.
        if (callType != null) {
            audioCallEnabled = callType?.let { CallType.valueOf(callType) } == CallType.AUDIO_ONLY
            audioUpgradableEnabled = callType?.let { CallType.valueOf(callType) } == CallType.AUDIO_UPGRADABLE
            audioVideoEnabled = callType?.let { CallType.valueOf(callType) } == CallType.AUDIO_VIDEO
        }
        // The capability keys can only add to what CALL_TYPE enabled, never clear it; the same
        // keys hold the bundles the menu handlers read.
        audioCallEnabled = audioCallEnabled || extras.containsKey("CHAT_WITH_AUDIO_CALL_CAPABILITY_KEY")
        audioUpgradableEnabled = audioUpgradableEnabled || extras.containsKey("CHAT_WITH_AUDIO_UPGRADABLE_CALL_CAPABILITY_KEY")
        audioVideoEnabled = audioVideoEnabled || extras.containsKey("CHAT_WITH_AUDIO_VIDEO_CALL_CAPABILITY_KEY")

        // finishWithError does not stop onCreate by itself; onCreate checks targetAlias again
        // after setContentView and returns there.
        if (targetAlias.isEmpty()) {
            finishWithError("No user to call found.")
            return
        }
        // This is null or empty when the extra is absent or holds no UserDetails. In that case
        // setupMessageList fetches the details in the background.
        users = extras.getParcelableArray("USERS_DETAILS")?.filterIsInstance<UserDetails>()
    }


    @SuppressLint("NewApi")
    private fun openChat() {
        // A controller exists only after a chat was bound, so the open request is not repeated
        // then.
        if (chatController != null) return

        // Kept in a field only so onDestroy can drop the reference.
        chatReadyListener = ChatReadyListener()

        // The client is started when offline and resumed when stopped before the chat is opened;
        // other states are left as they are.
        when (ChatClient.getInstance().state) {
            ChatClientState.OFFLINE -> ChatClient.getInstance().start()
            ChatClientState.STOPPED -> ChatClient.getInstance().resume()
            else -> {
            }
        }

        // The result does not come back to this object directly. ChatReadyListener posts to the UI
        // thread and looks up PrivatorChatActivity.instance.
        ChatClient.getInstance().openChat(targetAlias, chatReadyListener)
    }

    /**
     * Only chat UI exceptions are claimed for recovery by this screen; getFailureRecoveryStrategy
     * then asks to restart it.
     */
    override fun hasFailedWithThrowable(throwable: Throwable): Boolean {
        return throwable.isPrivatorChatUIException()
    }

    override fun getFailureRecoveryStrategy(throwable: Throwable): RecoveryStrategy = RecoveryStrategy.RESTART_CURRENT_ACTIVITY
    override fun onPreRecovery(recoverStrategy: RecoveryStrategy, throwable: Throwable) {
        // Only the close strategy reports the chat as ended with an error; under the restart
        // strategy this method tells the chat module nothing.
        if (recoverStrategy == RecoveryStrategy.CLOSE_CURRENT_ACTIVITY) endChat(ChatException(application.resources.getString(R.string.privator_chat_ended_with_unexpected_error)))
    }

    /**
     * Connection changes only move the header between waiting and connecting; online, offline and
     * typing come from onUserStatusUpdate and onUserTyping.
     */
    override fun onDisconnected() = findViewById<PrivatorChatInfoWidget>(R.id.chat_info).setState(WAITING_FOR_NETWORK())

    override fun onConnected() = findViewById<PrivatorChatInfoWidget>(R.id.chat_info).setState(CONNECTING())

    private fun setupToolbar() {
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)

        // The first ImageButton child is taken as the navigation button; it gets a fixed id so the
        // message list can point its up focus at it.
        for ((index, it) in toolbar.children.withIndex()) {
            if (it is ImageButton) {
                homeButton = toolbar.getChildAt(index)
                homeButton?.id = R.id.privator_id_home_button
                findViewById<RecyclerView>(R.id.message_recycler_view).nextFocusUpId = R.id.privator_id_home_button
                break
            }
        }
    }

    private fun setupMessageList() {

        // With reverseLayout, position 0 is the bottom item, so the scroll and unread logic below
        // reads position 0 as being at the bottom and higher positions as further up.
        layoutManager = LinearLayoutManager(this)
        layoutManager?.orientation = RecyclerView.VERTICAL
        layoutManager?.reverseLayout = true
        val recyclerViewChat = findViewById<RecyclerView>(R.id.message_recycler_view)
        recyclerViewChat.itemAnimator = null
        recyclerViewChat.layoutManager = layoutManager
        recyclerViewChat.addItemDecoration(ChatMessageSpacingDecoration())
        findViewById<PrivatorChatUnreadMessagesWidget>(R.id.unread_messages_widget).hide()
        recyclerViewChat.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, spaceHeight: Int, totalDistance: Int) {
                super.onScrolled(recyclerView, spaceHeight, totalDistance)
                // Posted so the position is read after layout; a first visible position of 0, or
                // -1 for an empty list, means the bottom is in view and the widget hides, while
                // for example 5 means the user scrolled up and it shows.
                recyclerView.post {
                    val recycler = findViewById<RecyclerView>(R.id.message_recycler_view)
                    val firstVisibleItemPosition = (recycler.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                    findViewById<PrivatorChatUnreadMessagesWidget>(R.id.unread_messages_widget).updatePosition(firstVisibleItemPosition)
                    if (firstVisibleItemPosition < 1)
                        findViewById<PrivatorChatUnreadMessagesWidget>(R.id.unread_messages_widget).hide()
                    else
                        findViewById<PrivatorChatUnreadMessagesWidget>(R.id.unread_messages_widget).show()
                }
            }
        })

        findViewById<PrivatorChatUnreadMessagesWidget>(R.id.unread_messages_widget).setCallback(object : PrivatorChatUnreadMessagesScrollDownClickedListener {
            override fun onScrollDownClicked() {
                val recyclerView = findViewById<RecyclerView>(R.id.message_recycler_view)
                recyclerView.stopScroll()
                // Jumps to position 0, the bottom item.
                layoutManager?.scrollToPosition(0)

                // Focus and highlight are moved only during D-pad use; after touch use the jump
                // alone is enough.
                if (!isTouchPending) return

                // Posted because the view for position 0 exists only after the scroll has been
                // laid out.
                recyclerView.post {
                    layoutManager?.findViewByPosition(0)?.let { toFocus ->
                        toFocus.requestFocus()
                        highlightFocusedView()
                    }
                }
            }
        })

        findViewById<PrivatorChatInputLayoutWidget>(R.id.chat_input_layout).setCallback(object : PrivatorChatInputLayoutEventListener {
            override fun onSendClicked(text: String) {
                // Empty text is not sent, and with no controller yet nothing is sent at all.
                text.takeIf { it.isNotEmpty() }?.let {
                    chatController?.sendTextMessage(it)
                }
            }

            override fun onTextChanged(text: String) {
                // A typing notice goes out on each non-empty change; clearing the field sends
                // none.
                if (text.isNotEmpty()) chatController?.isTyping()
            }
        })

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // setSupportActionBar just above makes supportActionBar non-null here.
        supportActionBar!!.apply {
            title = ""
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setHomeButtonEnabled(true)
        }

        // Must follow setSupportActionBar, which adds the navigation button that setupToolbar
        // looks for.
        setupToolbar()

        findViewById<PrivatorChatInfoWidget?>(R.id.chat_info)?.contactImageView?.visibility = View.VISIBLE
        findViewById<PrivatorChatInfoWidget>(R.id.chat_info).setState(WAITING_FOR_NETWORK())
        findViewById<PrivatorChatInputLayoutWidget>(R.id.chat_input_layout).input?.hint = resources.getText(R.string.privator_edit_text_input_placeholder)

        // Details from the intent are shown at once; otherwise they are fetched in the background
        // and shown when the fetch returns.
        if ((users?.count() ?: 0) > 0) onUsersChanged(users!!)
        else {
            // Stops a second concurrent fetch from starting.
            if (chatJob != null) return
            chatJob = GlobalScope.launch {
                // The key joins the alias with this activity's string form, so each screen has its
                // own fetch that onDestroy cancels by the same key; any earlier fetch under that
                // key is cancelled first.
                UserContactManager.cancelFetch("chat" + targetAlias + this@PrivatorChatActivity)
                users = UserContactManager.fetchUsersDetails("chat" + targetAlias + this@PrivatorChatActivity, listOf(targetAlias), 3000L)
                // The result replaces users and is passed to onUsersChanged, which moves to the UI
                // thread itself.
                onUsersChanged(users!!)
                chatJob = null
            }
        }

        // The ongoing-call label brings the running call screen back; keyboard is hidden first.
        findViewById<MaterialButton>(R.id.ongoing_call_label).setOnClickListener {
            this@PrivatorChatActivity.hideKeyboard(true)
            (PrivatorSDKClient.getInstance() as PrivatorSDKClient).resumeCallActivity()
        }

        // The label and menu track call events: created or started shows the label, ended hides it
        // and rebuilds the menu so the call buttons can return.
        PrivatorSDKClient.getInstance().callModule?.addCallObserver(this, object : CallObserver {
            override fun onCallEnded(ongoingCall: Call) {
                findViewById<Button>(R.id.ongoing_call_label).visibility = View.GONE
                invalidateOptionsMenu()
            }

            override fun onCallEndedWithError(ongoingCall: Call, callException: CallException) = showErrorDialog(resources.getString(R.string.privator_call_ended_with_unexpected_error))
            override fun onCallStarted(ongoingCall: Call) {
                findViewById<Button>(R.id.ongoing_call_label).visibility = View.VISIBLE
            }

            override fun onCallCreated(ongoingCall: Call) {
                findViewById<Button>(R.id.ongoing_call_label).visibility = View.VISIBLE
            }
        })

        // Registered here and removed in onDestroy; it moves the highlight whenever focus changes
        // during D-pad use.
        window?.decorView?.viewTreeObserver?.addOnGlobalFocusChangeListener(focusListener)
    }


    @SuppressLint("NewApi")
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflated before the early returns, so the items exist even when no call button is shown.
        menuInflater.inflate(R.menu.chat_menu, menu)

        // While a call screen exists no click handlers are attached and no call button is made
        // visible here.
        if (PrivatorCallActivity.instance != null) return super.onCreateOptionsMenu(menu)

        // Returning false keeps the menu from being displayed when there is no call SDK.
        if (sdk.callSdk == null) return false

        if (audioCallEnabled) {
            menu?.findItem(R.id.audio_call_item)?.setOnMenuItemClickListener {
                // The bundle under the capability key supplies both the options and the
                // capabilities; without it the click does nothing but is still consumed.
                intent?.extras?.getBundle("CHAT_WITH_AUDIO_CALL_CAPABILITY_KEY")?.let {
                    val callIntent = PrivatorIntent.Builder()
                            .startWithAudioCall(this)
                            .with(arrayListOf(targetAlias))
                            .withOptions(CallOptions(it))
                            .withCapabilities(CallCapabilities(it))
                            ._withUserDetails(users)
                            .build()
                    // All of this screen's extras are copied onto the call intent, and
                    // REORDER_TO_FRONT brings an existing call activity forward instead of adding
                    // another.
                    intent.extras?.let { extras -> callIntent.addExtras(extras) }
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    startActivityForResult(callIntent, 123)
                }
                // Returning true marks the click as handled.
                true
            }
            menu?.findItem(R.id.audio_call_item)?.isVisible = true
        }

        if (audioUpgradableEnabled) {
            // Same flow as the audio call item, reading the upgradable capability bundle.
            menu?.findItem(R.id.audio_upgradable_call_item)?.setOnMenuItemClickListener {
                intent?.extras?.getBundle("CHAT_WITH_AUDIO_UPGRADABLE_CALL_CAPABILITY_KEY")?.let {
                    PrivatorIntent.Builder()
                            .startWithAudioUpgradableCall(this)
                            .with(arrayListOf(targetAlias))
                            ._withUserDetails(users)
                            .withOptions(CallOptions(it))
                            .withCapabilities(CallCapabilities(it))
                            .build().apply {
                                intent.extras?.let { extras -> addExtras(extras) }
                                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                startActivityForResult(this, 123)
                            }
                }
                true
            }
            menu?.findItem(R.id.audio_upgradable_call_item)?.isVisible = true
        }

        if (audioVideoEnabled) {
            // Same flow as the audio call item, reading the audio-video capability bundle.
            menu?.findItem(R.id.audio_video_call_item)?.setOnMenuItemClickListener {
                intent?.extras?.getBundle("CHAT_WITH_AUDIO_VIDEO_CALL_CAPABILITY_KEY")?.let {
                    PrivatorIntent.Builder()
                            .startWithAudioVideoCall(this)
                            .with(arrayListOf(targetAlias))
                            ._withUserDetails(users)
                            .withOptions(CallOptions(it))
                            .withCapabilities(CallCapabilities(it))
                            .build().apply {
                                intent.extras?.let { extras -> addExtras(extras) }
                                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                startActivityForResult(this, 123)
                            }
                }
                true
            }
            menu?.findItem(R.id.audio_video_call_item)?.isVisible = true
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onUserStatusUpdate(alias: String, isOnline: Boolean, lastLogin: String?) {
        // lastLogin is handed to the offline state as given, so it may be null.
        if (isOnline) findViewById<PrivatorChatInfoWidget>(R.id.chat_info).setState(ONLINE())
        else findViewById<PrivatorChatInfoWidget>(R.id.chat_info).setState(OFFLINE(lastLogin))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            // The toolbar's up arrow goes through the same back handling as the back key, which
            // ends the chat.
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        // Clears this chat's notifications now that it is on screen, using the alias-based key
        // until ChatReadyAction sets it again.
        if (roomStructureKey != null) {
            ChatNotificationStore.deleteNotifications(applicationContext, roomStructureKey!!)
        }

        // The header restarts at connecting or waiting on each resume; later chat callbacks refine
        // it.
        findViewById<PrivatorChatInfoWidget>(R.id.chat_info)?.setState(if (isNetworkAvailable()) CONNECTING() else WAITING_FOR_NETWORK())
        findViewById<Button>(R.id.ongoing_call_label).visibility = if (PrivatorSDKClient.getInstance().callModule?.isInCall == true) View.VISIBLE else View.GONE
        // Rebuilds the menu so the call buttons match whether a call screen exists now.
        invalidateOptionsMenu()
        findViewById<PrivatorChatInputLayoutWidget>(R.id.chat_input_layout).input?.requestFocus()
    }


    /**
     * The unread counter grows only when the user is scrolled away from the bottom; for example 3
     * new messages, 2 passing isChatValidMessage, with first visible position 4, add 2.
     */
    override fun onAfterMessagesAdded(messages: List<ChatMessage>) {
        if (messages.isEmpty()) return

        com.privator.android_sdk.utils.runOnUiThread {
            // -1 when there is no layout manager, which adds nothing.
            val item = layoutManager?.findFirstVisibleItemPosition() ?: -1
            if (item > 0) {
                findViewById<PrivatorChatUnreadMessagesWidget>(R.id.unread_messages_widget).incrementUnreadMessages(messages.filter { it.isChatValidMessage() }.size)
            }
        }
    }

    override fun onFirstMessagesLoadingStarted() {}

    override fun onMessagesLoaded() {}

    @SuppressLint("NewApi")
    override fun onDestroy() {
        // Same key as the fetch started in setupMessageList.
        UserContactManager.cancelFetch("chat" + targetAlias + this)
        chatJob?.cancel()
        chatJob = null
        chatReadyListener = null
        findViewById<PrivatorChatInputLayoutWidget?>(R.id.chat_input_layout)?.dispose()
        findViewById<PrivatorChatUnreadMessagesWidget?>(R.id.unread_messages_widget)?.setCallback(null)

        // Clears the shared slot only if it still points here, so a newer screen that registered
        // in its onCreate keeps its entry.
        if (this == instance) {
            instance = null
        }

        window?.decorView?.viewTreeObserver?.removeOnGlobalFocusChangeListener(focusListener)
        super.onDestroy()
    }

    override fun onMessageAdded(message: ChatMessage) {
        // Acts only on messages written by someone else, and only while an instance, the own alias
        // and the room key all exist.
        if (instance != null && ChatClient.getInstance().myAlias != null && message.author != ChatClient.getInstance().myAlias && roomStructureKey != null) {
            // Counts the message only while the unread widget is shown and the view is away from
            // the bottom.
            if (findViewById<PrivatorChatUnreadMessagesWidget?>(R.id.unread_messages_widget)?.isShown == true && (layoutManager?.findFirstVisibleItemPosition() ?: -1) > 0) {
                findViewById<RecyclerView>(R.id.message_recycler_view).post {
                    findViewById<PrivatorChatUnreadMessagesWidget>(R.id.unread_messages_widget).incrementUnreadMessages()
                }
            }
            // A notification is raised when the app is in the background or this screen is not
            // resumed, that is, when the message is not in view.
            if (!ForegroundBackgroundOperationsDispatcher.isForeground || !instance!!.isResumed) {
                val from = mutableListOf<String>()
                // Recipients are all known user aliases; only when users is null are the author
                // and own alias used instead.
                users?.map { it.userAlias }?.let { from.addAll(it) } ?: run {
                    from.add(message.author)
                    ChatClient.getInstance().myAlias?.let { from.add(it) }
                }
                // A null message id becomes -1.
                val messageNotification = IncomingChatMessage(message.id?.toLong() ?: -1, roomStructureKey!!, "", from, ChatClient.getInstance().myAlias!!, message.author, message.messageBody)
                PrivatorNotificator.notifyChatListeners(applicationContext, sdk, messageNotification)
            }
        }
    }


    override fun onBackPressed() {
        // The launcher class name put in by the caller decides whether the task is closed and the
        // application restarted.
        val launcherActivityClassName = intent.getStringExtra("PRIVATOR_LAUNCHER_ACTIVITY_KEY")!!

        // When launched by a call activity or without a launcher, close the task and restart the application
        if ((launcherActivityClassName.startsWith("com.privator.android_sdk.call.PrivatorCallSingleInstanceActivity")
                        || launcherActivityClassName.startsWith("com.privator.android_sdk.call.PrivatorCallActivity")
                        || launcherActivityClassName.isBlank()) && !isFinishing && isTaskRoot) {
            // finishAndRemoveTask exists from API level 21.
            if (SDK_INT >= 21)
                finishAndRemoveTask()
            applicationContext.restartApplication()
        }

        // Runs on every path, after any restart request, so the chat module hears of the end
        // whenever chatImpl is set.
        endChat()
        finish()
        // Cleared here as well as in onDestroy, so the ready callbacks and a new screen no longer
        // reach this finishing one.
        instance = null

    }

    /**
     * Reports the ended chat with the reason before the base class finishes the screen; before
     * chatImpl is set nothing is reported.
     */
    override fun finishWithError(reason: String) {
        endChat(ChatException(reason))
        super.finishWithError(reason)
    }

    /**
     * Non-D-pad keys get default handling. D-pad keys switch to highlight mode; outside the
     * message list they go to the KeyTapDetector, which later calls onKeyTap, onKeyDown2 or
     * onKeyMultiple, while inside the list left goes home, right goes to the unread widget or
     * input, and the rest move between items.
     */
    override fun onKeyDown(c: Int, event: KeyEvent?): Boolean {

        val keyCode = KeyCode(c)

        val isDpad = keyCode.isDpad()

        // isTouchPending marks D-pad use; the highlight code acts only while it is set.
        if (isDpad) isTouchPending = true

        if (!isDpad) {
            return super.onKeyDown(c, event)
        }

        // Returning true consumes the key; the detector decides whether it was a tap, double press
        // or repeat.
        if (!isMessageListFocused()) {
            inputHandler.handleKeyDown(c, event)
            return true
        }

        when {
            keyCode.isRightButton() -> {
                val unreadMessagesButton = findViewById<PrivatorChatUnreadMessagesWidget?>(R.id.unread_messages_widget)
                if (unreadMessagesButton?.visibility == View.VISIBLE)
                    unreadMessagesButton?.requestFocus()
                else
                    findViewById<PrivatorChatInputLayoutWidget>(R.id.chat_input_layout).input?.requestFocus()
                return true
            }
            keyCode.isLeftButton() -> {
                homeButton?.requestFocus()
                return true
            }
            // On the bottom item with the list at the bottom, down or tab leaves the list for the
            // input field.
            layoutManager!!.findViewByPosition(0) == lastFocusedView && layoutManager!!.findFirstVisibleItemPosition() == 0 && (keyCode.isDownButton() || keyCode.isTabKey()) -> {
                findViewById<PrivatorChatInputLayoutWidget>(R.id.chat_input_layout).input?.requestFocus()
                return true
            }
            else -> {
                // With no focused item the key falls back to default handling.
                val offset = findViewById<RecyclerView>(R.id.message_recycler_view).findFocusedPosition() ?: return super.onKeyDown(c, event)
                // The layout is reversed, so up means a higher position and down a lower one; for
                // example focused position 3 becomes 4 on up and 2 on down or tab.
                val position: Int = when {
                    keyCode.isUpButton() -> (offset + 1)
                    keyCode.isDownButton() || keyCode.isTabKey() -> (offset - 1)
                    else -> offset
                }
                findViewById<RecyclerView>(R.id.message_recycler_view).scrollToPosition(position)
                unHighlightView(lastFocusedView)
                // Posted because the target view may be laid out only after the scroll; if it is
                // still missing, the next D-pad focus in the main view is used.
                findViewById<RecyclerView>(R.id.message_recycler_view).post {
                    (layoutManager!!.findViewByPosition(position) ?: findNextDPADFocus(c, findViewById<CoordinatorLayout>(R.id.main_view)))?.requestFocus()
                }
                return true
            }
        }
    }

    /**
     * Seeds focus on the input when nothing has been focused yet, so the first highlight has a
     * target.
     */
    private fun focusInput() {
        if (lastFocusedView != null) return

        findViewById<PrivatorChatInputLayoutWidget>(R.id.chat_input_layout).input?.requestFocus()
        lastFocusedView = findViewById<PrivatorChatInputLayoutWidget>(R.id.chat_input_layout).input
        highlightFocusedView()
    }

    override fun highlightFocusedView() {
        focusInput()
        // When the list is marked focused but real focus sits on a toolbar menu item, focus is
        // moved to the home button, passing the ongoing-call label first when it is visible.
        if (isMessageListFocused() && window?.decorView?.findFocus() is ActionMenuItemView) {
            if (findViewById<Button>(R.id.ongoing_call_label).visibility == View.VISIBLE)
                findViewById<Button>(R.id.ongoing_call_label).requestFocus()
            homeButton?.requestFocus()
        } else
            super.highlightFocusedView()
    }

    override fun onPause() {
        // Hidden before pausing so the soft keyboard is not left open.
        hideKeyboard(true)
        super.onPause()
    }

    /**
     * These three map detector events to handleKeyEvent: a double press counts as fast, a repeated
     * press does not.
     */
    override fun onKeyTap(c: Int, event: KeyEvent?) = handleKeyEvent(c, event, false, false)

    override fun onKeyDown2(c: Int, event: KeyEvent?) = handleKeyEvent(c, event, true, false)

    override fun onKeyMultiple(c: Int, event: KeyEvent?, repeat: Int) = handleKeyEvent(c, event, false, true)

    private fun handleKeyEvent(c: Int, event: KeyEvent?, isDouble: Boolean, isMultiple: Boolean) {
        val keyCode = KeyCode(c)
        // Only a double press that is not a repeat is fast; it lets up jump to the home button and
        // down jump back to the input.
        val fastTouch = isDouble && !isMultiple

        when {
            keyCode.isConfirmButton() -> {
                // Confirm clicks whatever view was last focused.
                lastFocusedView?.performClick()
            }
            (keyCode.isUpButton() && fastTouch) || (isInputFocused() && keyCode.isLeftButton()) -> {
                homeButton?.requestFocus()
            }
            keyCode.isDownButton() && fastTouch && (lastFocusedView == homeButton || lastFocusedView is ActionMenuItemView)-> {
                findViewById<PrivatorChatInputLayoutWidget?>(R.id.chat_input_layout)?.input?.requestFocus()
            }
            else -> {
                // Errors from the focus search are ignored, leaving focus where it was.
                try {
                    val view = findNextDPADFocus(c, findViewById<CoordinatorLayout>(R.id.main_view))
                    view?.requestFocus()
                } catch (ignored: Exception) {
                }
            }
        }

        // Every handled key ends by refreshing the highlight.
        highlightFocusedView()
    }

    private fun isInputFocused(): Boolean {
        return lastFocusedView == findViewById<PrivatorChatInputLayoutWidget>(R.id.chat_input_layout).input
    }

    private fun isMessageListFocused(): Boolean {
        // The list counts as focused when the last focused view is a direct child of the
        // RecyclerView, that is, a message item.
        return lastFocusedView?.parent == findViewById<RecyclerView>(R.id.message_recycler_view)
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event != null) {
            // Confirm while an EditText holds focus takes the default path so the field receives
            // it.
            val isEditText = KeyCode(event.keyCode).isConfirmButton() && this@PrivatorChatActivity.window.decorView.findFocus() is EditText
            // Only D-pad key-down events are redirected to onKeyDown; key-up and other keys use
            // the default dispatch.
            return if (KeyCode(event.keyCode).isDpad() && event.action == KeyEvent.ACTION_DOWN && !isEditText)
                onKeyDown(event.keyCode, event)
            else
                super.dispatchKeyEvent(event)
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * bind a chat session to this activity instance.
     *
     * @param channelRoomStructureKey chat room structure key
     * @param contact contact object
     * @param persistenceStrategy persistence strategy
     */
    internal fun bindChatSession(channelRoomStructureKey: String, contact: ContactModel?, persistenceStrategy: PersistenceStrategyOnChatClosed?) {
        // An empty key is ignored, leaving the screen without a controller.
        if (channelRoomStructureKey.isEmpty()) return

        this.persistenceStrategy = persistenceStrategy

        contactModel = contact

        // Reached from ChatReadyAction on the UI thread once the chat client reports the chat
        // ready.
        openChannel(channelRoomStructureKey)
    }

    override fun onUserTyping(show: Boolean) {
        // Hiding the typing state sets UNKNOWN rather than going back to online or offline; the
        // next status update sets that.
        if (show)
            findViewById<PrivatorChatInfoWidget>(R.id.chat_info)?.setState(TYPING())
        else
            findViewById<PrivatorChatInfoWidget>(R.id.chat_info)?.setState(UNKNOWN())
    }


    override fun onUsersChanged(users: Iterable<UserDetails>) {
        val ctx = FormatContext(PrivatorComponent.ChatComponent, false)
        // May be called from the background fetch, so the views are updated on the UI thread.
        com.privator.android_sdk.utils.runOnUiThread {
            findViewById<PrivatorChatInfoWidget?>(R.id.chat_info)?.contactNameView?.text = users.joinUserDetails(sdk.userDetailsFormatter, ctx)
            findViewById<PrivatorChatInfoWidget?>(R.id.chat_info)?.contactNameView?.visibility = View.VISIBLE
            findViewById<ViewGroup?>(R.id.chat_info)?.visibility = View.VISIBLE

            // The first user's image is shown; with no users the image is hidden while the name
            // view shows the joined text as it is.
            if (users.count() > 0) {
                findViewById<PrivatorChatInfoWidget?>(R.id.chat_info)?.contactImageView?.displayImage(users.first())
                findViewById<PrivatorChatInfoWidget?>(R.id.chat_info)?.contactImageView?.visibility = View.VISIBLE
            } else findViewById<PrivatorChatInfoWidget?>(R.id.chat_info)?.contactImageView?.visibility = View.GONE
        }
    }

    /**
     * Notify the chat module that the chat has ended.
     */
    private fun endChat(chatException: ChatException? = null) {
        // Has effect only once chatImpl is set at the end of onCreate; back handling passes no
        // exception, error paths pass one.
        chatImpl?.let { (PrivatorSDKClient.getInstance() as PrivatorSDKClient).chatModuleImpl?.notifyChatEnded(it, this, chatException) }
    }

    /**
     * During D-pad use each focus change moves the highlight from the old view to the new one.
     */
    private val focusListener = ViewTreeObserver.OnGlobalFocusChangeListener { oldFocus, _ ->
        if (isTouchPending && hasWindowFocus()) {
            unHighlightView(oldFocus)
            highlightFocusedView()
        }
    }

    /**
     * Shared reference to the live chat screen, set in onCreate and cleared on back or destroy;
     * ChatReadyAction and ChatReadyErrorAction read it on the UI thread.
     */
    companion object {
        /**
         * The chat activity instance
         */
        var instance: PrivatorChatActivity? = null
    }
}
