/*
 * Shows the message list of a ChannelMessagePager as RecyclerView chat rows, one row per
 * ChatMessage in that list. The row count is cached and is refreshed, under the pager's lock, by
 * an observer the adapter registers on itself, so the count changes only when a change is
 * announced. Network states add a placeholder ChatMessage to the end of the pager's list or take
 * one out again, and the view type comes from the message type and from whether the author is the
 * logged user. bind must run before any call that reads dataSource.
 */
package com.privator.android_chat_sdk.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privator.android_chat_sdk.messages.ChannelMessagePager
import com.privator.android_chat_sdk.networking.NetworkState
import com.privator.android_chat_sdk.persistence.entities.ChatMessage
import com.privator.android_chat_sdk.utils.optStringOrNull
import com.privator.android_chat_sdk.viewholders.MessageViewHolder
import com.privator.android_chat_sdk.viewholders.TextMessageViewHolder
import com.privator.android_chat_sdk.viewholders.TimestampViewHolder
import com.privator.android_chat_sdk.viewholders.ViewContainerHolder
import com.privator.sdk_design.R
import com.privator.sdk_design.chat.layout.PrivatorChatTextMessageLayout
import com.privator.sdk_design.extensions.dp2px

/**
 * loggedUserAlias is compared with each message's author to choose between the "mine" and "other"
 * text styles.
 */
