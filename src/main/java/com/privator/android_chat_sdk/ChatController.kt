/*
 * Binds one chat channel, looked up by the room structure key, to a RecyclerView. A
 * ChannelMessagePager owns the message list, the ChatAdapter is bound to it, and the pager's
 * PagedMessageListener callbacks become adapter notifications posted through UI. Channel events
 * are saved through the message repository before they reach the pager, and messages that arrive
 * before the first page has loaded are queued and replayed afterwards. Activity lifecycle events
 * pause and reset the pager, gate read-horizon updates, request newer messages on resume and tear
 * everything down on destroy. Outgoing text is saved and shown at once, but goes over the network
 * only when the channel is joined and the newer page has loaded.
 */
package com.privator.android_chat_sdk

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privator.android_chat_sdk.adapters.ChatAdapter
import com.privator.android_chat_sdk.commons.IO
import com.privator.android_chat_sdk.commons.UI
import com.privator.android_chat_sdk.messages.BoundaryPagedList
import com.privator.android_chat_sdk.messages.ChannelMessagePager
import com.privator.android_chat_sdk.messages.PagedMessageListener
import com.privator.android_chat_sdk.networking.NetworkState
import com.privator.android_chat_sdk.persistence.PrivatorChatDatabase
import com.privator.android_chat_sdk.persistence.ChannelSyncListener
import com.privator.android_chat_sdk.persistence.PersistenceStrategyOnChatClosed
import com.privator.android_chat_sdk.persistence.entities.ChatMessage
import com.privator.android_chat_sdk.utils.ChatDateFormatter
import com.privator.android_chat_sdk.utils.parseIso8601
import com.privator.android_chat_sdk.viewholders.MessageViewHolder
import com.privator.android_common.LifecycleEvents
import com.privator.android_common.LifecyleBinder
import com.privator.sdk_design.extensions.hideKeyboard
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.ChannelListener
import com.twilio.chat.ErrorInfo
import com.twilio.chat.Member
import com.twilio.chat.Message
import com.twilio.chat.User
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.HashMap

/**
 * Binds a chat channel to a recycler view and forwards the channel events to the provided [callback].
 * The [ChannelMessagePager] handles the paging of the message list.
 */
internal class ChatController(activity: AppCompatActivity, private var channelRoomStructureKey: String?, private var callback: ChatInterface?, private var recyclerView: RecyclerView?, private var persistenceStrategyOnChatClosed: PersistenceStrategyOnChatClosed?) {

    /**
     * The adapter
     */
    private var adapter: ChatAdapter? = null

    /**
     * The activity reference
     */
    private val activityReference: WeakReference<AppCompatActivity> = WeakReference(activity)

    /**
     * Whether the network connection is connected or not
     */
    internal var isConnected: Boolean = true
        set(value) {
            // Equal values return early, so the callbacks fire only on a real change; going to
            // false also pauses and resets the pager before onDisconnected is reported.
            if (value == field) return
            field = value
            callback?.let { if (value) it.onConnected() else {
                dataSource?.pauseAndReset()
                it.onDisconnected()
            } }
        }

    /**
     * Whether the activity is paused or not
     */
    private var isActivityPaused: Boolean = false

    /**
     * The linear layout manager associated with the rv
     */
    private var lm: LinearLayoutManager? = null

    /**
     * Collects the messages received before the initial loading of the paging data source has completed.
     */
    private val incomingQueue: MutableList<Message> = mutableListOf()

    /**
     * A messages queue
     */
    private val retryMessages: MutableList<ChatMessage> = mutableListOf()

    /**
     * The paging data source through which pagination works
     */
    private var dataSource: ChannelMessagePager? = null

