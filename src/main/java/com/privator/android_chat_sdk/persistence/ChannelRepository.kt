package com.privator.android_chat_sdk.persistence

import android.text.TextUtils
import com.privator.android_chat_sdk.ChatClient
import com.privator.android_chat_sdk.ChatCommunicationCenter
import com.privator.android_chat_sdk.commons.IO
import com.privator.android_chat_sdk.commons.UI
import com.privator.android_chat_sdk.commons.preferences.ChatPreferencesManager
import com.privator.android_chat_sdk.networking.chat.ChatRequestManager
import com.privator.android_chat_sdk.networking.listeners.ChatCreatedListener
import com.privator.android_chat_sdk.persistence.entities.ChatDbChannel
import com.privator.android_chat_sdk.persistence.entities.UserAliasHolder
import com.privator.android_chat_sdk.persistence.entities.UserChannelKey
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.ErrorInfo
import com.twilio.chat.StatusListener
import com.twilio.chat.ChatClient as TwilioChatClient

/**
 * ChannelRepository is the implementation of [ChannelRepositoryInstance] interface.
 */
class ChannelRepository internal constructor(
  private val channelsDao: ChannelDao,
  private val channelAndUsersDao: ChannelUserDao,
  private val onChannelRepositoryReadyListener: ChannelRepositoryCallback?
) : ChannelRepositoryInstance {

    /**
     * TAG
     */
    val TAG = "PRIVATOR CHANNEL REPOSITORY"

    /**
     * List of online channels
     */
    override var channels: HashMap<String, Channel>? = null

    /**
     * Map of stored channels for current user on db, where the key is the roomStructureKey
     * <see cref="ChannelRepositoryInstance.generateRoomStructureKey"></>
     */
    override var chatDbChannels: HashMap<String, ChatDbChannel>? = null

    /**
     * State of the repository
     */
    override var state: PrivatorChannelRepositoryState =
        PrivatorChannelRepositoryState.UNINITIALIZED

    init {
        retrieveDbChannels()
    }

    /**
     * PrivatorChannelRepositoryState
     */
    enum class PrivatorChannelRepositoryState {
        UNINITIALIZED, OFFLINE, STOPPED, ONLINE
    }

    /**
     * Change repository state
     *
     * @param newState
     */
    private fun changeState(newState: PrivatorChannelRepositoryState) {
        // Listeners are notified only on a real transition, never when the state is set to the
        // value it already has.
        if (state == newState) return

        state = newState

        if (state == PrivatorChannelRepositoryState.OFFLINE)
            UI { onChannelRepositoryReadyListener?.onChannelRepositoryReadyOffline() }

        else if (state == PrivatorChannelRepositoryState.ONLINE)
            UI { onChannelRepositoryReadyListener?.onChannelRepositoryReady() }

        ChatCommunicationCenter.instance?.logger?.debug(4096, message = "$TAG | changed state to: $state")
    }

    /**
     * Invoked when a channel is synced
     *
     * @param channel
     */
    private fun channelSynced(channel: Channel) = IO {
        // The work runs on IO; anything still queued after pause() is dropped.
        if (state == PrivatorChannelRepositoryState.STOPPED) return@IO

        val roomStructureKey = getRoomStructureKeyForChannel(channel)

        ChatCommunicationCenter.instance?.logger?.verbose(4096, message = "$TAG | adding channel to synced")

        roomStructureKey?.let {
            storeChannel(channel)

            // Every alias in the key except mine is linked to the channel. For example,
            // "alice#bob" with my alias "alice" links only "bob". addUserToChannel does nothing
            // for a key missing from chatDbChannels.
            it.split("#").filter { alias -> alias != ChatClient.instance?.myAlias }.forEach { alias -> addUserToChannel(alias, it) }

            ChatCommunicationCenter.instance?.logger?.debug(4096, message = "$TAG | channel added to repository $it")

            checkReadyStatus()

            onChannelRepositoryReadyListener?.onChannelRepositorySynced(it)
        }
    }

    /**
     * Check repository ready status
     */
    private fun checkReadyStatus() {
        if (state == PrivatorChannelRepositoryState.STOPPED) return

        ChatCommunicationCenter.instance?.logger?.debug(4096, message = "$TAG | checkReadyStatus chatDbChannels synced = ${chatDbChannels?.size}, remote channels synced = ${channels?.size}")

        // ONLINE needs at least one remote channel in the map. Pending deletions are retried
        // first, while remote channels are available.
        if ((channels?.size ?: 0) >= 1) {
            checkChannelsToBeDeleted()
            changeState(PrivatorChannelRepositoryState.ONLINE)
        } else changeState(PrivatorChannelRepositoryState.OFFLINE)
    }

    /**
     * Join twilio channel
     *
     * @param twilioClient the twilio chat client
     * @param channel the twilio chat channel
     */
    private fun joinChannel(twilioClient: TwilioChatClient, channel: Channel) {
        if (channel.status != Channel.ChannelStatus.NOT_PARTICIPATING) {
            syncChannel(channel)
            return
        }

        twilioClient.channels?.getChannel(channel.sid, object : CallbackListener<Channel>() {
            override fun onSuccess(chn: Channel?) {
                if (state == PrivatorChannelRepositoryState.STOPPED) return

                chn?.join(object : StatusListener() {
                    override fun onError(errorInfo: ErrorInfo?) {
                        super.onError(errorInfo)
                        // A failed join still re-evaluates readiness, so the state reflects the
                        // channels synced so far.
                        checkReadyStatus()
                    }

                    override fun onSuccess() {
                        // The channel passed in is synced, not the fetched copy.
                        channelSynced(channel)
                    }
                })
            }
        })
    }

    /**
     * Remove db channel.
     *
     * @param roomStructureKey the channel id
     * @param callback callback
     */
    private fun removeChannelFromDB(roomStructureKey: String, callback: Runnable?) = IO {
        // Retrieve our local chatdb
        chatDbChannels?.get(roomStructureKey)?.let { dbChannel ->
            // Remove it from the channelDb
            chatDbChannels?.remove(roomStructureKey)
            channelsDao.deleteChannel(dbChannel)
            callback?.run()
        }
    }

    @Suppress("DEPRECATION")
    private fun removeChannelFromRemote(roomStructureKey: String, channel: Channel?, callback: Runnable?) {
        // Listeners are removed before destroying, so no sync callback can store the channel
        // again.
        channel?.removeAllListeners()
        channel?.destroy(object: StatusListener() {
            override fun onError(error: ErrorInfo?) {
                super.onError(error)
                // Error code 50107 is not treated as a failure
                if (error?.code == 50107) return
                ChatCommunicationCenter.instance?.logger?.error(4096, message = "$TAG | channel $roomStructureKey destroyed unsuccessfully with error: ${error?.message}")
                val preferences = ChatPreferencesManager
                preferences.putStringSet("channels_to_be_deleted", preferences.get("channels_to_be_deleted", emptySet<String>()) + roomStructureKey)
                preferences.commit()
                // The failed key is written to preferences and a retry starts at once.
                checkChannelsToBeDeleted()
            }

            override fun onSuccess() {
                ChatCommunicationCenter.instance?.logger?.debug(4096, message = "$TAG | channel $roomStructureKey destroyed successfully")
                val preferences = ChatPreferencesManager
                preferences.putStringSet("channels_to_be_deleted", preferences.get("channels_to_be_deleted", emptySet<String>()) - roomStructureKey)
                preferences.commit()
            }
        })
        // The channel leaves the online map right away, without waiting for the destroy result.
        channels?.remove(roomStructureKey)
    }

    /**
     * Retrieve db channels from persistence
     *
     */
    private fun retrieveDbChannels() = IO {
        if (state == PrivatorChannelRepositoryState.STOPPED) return@IO

        ChatCommunicationCenter.instance?.logger?.verbose(4096, message = "$TAG | Retrieving channels on db....")

        chatDbChannels = HashMap()
        channelsDao.getAllChannels().forEach {
            ChatCommunicationCenter.instance?.logger?.verbose(4096, message = "$TAG | Retrieving $it channel from db for user ${ChatClient.instance?.myAlias}")

            // Only channels whose local id (the sorted aliases joined by "#") holds my alias are
            // kept. The double-bang throws when ChatClient has no alias.
            if (it.localId.split("#").contains(ChatClient.instance?.myAlias!!))
                chatDbChannels!![it.localId] = it
        }

        // Loading the db channels ends in OFFLINE, which notifies onChannelRepositoryReadyOffline.
        changeState(PrivatorChannelRepositoryState.OFFLINE)
    }

    /**
     * Set the tag channel to be destroyed
     *
     * @param roomStructureKey
     */
    private fun setChannelToBeDeleted(roomStructureKey: String) {
        val preferences = ChatPreferencesManager
        preferences.putStringSet(
            "channels_to_be_deleted",
            preferences.get("channels_to_be_deleted", emptySet<String>()) + roomStructureKey
        )
        preferences.commit()
    }

    /**
     * Sync the channel
     *
     * @param channel the channel to be synced
     */
    private fun syncChannel(channel: Channel) {
        if (state == PrivatorChannelRepositoryState.STOPPED) return

        channel.addListener(object : ChannelSyncListener() {
            override fun onSyncronizationFinished(channel: Channel) {
                channelSynced(channel) // Synced channel is ok
            }

            override fun onSynchronizationChanged(channel: Channel?) {
                super.onSynchronizationChanged(channel)
                // A failed synchronization never reaches onSyncronizationFinished, so readiness is
                // re-checked here instead.
                if (channel?.synchronizationStatus == Channel.SynchronizationStatus.FAILED)
                    checkReadyStatus()
            }
        })
    }

    /**
     * Add a new channel
     *
     * @param chatClient the twilio chat client instance
     * @param channel the channel to be added
     * @param roomStructureKey the roomStructure key
     */
    override fun addChannel(chatClient: TwilioChatClient, channel: Channel, roomStructureKey: String) = IO {
        ChatCommunicationCenter.instance?.logger?.debug(4096, message = "$TAG | new channel creation successful for channel: $roomStructureKey")

        // The channel is stored before the listener is attached, so it is already in the online
        // map when the sync finishes.
        storeChannel(channel)

        channel.addListener(object : ChannelSyncListener() {
            override fun onSyncronizationFinished(channel: Channel) {
                channelSynced(channel)
            }
        })
    }

    /**
     * Add user to channel
     *
     * @param alias
     * @param roomStructureKey the roomStructure key
     */
    override fun addUserToChannel(alias: String, roomStructureKey: String) {
        chatDbChannels?.get(roomStructureKey)?.let {
            val user = UserAliasHolder(alias)
            // The double-bang throws if the db channel has not been given an id by insertChannel
            // yet.
            val userChannelKey = UserChannelKey(user.userAlias, it.id!!)
            channelAndUsersDao.insertUser(user)
            channelAndUsersDao.insertChannelAndUsers(userChannelKey)
        }
    }

    /**
     * Apply persistence strategy.
     */
    override fun applyPersistenceStrategy(alias: String, roomStructureKey: String, persistenceStrategyOnChatClosed: PersistenceStrategyOnChatClosed, callback: Runnable) {
        // Only DELETE_ALL_MESSAGES does anything; for any other strategy the callback is never
        // run. The key is recorded first so the deletion can be retried later.
        if (persistenceStrategyOnChatClosed == PersistenceStrategyOnChatClosed.DELETE_ALL_MESSAGES) {
            setChannelToBeDeleted(roomStructureKey)
            deleteChannel(roomStructureKey, callback)
        }
    }

    @Suppress("DEPRECATION")
    fun checkChannelsToBeDeleted() {
        val preferences = ChatPreferencesManager
        // Each pending key goes through deleteChannel. A key that has no remote channel is added
        // back to the set by setChannelToBeDeleted, so it is retried on the next check.
        preferences.getStringSetOrNull("channels_to_be_deleted", emptySet())?.forEach { deleteChannel(it, null) }
        preferences.commit()
    }

    /**
     * Delete channel from server
     *
     * @param roomStructureKey the channel key
     * @param callback callback invoked after a successful channel deletion
     */
    override fun deleteChannel(roomStructureKey: String, callback: Runnable?) {
        ChatCommunicationCenter.instance?.logger?.info(4096, message = "$TAG | Destroying channel ...")
        ChatCommunicationCenter.instance?.logger?.debug(4096, message = "$TAG | Destroying channel $roomStructureKey")

        val remoteChannel = channels?.get(roomStructureKey)
        // Without an online channel the deletion is deferred to the persisted
        // "channels_to_be_deleted" set. checkChannelsToBeDeleted retries it once the repository
        // has remote channels.
        if (remoteChannel != null) deleteChannel(remoteChannel, callback)
        else setChannelToBeDeleted(roomStructureKey)
    }

    /**
     * Dispose the instance
     *
     * @param chatClient the twilio chat client instance
     */
    override fun dispose(chatClient: TwilioChatClient) {
        // Pausing first moves the state to STOPPED, so queued IO work returns early before the
        // maps are reset.
        pause()
        chatClient.channels?.subscribedChannels?.forEach { it.removeAllListeners() }
        IO {
            chatDbChannels?.clear()
            chatDbChannels = null
            // UNINITIALIZED is set after the db map is dropped.
            changeState(PrivatorChannelRepositoryState.UNINITIALIZED)
        }
    }

    /**
     * Generate a room structure key
     *
     * @param myAlias the user alias
     * @param others other aliases
     * @return return the room structure
     */
    override fun generateRoomStructureKey(myAlias: String, vararg others: String): String {
        val aliases = ArrayList<String>()
        aliases.add(myAlias)
        others.forEach { aliases.add(it) }
        // Sorting makes the key independent of argument order. For example, ("carol", "alice",
        // "bob") gives "alice#bob#carol".
        aliases.sort()

        return TextUtils.join("#", aliases)
    }

    /**
     * Get the room structure key from a channel
     *
     * @param channel the channel to be parsed
     * @return roomStructureKey
     */
    override fun getRoomStructureKeyForChannel(channel: Channel): String? {
        var roomStructureKey: String? = null
        try {
            // Reading uniqueName may throw; that is treated like a missing name.
            roomStructureKey = channel.uniqueName
        } catch (e: Throwable) {
        }

        if (roomStructureKey.isNullOrBlank())
            // The fallback builds the key from the members other than me. It returns null when the
            // member list is unavailable.
            roomStructureKey = channel.members?.membersList?.filter { it.identity != ChatClient.instance?.myAlias }?.map { it.identity }?.let {
                generateRoomStructureKey(ChatClient.instance?.myAlias!!, *it.toTypedArray())
            } ?: return null

        return roomStructureKey
    }

    /**
     * Check if DB channel does exist
     *
     * @param roomStructureKey the room structure key
     * @return Boolean
     */
    override fun hasDbChannel(roomStructureKey: String) = chatDbChannels?.containsKey(roomStructureKey) == true

    /**
     * Check if remote channel is active
     *
     * @param roomStructureKey the room structure key
     * @return Boolean
     */
    override fun hasOnlineChannel(roomStructureKey: String) = channels?.containsKey(roomStructureKey) == true

    /**
     * Make channel repository go offline
     */
    override fun offline() {
        if (state == PrivatorChannelRepositoryState.STOPPED) return
        // Going offline drops the whole remote map; retrieveChannels builds a new one.
        channels = null
        changeState(PrivatorChannelRepositoryState.OFFLINE)
    }

    /**
     * Pause this repository
     */
    override fun pause() {
        offline()
        // offline() must run before the switch to STOPPED, because offline() returns early once
        // the state is STOPPED and would then keep the remote map.
        changeState(PrivatorChannelRepositoryState.STOPPED)
    }

    /**
     * Resume the repository
     */
    override fun resume() {
        if (state != PrivatorChannelRepositoryState.STOPPED &&
            !(state == PrivatorChannelRepositoryState.UNINITIALIZED && chatDbChannels == null)) return

        // When chatDbChannels is null, the db channels are loaded again. Otherwise the repository
        // goes back to OFFLINE with the map it already has.
        if (chatDbChannels == null) retrieveDbChannels() // If we did dispose()
        else changeState(PrivatorChannelRepositoryState.OFFLINE)
    }

    /**
     * Retrieve channels
     *
     * @param chatClient the client instance
     */
    override fun retrieveChannels(chatClient: TwilioChatClient) = IO {
        if (state == PrivatorChannelRepositoryState.STOPPED || state == PrivatorChannelRepositoryState.ONLINE) return@IO

        // ONLINE is set before any work, so a second call while this one runs hits the guard above
        // and returns.
        changeState(PrivatorChannelRepositoryState.ONLINE)

        // Clear any existing channels
        channels = HashMap()

        val list = chatClient.channels?.subscribedChannels
        if (list == null) {
            changeState(PrivatorChannelRepositoryState.OFFLINE)
            return@IO
        }

        list.forEach { joinChannel(chatClient, it) }
        // sids of the subscribed channels
        val channelIds = list.map { it.sid }

        chatDbChannels?.forEach {
            // A db channel without a server id is requested from the server with the first linked
            // user. A channel with no linked user is only logged.
            if (it.value.serverId.isNullOrBlank()) {
                val dbUsers = channelAndUsersDao.getChannelsAndUsersByChannelId(it.value.id ?: -1L)
                if (dbUsers.isEmpty()) ChatCommunicationCenter.instance?.logger?.error(4096, message = "$TAG | unable to retrieve any dbUser for dbChannel: ${it.value.localId}")
                else ChatClient.getInstance()?.myAlias?.let {myAlias ->
                    ChatRequestManager.createChat(myAlias, dbUsers[0].userAlias, object : ChatCreatedListener {
                        override fun onChatCreated(roomStructureKey: String) {
                            ChatCommunicationCenter.instance?.logger?.verbose(4096, message = "$TAG | new chat created for ${ChatClient.getInstance()?.myAlias} and channel $roomStructureKey remotely ...")
                        }
                        override fun onChatCreatedError(throwable: Throwable) {
                            ChatCommunicationCenter.instance?.logger?.error(4096, message = "$TAG | unable to retrieve channel ${it.value.localId} with error: ${throwable.message}")
                        }
                    })
                }

                // iterate to the next db channel
                return@forEach
            }

            // Remove db channels whose server id is no longer among the subscribed ones
            if (channelIds.isNotEmpty()) {
                // When no channel is subscribed, no db channel is removed.
                if (!channelIds.contains(it.value.serverId)) removeChannelFromDB(it.value.localId, null)
            }
        }

        // For an empty subscription list the state was already set to ONLINE above, so this only
        // has an effect if the state changed in between.
        if (list.isEmpty()) changeState(PrivatorChannelRepositoryState.ONLINE)
    }

    /**
     * Store channel
     *
     * @param channel the channel to be stored
     */
    override fun storeChannel(channel: Channel) {
        var roomStructureKey: String? = null
        try {
            roomStructureKey = channel.uniqueName
        } catch (ex: Throwable) {
            // If uniqueName throws, the key is derived from the members instead.
            roomStructureKey = getRoomStructureKeyForChannel(channel)
        }
        if (roomStructureKey.isNullOrBlank()) roomStructureKey = getRoomStructureKeyForChannel(channel)

        // A channel with no derivable key is neither kept online nor stored.
        if (roomStructureKey != null) {
            if (channels == null) channels = HashMap()

            channels?.put(roomStructureKey, channel)

            // The db channel's local id is the room structure key.
            val dbChannel = ChatDbChannel(roomStructureKey, false, "")

            dbChannel.serverId = channel.sid

            val key: String = roomStructureKey
            storeDbChannel(dbChannel) { _ ->
                key.split("#").filter { alias -> alias != ChatClient.instance?.myAlias }.forEach { alias -> addUserToChannel(alias, key) }
            }
        }
    }

    /**
     * Store db channel
     *
     * @param chatDbChannel the db channel to be stored
     * @param runnable the callback invoked when channel has been stored to db
     */
    override fun storeDbChannel(chatDbChannel: ChatDbChannel, runnable: ((Long) -> Unit)?) = IO {
        val dbChannel = channelsDao.getChannelByLocalId(chatDbChannel.localId)
        // A row is inserted only when none exists for this local id. insertChannel's return value
        // becomes the object's id.
        if (dbChannel == null) chatDbChannel.id = channelsDao.insertChannel(chatDbChannel)
        else if (dbChannel.serverId.isNullOrBlank() && !chatDbChannel.serverId.isNullOrBlank()) {
            dbChannel.serverId = chatDbChannel.serverId
            channelsDao.updateChannel(dbChannel)
            chatDbChannels?.get(chatDbChannel.localId)?.serverId = chatDbChannel.serverId
        }
        // An existing map entry for this local id is kept, not replaced.
        if (!chatDbChannels!!.containsKey(chatDbChannel.localId)) chatDbChannels!![chatDbChannel.localId] = chatDbChannel

        ChatCommunicationCenter.instance?.logger?.verbose(4096, message = "$TAG | saved channel ${chatDbChannel.localId} to db ...")

        (ChatClient.instance as ChatClient).applicationContext.get()?.let { context ->
            chatDbChannel.localId.split("#").firstOrNull {
                it != (ChatClient.instance as ChatClient).myAlias
            }?.let { alias ->
                val user = UserAliasHolder(alias)
                PrivatorChatDatabase.getDatabase(context)?.channelUserDao()!!.insertUser(user)
                ChatCommunicationCenter.instance?.logger?.verbose(4096, message = "$TAG | saved user $alias to db ...")
                // The id is read from the map entry, which may be an earlier object for the same
                // local id rather than chatDbChannel. The double-bang throws if that entry has no
                // id yet.
                val userChannelKey = UserChannelKey(user.userAlias, chatDbChannels!![chatDbChannel.localId]!!.id!!)
                PrivatorChatDatabase.getDatabase(context)?.channelUserDao()!!.insertChannelAndUsers(userChannelKey)
                ChatCommunicationCenter.instance?.logger?.verbose(4096, message = "$TAG | saved relationship between user $alias and channel ${chatDbChannel.localId} to db ...")
                // The callback gets the id of the row already in the database, or the id just
                // assigned by insertChannel. It only runs when the context is still alive and the
                // key holds an alias other than mine, so a key made only of my alias never invokes
                // it.
                runnable?.invoke(dbChannel?.id ?: chatDbChannel.id!!)
            }
        }
    }

    /**
     * Update channel on db
     *
     * @param chatDbChannel the db channel to be updated
     */
    override fun updateDbChannel(chatDbChannel: ChatDbChannel) = IO {
        if (state == PrivatorChannelRepositoryState.STOPPED) return@IO
        channelsDao.updateChannel(chatDbChannel)
    }

    /**
     * Delete channel from server
     *
     * @param channel the channel to be destroyed
     * @param callback callback invoked after a successful channel deletion
     */
    override fun deleteChannel(channel: Channel, callback: Runnable?) {
        ChatCommunicationCenter.instance?.logger?.info(4096, message = "$TAG | Destroying channel ...")
        ChatCommunicationCenter.instance?.logger?.debug(4096, message = "$TAG | Destroying channel ${channel.sid}")

        // The double-bang throws when no key can be derived from the channel.
        val roomStructureKey = getRoomStructureKeyForChannel(channel)!!

        // The db removal is queued on IO, while the remote destroy starts immediately.
        removeChannelFromDB(roomStructureKey, callback)
        removeChannelFromRemote(roomStructureKey, channel, callback)
    }
}