class ChatAdapter(private val loggedUserAlias: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val TAG = "ACME CHAT ADAPTER"

    lateinit var dataSource: ChannelMessagePager

    private var recyclerView: RecyclerView? = null

    private var smallPadding: Int = 0
    private var bigPadding: Int = 0

    private var lastConsumptionIndex: Long? = null

    /**
     * A non-null value means that placeholder row is in the pager's list, and that stops a second
     * placeholder from being added.
     */
    private var beforeLoaderItem: ChatMessage? = null
    private var emptyloaderItem: ChatMessage? = null

    private var networkState: NetworkState? = NetworkState.success()

    /**
     * Maps a file extension to a message kind: "jpg" and "png" give "image", and any other value
     * gives "text".
     */
    private fun getMessageType(ext: String): String {

        return when (ext) {
            "jpg", "png" -> "image"
            else -> "text"
        }
    }

    /**
     * True only while the state equals runningBefore, which makes the last row the loader row.
     */
    private fun hasExtraRow(): Boolean {
        return networkState != null && networkState == NetworkState.runningBefore()
    }

    /**
     * The row count as of the last change announced to the RecyclerView. The pager changes its list on the IO
     * thread, and a count that moves under a layout pass on the main thread breaks the RecyclerView.
     */
    private var count = 0

    init {
        setHasStableIds(true)
        // Every notification re-reads the list size under the lock, so the rows seen by a layout
        // pass match the last announced change.
        registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { count = synchronized(dataSource.lock) { dataSource.messages.size } }
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = onChanged()
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = onChanged()
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = onChanged()
        })
    }

    /**
     * Sets the lateinit dataSource, then asks for the loading state at once so that a placeholder
     * row appears before the first page arrives.
     */
    fun bind(dataSource: ChannelMessagePager) {

        this.dataSource = dataSource
        updateNetworkState(NetworkState.runningBefore())
    }

    fun dispose() {
        recyclerView = null
    }

    override fun getItemCount(): Int {
        return count
    }

    /**
     * A position outside the list returns null instead of throwing, for example -1, or a position
     * equal to the size.
     */
    fun getItemForPosition(position: Int): ChatMessage? =
        synchronized(dataSource.lock) { if (position > -1 && position < dataSource.messages.size) dataSource.messages[position] else null }

    /**
     * The last row always gets id -1, and so does a missing item. Other rows use messageIndex, or
     * timestampOrInsertionTimestamp when messageIndex is -1.
     */
    override fun getItemId(position: Int): Long =
        if (position < itemCount - 1) getItemForPosition(position)?.run {
            if (messageIndex != -1L) messageIndex else timestampOrInsertionTimestamp
        } ?: -1 else -1

    /**
     * Becomes true on the first success, and after that a loading state never adds the empty-state
     * row again.
     */
    private var hasLoaded: Boolean = false

    override fun getItemViewType(position: Int): Int {

        return when {
            // While the extra row is active, the last position is the loader, whatever item sits
            // there.
            hasExtraRow() && position == itemCount - 1 -> NETWORK_LOAD_TYPE
            else -> {
                val item = getItemForPosition(position) ?: return TEXT_TYPE_MINE
                when (item.type) {
                    TIMESTAMP_MESSAGES_KEY -> TIMESTAMP_TYPE
                    BEFORE_MESSAGES_LOADER_KEY -> NETWORK_LOAD_TYPE
                    EMPTY_LOADER_MESSAGE_KEY -> EMPTY_LOAD_TYPE
                    else -> {
                        // The view type depends only on the author. For example, an author equal
                        // to loggedUserAlias gives TEXT_TYPE_MINE whatever the extension is.
                        val type =
                            item.run { if (author == loggedUserAlias) TEXT_TYPE_MINE else TEXT_TYPE_OTHER }
                        when (item.attributesAsJSONObject.optStringOrNull("extension")?.let { getMessageType(it) }) {
                            TEXT_MESSAGES_KEY -> type
                            IMAGE_MESSAGES_KEY -> type
                            else -> type
                        }
                    }

                }
            }

        }
    }

    /**
     * A list that holds only rows failing isChatValidMessage counts as empty.
     */
    fun isEmpty() = synchronized(dataSource.lock) { !dataSource.messages.any { it.isChatValidMessage() } }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {

        this.recyclerView = recyclerView

        // Converts 16 dp and 4 dp to pixels for the current display.
        bigPadding = recyclerView.context.dp2px(16f)
        smallPadding = recyclerView.context.dp2px(4f)

        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // ViewContainerHolder rows show static layouts and need no data.
        when (holder) {
            is TextMessageViewHolder -> holder.layoutMessage(getItemForPosition(position))
            is ViewContainerHolder -> {
                /* no op */
            }
            is TimestampViewHolder -> holder.bindTimestamp(getItemForPosition(position))
        }
    }

    /**
     * The two text types share one layout class, and a ContextThemeWrapper gives each its own
     * style. An unknown view type throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            TEXT_TYPE_MINE -> TextMessageViewHolder(
                PrivatorChatTextMessageLayout(
                    ContextThemeWrapper(
                        parent.context,
                        R.style.PrivatorSDKDesign_ChatMessage_LoggedUser
                    )
                )
            )
            TEXT_TYPE_OTHER -> TextMessageViewHolder(
                PrivatorChatTextMessageLayout(
                    ContextThemeWrapper(
                        parent.context,
                        R.style.PrivatorSDKDesign_ChatMessage_OtherUser
                    )
                )
            )
            TIMESTAMP_TYPE -> TimestampViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.privator_chat_timestamp_message_item,
                    parent,
                    false
                )
            )
            NETWORK_LOAD_TYPE -> ViewContainerHolder(
                LayoutInflater.from(
                    parent.context
                ).inflate(R.layout.privator_widget_chat_network_state_item, parent, false)
            )
            EMPTY_LOAD_TYPE -> ViewContainerHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.privator_widget_chat_empty_state_item,
                    parent,
                    false
                )
            )
            else -> throw IllegalArgumentException("unknown view type $viewType")
        }

    /**
     * A null or 0 index is ignored. The value is also stored on MessageViewHolder, so every holder
     * reads it, and all rows are redrawn only while the adapter is attached.
     */
    fun updateLastConsumptionTimestamp(lastConsumedMessageIndex: Long?) {
        if (lastConsumedMessageIndex == null || lastConsumedMessageIndex == 0L) return
        lastConsumptionIndex = lastConsumedMessageIndex
        MessageViewHolder.lastSeenMessageIndex = lastConsumedMessageIndex
        recyclerView?.let { notifyDataSetChanged() }
    }

    /**
     * Takes the pager's lock so that adding or removing a placeholder does not race the pager's IO
     * thread.
     */
    internal fun updateNetworkState(networkState: NetworkState?) = synchronized(dataSource.lock) { setNetworkState(networkState) }

    private fun setNetworkState(networkState: NetworkState?) {

        val emptyLoad = networkState == NetworkState.runningBefore()
        if (emptyLoad) {

            if (emptyloaderItem != null || beforeLoaderItem != null) return
            // If the list is empty and nothing has loaded yet, the empty-state row is added
            // instead, with no scroll.
            if (dataSource.messages.size == 0 && !hasLoaded) {
                emptyloaderItem = ChatMessage()
                emptyloaderItem!!.type = EMPTY_LOADER_MESSAGE_KEY
                dataSource.messages.add(emptyloaderItem!!)
                notifyDataSetChanged()
                return
            }

            // Otherwise the loader row goes to the end of the list. The observer updates count
            // during notifyDataSetChanged, so itemCount - 1 then points at the loader.
            beforeLoaderItem = ChatMessage()
            beforeLoaderItem!!.type = BEFORE_MESSAGES_LOADER_KEY
            dataSource.messages.add(beforeLoaderItem!!)
            notifyDataSetChanged()

            recyclerView?.stopScroll()
            (recyclerView?.layoutManager as LinearLayoutManager?)?.scrollToPosition(itemCount - 1)
            return
        }

        val dataLoad = networkState == NetworkState.success()
        if (dataLoad) {
            hasLoaded = true
            // Scans from the end and removes only the first placeholder it finds. For example,
            // with five rows and a loader at 4, row 4 is removed and row 3 is marked changed so
            // that it rebinds.
            for (position in dataSource.messages.size - 1 downTo 0) {
                if (dataSource.messages[position].type == BEFORE_MESSAGES_LOADER_KEY || dataSource.messages[position].type == EMPTY_LOADER_MESSAGE_KEY) {
                    dataSource.messages.removeAt(position)
                    notifyItemRemoved(position)
                    if (itemCount > 0 && position > 0) notifyItemChanged(position - 1)
                    break
                }
            }
            // Both references are cleared, so a later loading state can add a placeholder again.
            beforeLoaderItem = null
            emptyloaderItem = null
        }
    }

    /**
     * These view type ids are returned by getItemViewType and matched in onCreateViewHolder.
     */
    companion object {
        const val TIMESTAMP_TYPE = 0
        const val TEXT_TYPE_MINE = 1
        const val TEXT_TYPE_OTHER = 2
        const val NETWORK_LOAD_TYPE = 3
        const val EMPTY_LOAD_TYPE = 4
    }
}