    /**
     * Hides the keyboard while dragging and loads older messages when the end of the list is reached.
     */
    private val onScrollListener = object : RecyclerView.OnScrollListener() {

        // Makes hideKeyboard run once per drag gesture: the flag is set on the first DRAGGING
        // state and cleared again on IDLE.
        private var isKeyboardDismissedByScroll = false

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE -> isKeyboardDismissedByScroll = false
                RecyclerView.SCROLL_STATE_DRAGGING -> {
                    if (!isKeyboardDismissedByScroll) {
                        activityReference.get()?.hideKeyboard()
                        // The guard above means the flag is false here, so this always sets it to
                        // true.
                        isKeyboardDismissedByScroll = !isKeyboardDismissedByScroll
                    }
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Assumes the same LinearLayoutManager that initAdapter reads from the list.
            val lm = recyclerView.layoutManager as LinearLayoutManager
            val last = lm.findLastCompletelyVisibleItemPosition()
            // The last position holds the oldest loaded message, because new messages are inserted
            // at position 0 and older pages are appended at the end. The !! throws if this runs
            // after the adapter has been released.
            if (last == adapter?.itemCount!! - 1) {
                adapter?.apply {
                    val item = getItemForPosition(last)
                    item?.let {
                        // An item with messageIndex 0 is treated as the start of the history, so
                        // no older page is requested.
                        if (it.messageIndex == 0L) return
                        // For an item with index -1 at the end, the decision is made from the item
                        // just before it; with none before it, there is nothing to page from.
                        if (it.messageIndex == -1L) {
                            // Example: the last item has index -1 and the item before it has index
                            // 0, so nothing is loaded; if the item before it has index 37, loading
                            // continues.
                            val beforeLast = adapter?.getItemForPosition(last - 1)?.messageIndex ?: return
                            if (beforeLast == 0L) return
                        }

                        // Shows the loading-before state in the adapter while the pager fetches
                        // the older page. Later scroll events that reach the end may request
                        // again.
                        UI {
                            adapter?.updateNetworkState(NetworkState.runningBefore())
                            dataSource?.loadOlderMessages(twilioChannel)
                        }
                    }
                }
            }
        }
    }

    /**
     * Whether history has already been loaded or not
     */
    private var hasLoadedInitial: Boolean = false

    /**
     * Whether the loaded after message have been correctly awaited.
     */
    private var hasLoadedAfter: Boolean = false

    /**
     * The paging messages listener through whom we get all info regarding the paged source
     */
    private val loadingCallbacks = object : PagedMessageListener {

        // Positions come from the pager; this callback only tells the adapter.
        override fun onMessageDeleted(chatMessage: ChatMessage, position: Int) = UI {
            adapter?.notifyItemRemoved(position)
        }

        // After a change at a visible position, the list follows the newest end only if it was
        // already showing it.
        override fun onMessageUpdated(chatMessage: ChatMessage, position: Int) = UI {
            if (adapter == null) return@UI
            adapter?.notifyItemChanged(position)
            scrollToBottomIfNeeded()
        }

        override fun onMessageAdded(chatMessage: ChatMessage) = UI {
            if (adapter == null) return@UI
            if (dataSource == null) return@UI
            // The insert is announced only if the pager's list, read under its lock, already
            // contains the message. It is inserted at position 0, where the newest message sits,
            // and is then passed on to the outer callback.
            if (synchronized(dataSource!!.lock) { dataSource!!.messages.indexOfFirst { it == chatMessage } } != -1) {
                adapter?.notifyItemInserted(0)
                scrollToBottomIfNeeded()
                callback?.onMessageAdded(chatMessage)
            }
        }


        // The return inside run leaves the whole UI block, so without an adapter nothing else
        // below runs. The scroll listener is attached only here, so older pages cannot be
        // requested before the first page is shown.
        override fun onInitialLoading(list: List<ChatMessage>, fromNetwork: Boolean) {
            UI {
                run {
                    if (adapter == null) return@UI
                    lm?.scrollToPosition(0)
                    adapter?.notifyDataSetChanged()
                    recyclerView?.addOnScrollListener(onScrollListener)
                    adapter?.updateNetworkState(NetworkState.success())
                }

                if (dataSource == null) return@UI
                // With no valid chat message loaded there is nothing to fetch newer messages
                // after, so hasLoadedAfter is set directly; this also opens the send gate in
                // sendMessageToChannel.
                if (synchronized(dataSource!!.lock) { dataSource!!.messages.none { it.isChatValidMessage() } }) hasLoadedAfter = true

                if (!hasLoadedAfter) loadAfterMessages()
                // Must be set before the queue is replayed: replayed messages go back through
                // onMessageAdded, which would queue them again while this is false.
                hasLoadedInitial = true
                consumeIncomingQueue()
            }
            // Called outside the UI block, on whatever thread delivers this callback.
            advanceLastConsumptionMessage()
        }

        override fun onPreviousLoading(list: List<ChatMessage>) = UI {
            if (adapter == null) return@UI
            adapter?.updateNetworkState(NetworkState.success())
            val size = dataSource?.let { synchronized(it.lock) { it.messages.size } } ?: return@UI
            // Older pages are appended at the end. Example: the pager now holds 50 messages after
            // a page of 20 arrived, so positions 30 to 49 are inserted.
            adapter!!.notifyItemRangeInserted(size - list.size, list.size)
        }

        // Marks that newer messages have loaded, which lets pending sends go out. It inserts them
        // at the top, advances the read horizon and then retries messages stored for this author.
        override fun onAfterLoading(list: List<ChatMessage>) = UI {
            if (adapter == null) return@UI
            hasLoadedAfter = true
            adapter?.updateNetworkState(NetworkState.success())
            adapter?.notifyItemRangeInserted(0, list.size)
            callback?.onAfterMessagesAdded(list)
            advanceLastConsumptionMessage()
            checkUnsentMessages()
        }
    }

