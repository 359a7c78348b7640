/*
 * Binds a list row that shows a day label formatted from a message's listing timestamp.
 */
package com.privator.android_chat_sdk.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.privator.android_chat_sdk.R
import com.privator.android_chat_sdk.persistence.entities.ChatMessage
import com.privator.android_chat_sdk.utils.ChatDateFormatter
import com.google.android.material.textview.MaterialTextView

internal class TimestampViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * item view
     */
    val view: View
        get() = itemView

    /**
     * bind timestamp
     *
     * @param chatMessage
     */
    fun bindTimestamp(chatMessage: ChatMessage?) {
        chatMessage ?: return
        // The label view is looked up on every bind. If the layout has no privator_chat_timestamp
        // view, nothing is set.
        itemView.findViewById<MaterialTextView>(R.id.privator_chat_timestamp)?.text = ChatDateFormatter.instance.formatDayLabel(itemView.context, chatMessage.timestampForMessageListing)
    }
}