    /**
     * Walks the pager list in its order and advances the horizon to the first valid chat message.
     * The return exits the whole function, and with it the lock, after the first match. Nothing
     * happens while the activity is paused.
     */
    private fun advanceLastConsumptionMessage() {
        if (isActivityPaused) return
        dataSource?.let { source -> synchronized(source.lock) { source.messages.forEach {
            if (it.isChatValidMessage()) {
                advanceConsumptionHorizon(it.messageIndex)
                return
            }
        } } }
    }

    /**
     * Runs on IO. It reads this channel's stored messages by the local alias from the database and
     * sends each one again as a retry. A channel without a database id does nothing; the database,
     * application context and alias must all be present.
     */
    private fun checkUnsentMessages() = IO {
        ChatClient.getInstance().channelRepository?.chatDbChannels?.get(channelRoomStructureKey)?.id?.let { id ->
            val unsentMessages = PrivatorChatDatabase.provider.getDatabase(ChatClient.instance!!.applicationContext.get()!!)?.messageDao()!!.getMessagesByAuthor(id, ChatClient.getInstance().myAlias!!).toList()
            // Each resend uses the retryMessages check in sendMessageToChannel, so a message
            // already in that list is not sent again.
            unsentMessages.forEach { msg ->
                sendMessageToChannel(msg, JSONObject(msg.attributes), true)
            }
        }
    }

    /**
     * Consume all the messages received before the initial loading of the paging data source.
     */
    private fun consumeIncomingQueue() {
        // Messages were inserted at the front of the queue, so they are replayed from the most
        // recently received to the earliest. Each one is posted again through the channel listener
        // and saved there.
        incomingQueue.forEach { channelListener?.onMessageAdded(it) }
        incomingQueue.clear()
    }

    /**
     * Dispose controller
     */
    private fun dispose() {

        // Unsubscribes from every user's online status and forgets them, so updateUser has nothing
        // left to update.
        subscribedUserList.forEach {
            it.value.unsubscribe()
        }

        subscribedUserList.clear()

        (ChatClient.getInstance() as ChatClient).currentChatController = null
        (ChatClient.getInstance() as ChatClient).disposeChat(channelRoomStructureKey!!, persistenceStrategyOnChatClosed)

        /**
         * Remove channel listener
         */
        twilioChannel?.removeListener(channelListener)

        // The channel listener is removed above, before the key is cleared, because twilioChannel
        // resolves the channel from this key and would be null afterwards.
        callback = null
        channelRoomStructureKey = null

        /**
         * Release adapter resources
         */
        adapter?.dispose()
        // With the adapter null, the paging callbacks return early and setupChannel returns at its
        // adapter check.
        adapter = null

        // Detaches the scroll listener and the adapter from the view so neither keeps working on a
        // released controller.
        recyclerView?.removeOnScrollListener(onScrollListener)
        recyclerView?.adapter = null
        lm = null
        recyclerView = null
        persistenceStrategyOnChatClosed = null

        // With no listener left, a later queue replay does nothing.
        channelListener = null
    }

    /**
     * The list of user subscribed
     */
    private val subscribedUserList: HashMap<String, User> = hashMapOf()

    /**
     * The channel object associated with the current controller
     */
    private val twilioChannel: Channel?
        get() = ChatClient.getInstance().channelRepository?.channels?.get(channelRoomStructureKey)

    /**
     * The channel listener for callbacks
     */
    private var channelListener: ChannelListener? = object : ChannelListener {

        // Any change to the members may move their read positions, so the horizon is read again.
        override fun onMemberAdded(member: Member?) {
            UI {
                updateReadHorizon()
            }
        }

        override fun onMemberUpdated(member: Member?, updateReason: Member.UpdateReason?) {
            UI {
                updateReadHorizon()
            }
        }

        override fun onSynchronizationChanged(channel: Channel?) {
            UI {
                // Only a fully synchronized channel triggers a fetch of the latest messages. The
                // cast relies on initAdapter having built the pager with a BoundaryPagedList as
                // its network source.
                if (channel?.synchronizationStatus == Channel.SynchronizationStatus.ALL) {
                    val networkSource = dataSource?.networkDataSource
                    (networkSource as BoundaryPagedList).fetchLatest(channel)
                    updateReadHorizon()
                }
            }
        }

        override fun onMemberDeleted(member: Member?) = Unit

        // Drops the event if the controller has been disposed or the repositories or channel
        // database id are missing. Until the first page has loaded, messages are only queued.
        // After that, each is saved first, and only then added to the pager and marked as read.
        override fun onMessageAdded(message: Message?) {
            UI {
                if (message == null) return@UI
                if (channelRoomStructureKey == null) return@UI
                if (ChatClient.instance == null || ChatClient.getInstance().channelRepository == null || ChatClient.getInstance().chatMessageRepository == null) return@UI
                val chatDbChannel = ChatClient.getInstance().channelRepository?.chatDbChannels?.get(channelRoomStructureKey!!)
                if (chatDbChannel?.id == null) return@UI
                if (!hasLoadedInitial) {
                    incomingQueue.add(0, message)
                    return@UI
                }

                val chatMessage = ChatMessage(message)
                chatMessage.channelRef = ChatClient.getInstance().channelRepository?.chatDbChannels?.get(channelRoomStructureKey!!)?.id!!
                ChatClient.getInstance().chatMessageRepository?.saveMessage(chatMessage) {
                    // Messages by others are added; the local user's own messages were already
                    // added as pending by sendMessageToChannel, so they are merged instead of
                    // added a second time.
                    if (chatMessage.author != ChatClient.instance!!.myAlias)
                        dataSource?.addMessage(chatMessage)
                    else dataSource?.mergePendingMessage(chatMessage)

                    advanceConsumptionHorizon(message.messageIndex)
                }
            }
        }

        override fun onMessageDeleted(message: Message?) = Unit
        override fun onTypingStarted(channel: Channel?, member: Member?) = UI {
            callback?.onUserTyping(true)
        }

        override fun onMessageUpdated(message: Message?, updateReason: Message.UpdateReason?) {
            UI {
                if (message == null) return@UI
                // Only the saved copy is updated here; the list is not touched from this method.
                val chatMessage = ChatMessage(message)
                chatMessage.channelRef = ChatClient.getInstance().channelRepository?.chatDbChannels?.get(channelRoomStructureKey)?.id!!
                ChatClient.getInstance().chatMessageRepository?.saveMessage(chatMessage, null)
            }
        }

        // Besides ending the typing state, it reports the member's online status again if that
        // user is subscribed.
        override fun onTypingEnded(channel: Channel?, member: Member?) {
            if (channel == null || member == null) return

            UI {
                callback?.onUserTyping(false)
                subscribedUserList[member.identity]?.let {
                    notifyStateForUser(it)
                }
            }
        }

    }

    /**
     * Updates the read horizon for all participants consumption
     */
    private fun updateReadHorizon() {
        // Without a member list, the adapter gets the read index stored on the database channel.
        // Otherwise every other member with a consumed index writes it to the stored channel and
        // to the adapter, so the last such member in the list wins. Example: A at 12 and then B at
        // 9 leave 9 stored.
        val membersList = twilioChannel?.members?.membersList
        if (membersList == null) {
            ChatClient.getInstance().channelRepository!!.chatDbChannels?.get(channelRoomStructureKey)?.run { adapter?.updateLastConsumptionTimestamp(this.lastConsumptionMessageIndex) }
            return
        }

        for (member in twilioChannel!!.members!!.membersList!!) {
            if (member.identity != ChatClient.getInstance().myAlias && member.lastConsumedMessageIndex != null) {
                ChatClient.getInstance().channelRepository!!.chatDbChannels?.get(channelRoomStructureKey)?.run {
                    this.lastConsumptionMessageIndex = member.lastConsumedMessageIndex
                    ChatClient.getInstance().channelRepository?.updateDbChannel(this)
                }

                adapter?.updateLastConsumptionTimestamp(member.lastConsumedMessageIndex)
            }
        }

    }

    /**
     * The lifecycle binding.
     */
    private val lifecycleEvents = object : LifecycleEvents {

        // The paused flag is cleared first because advanceLastConsumptionMessage returns while it
        // is set. Statuses, the read horizon and newer messages are refreshed only when the
        // channel can be resolved.
        override fun resume() {
            isActivityPaused = false
            twilioChannel.let {
                if (it == null) return@let
                subscribedUserList.values.forEach { notifyStateForUser(it) }
                advanceLastConsumptionMessage()
                loadAfterMessages()
            }

        }


        override fun create() = Unit

        override fun start() = Unit

        // Clearing hasLoadedAfter holds back network sends until newer messages have loaded again
        // after resume.
        override fun pause() {
            dataSource?.pauseAndReset()
            isActivityPaused = true
            hasLoadedAfter = false
        }

        override fun stop() = Unit

        // Destroy is the only lifecycle step that releases the controller.
        override fun destroy() = dispose()
    }

    /**
     * Resets the last-seen index that is shared by all message view holders. Binding needs the
     * activity to still be alive, since the weak reference is unwrapped with !!.
     */
    init {
        MessageViewHolder.lastSeenMessageIndex = null
        LifecyleBinder.bind(activityReference.get()!!, lifecycleEvents)
        initAdapter()
        // Published once its list is bound: the IO thread sets up the channel of the current controller.
        (ChatClient.getInstance() as ChatClient).currentChatController = this
        (ChatClient.getInstance() as ChatClient).currentChatRoomStructureKey = channelRoomStructureKey
    }

    /**
     * Users whose identity does not appear in the room key are ignored, as are subscribed users
     * without attributes. Any exception, such as a last_login that parseIso8601 cannot read, is
     * swallowed and nothing is reported.
     */
    private fun notifyStateForUser(user: User) {
        try {

            channelRoomStructureKey?.let { if (!(it.contains(user.identity))) return }

            if (user.isSubscribed && user.attributes == null) return

            // Without a last_login attribute lastSeen stays null, and the status is still reported
            // with null.
            val lastLogin = user.attributes?.optString("last_login", null)
            var lastSeen: String? = null
            lastLogin?.let { formattedDate ->
                lastSeen = ChatDateFormatter.instance.formatDate((ChatClient.getInstance() as ChatClient).applicationContext.get()!!, parseIso8601(formattedDate)!!)
            }

            ChatCommunicationCenter.instance?.logger?.verbose(4096, message = "PRIVATOR CHAT CONTROLLER | user ${user.identity} changed online state: ${if (user.isOnline) "online" else "offline, last seen at: $lastLogin"}")
            callback?.onUserStatusUpdate(user.identity, user.isOnline, lastSeen)
        } catch (t: Throwable) {
            // failures while notifying the user state are ignored
        }
    }

    /**
     * Storing the user lets resume, onTypingEnded and updateUser report its status again later.
     */
    private fun onUserSubscribed(user: User) {
        ChatCommunicationCenter.instance?.logger?.verbose(4096, message = "PRIVATOR CHAT CONTROLLER | user ${user.identity} subscribed for online status updates.")
        ChatCommunicationCenter.instance?.logger?.verbose(4096, message = "PRIVATOR CHAT CONTROLLER | user ${user.identity} current status: ${user.isOnline}")
        subscribedUserList[user.identity] = user
        notifyStateForUser(user)
    }

    /**
     * Follows new items only when position 0, the newest end, is visible, so reading older
     * messages is not disturbed.
     */
    private fun scrollToBottomIfNeeded() {
        val layoutManager = (recyclerView?.layoutManager as LinearLayoutManager)
        if (layoutManager.findFirstVisibleItemPosition() == 0) recyclerView?.scrollToPosition(0)
    }


    /**
     * Send a message to the channel
     * @param message the message to send
     */
    private fun sendMessageToChannel(message: ChatMessage, attributes: JSONObject, isRetry: Boolean) = IO {
        // Runs on IO while holding the controller's monitor. The message is saved before anything
        // else. A new message is added to the pager at once so it shows before it is sent. A retry
        // is recorded in retryMessages only if the channel is joined.
        synchronized(this@ChatController) {

            ChatClient.getInstance().chatMessageRepository?.saveMessage(message) {

                when (isRetry) {
                    true -> {
                        // Skips a message already being retried, based on ChatMessage equality, so
                        // repeated unsent checks do not send it twice.
                        if (retryMessages.contains(message)) return@saveMessage
                        if (twilioChannel?.status == Channel.ChannelStatus.JOINED) retryMessages.add(message)
                    }
                    false -> dataSource?.addMessage(message)
                }

                val params = Message.options()
                        .withBody(message.messageBody)
                        .withAttributes(attributes)

                // A message that fails this gate stays saved and is not sent. Example: a message
                // written after resume but before onAfterLoading is only stored, and the next
                // checkUnsentMessages can send it.
                if (twilioChannel == null || twilioChannel?.status != Channel.ChannelStatus.JOINED || !hasLoadedAfter) return@saveMessage
                twilioChannel?.messages?.sendMessage(params, object : CallbackListener<Message>() {
                    override fun onSuccess(sent: Message?) {
                        sent?.let {
                            ChatCommunicationCenter.instance?.logger?.debug(4096, message = "PRIVATOR CHAT CONTROLLER | message ${it.messageIndex} sent over network successfully")
                        }
                    }

                    // Removing a failed retry lets a later unsent check try it again.
                    override fun onError(error: ErrorInfo?) {
                        if (isRetry) retryMessages.remove(message)
                        ChatCommunicationCenter.instance?.logger?.error(4096, message = "PRIVATOR CHAT CONTROLLER | message not sent over network with error: ${error?.message}")
                    }
                })
            }
        }
    }

    /**
     *  Subscribes to the online status update from the remote
     */
    private fun subscribeUsers() {
        // Only other members are handled. A user the client is already subscribed to is reused;
        // otherwise it is fetched and subscribed. Both paths end in onUserSubscribed on the UI
        // thread.
        val list = twilioChannel?.members?.membersList?.filter { it.identity != ChatClient.getInstance().myAlias }
        list?.forEach { member ->
            member ?: return@forEach
            (ChatClient.instance as ChatClient).chatClient?.users?.subscribedUsers?.firstOrNull { it.identity == member.identity }?.let {
                UI {
                    onUserSubscribed(it)
                }
                return@forEach
            }
            member.getAndSubscribeUser(object : CallbackListener<User>() {

                override fun onSuccess(user: User?) {
                    user ?: return
                    UI { onUserSubscribed(user) }
                }

                override fun onError(errorInfo: ErrorInfo?) {
                    super.onError(errorInfo)
                    ChatCommunicationCenter.instance?.logger?.error(4096, message = "PRIVATOR CHAT CONTROLLER | user ${member.identity} failed to subscribe with error ${errorInfo?.message}.")
                }

            })

        }
    }

    /**
     * Init the adapter and sets it on the recyclerview
     */
    private fun initAdapter() {
        // Without a list, nothing is set up and the adapter stays null, which makes setupChannel
        // return early.
        this.recyclerView ?: return
        lm = recyclerView?.layoutManager as LinearLayoutManager
        // With no item animator, the position notifications from the paging callbacks apply
        // without animations.
        recyclerView!!.itemAnimator = null
        adapter = ChatAdapter(ChatClient.getInstance().myAlias ?: "")
        recyclerView!!.adapter = adapter

        // Requires the database channel for the key to exist. The pager and its network source
        // both read through the same message DAO.
        val chatDbChannel = ChatClient.instance?.channelRepository?.chatDbChannels!![channelRoomStructureKey]!!
        val networkSource = BoundaryPagedList(chatDbChannel, PrivatorChatDatabase.provider.getDatabase(ChatClient.instance!!.applicationContext.get()!!)?.messageDao()!!)
        dataSource = ChannelMessagePager(chatDbChannel, PrivatorChatDatabase.provider.getDatabase(ChatClient.instance!!.applicationContext.get()!!)?.messageDao()!!, networkSource)
        // The listener is set before the adapter is bound to the pager.
        dataSource!!.listener = loadingCallbacks
        adapter!!.bind(dataSource!!)
    }

    /**
     * Populate the list with new messages
     */
    private fun loadAfterMessages() {
        // With a null channel the call is still made, with null passed to the pager.
        dataSource?.loadNewerMessages(twilioChannel)
    }

    /**
     * Send a text message to channel
     * @param text the text message
     */
    fun sendTextMessage(text: String) {
        // Returns without doing anything if the channel has no database id. The message has an
        // insertion time but no timestamp yet.
        val channelDbId = ChatClient.getInstance().channelRepository?.chatDbChannels?.get(channelRoomStructureKey)?.id?:return
        val message = ChatMessage()
        message.messageBody = text
        message.insertionTimestamp = ChatDateFormatter.instance.currentUtcMillis()
        message.timestamp = null
        message.type = "TEXT"
        message.channelRef = channelDbId
        message.author = ChatClient.getInstance().myAlias?:""
        val obj = JSONObject()
        // The same JSON is stored on the message and sent as its attributes. Example: for alias u1
        // the key is pending_insertion_u1, holding the insertion time.
        obj.put("pending_insertion_${ChatClient.getInstance().myAlias}", message.insertionTimestamp!!)
        obj.put("platformInfo", ChatCommunicationCenter.instance!!.platformInfo)
        message.attributes = obj.toString()
        sendMessageToChannel(message, obj, false)
    }

    /**
     * typing notification
     */
    fun isTyping() {
        twilioChannel?.typing()
    }

    /**
     * Skipped while paused, so messages that arrive while the activity is not visible are not
     * marked as read. Only success is logged.
     */
    internal fun advanceConsumptionHorizon(messageIndex: Long) {
        if (isActivityPaused) return
        twilioChannel?.messages?.advanceLastConsumedMessageIndexWithResult(
                messageIndex,
                object : CallbackListener<Long>() {
                    override fun onSuccess(index: Long?) {
                        ChatCommunicationCenter.instance?.logger?.debug(4096, message = "PRIVATOR CHAT CONTROLLER | consumption message index advanced to index: $index")
                    }
                }
        )
    }

    /**
     * Loads the messages of the channel and registers the channel listeners once the channel is synchronized.
     * @param localID the channel room structure key
     */
    fun setupChannel(localID: String) {
        // Calls for another key, or while paused, are ignored.
        if (localID != channelRoomStructureKey || isActivityPaused) return

        // An empty list needs the initial page. Otherwise only messages newer than those shown are
        // fetched. A controller without a list, or one already disposed, has nothing to set up.
        when (adapter?.isEmpty() ?: return) {
            true -> dataSource?.loadInitialMessages(twilioChannel)
            false -> loadAfterMessages()
        }
        if (twilioChannel != null) {
            // Once synchronization has finished, other members are subscribed for status updates.
            // Removing before adding keeps the channel listener registered once, even if this runs
            // again.
            twilioChannel?.addListener(object : ChannelSyncListener() {
                override fun onSyncronizationFinished(channel: Channel) {
                    subscribeUsers()
                    // re-register the channel listener
                    twilioChannel!!.removeListener(channelListener)
                    twilioChannel!!.addListener(channelListener)
                }
            })
        }
    }

    /**
     * Retrieve last message from local database
     */
    fun retrieveLastMessage() {
        // Requires the channel and its database id to exist. The fetched message goes through the
        // paging callback, which notifies the adapter only if the pager list already contains it.
        val channelDbId = ChatClient.getInstance().channelRepository?.chatDbChannels!![channelRoomStructureKey]!!.id!!
        ChatClient.getInstance().chatMessageRepository?.fetchFirstMessageFrom(channelDbId) {
            it?.let { loadingCallbacks.onMessageAdded(it) }
        }
    }

    /**
     * Update a user
     * @param user
     */
    internal fun updateUser(user: User) = UI {
        // Only users that are already subscribed are replaced and reported; for others nothing
        // happens.
        channelRoomStructureKey?.let { if (!(it.contains(user.identity))) return@UI }
        if (subscribedUserList.containsKey(user.identity)) {
            subscribedUserList.remove(user.identity)
            subscribedUserList[user.identity] = user
            notifyStateForUser(user)
        }

    }


    companion object {

        private const val TAG = "PRIVATOR CHAT CONTROLLER"
    }
}
