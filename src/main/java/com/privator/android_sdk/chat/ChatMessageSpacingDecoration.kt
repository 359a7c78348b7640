/*
 * Sets the spacing above and below each chat row. The gap above a row is small when the next
 * adapter row has the same author and large otherwise, and the first row gets extra space below.
 */
package com.privator.android_sdk.chat

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.privator.android_chat_sdk.adapters.ChatAdapter
import com.privator.android_chat_sdk.persistence.entities.ChatMessage
import com.privator.sdk_design.extensions.dp2px

/**
 * Chat message view decoration
 */
class ChatMessageSpacingDecoration : RecyclerView.ItemDecoration() {


    /**
     * Get item offsets
     *
     * @param outRect
     * @param view
     * @param parent
     * @param state
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        outRect.bottom = 0
        outRect.top = view.context.dp2px(4f)

        val adapter = parent.adapter as ChatAdapter

        val currentPosition = parent.getChildAdapterPosition(view)

        val incomingChatMessage: ChatMessage? = adapter.getItemForPosition(currentPosition)

        // A null item keeps the defaults set above: a 4 dp top and a zero bottom.
        if (incomingChatMessage == null) return

        if (currentPosition == 0)
            outRect.bottom = view.context.dp2px(16f)

        if (currentPosition == adapter.itemCount - 1)
            outRect.top = view.context.dp2px(16f)

        // With fewer than two items, the end-of-list offsets set above are final.
        if ((parent.adapter as ChatAdapter).itemCount < 2) return

        val nextPosition = currentPosition + 1

        // messages of the same author are kept closer together
        val nextIncomingChatMessage: ChatMessage? = adapter.getItemForPosition(nextPosition)
        // This replaces the top offset set for the last row. For example, authors A, A, B give the
        // first row a 4 dp top and the second row a 16 dp top.
        if (nextIncomingChatMessage != null && nextIncomingChatMessage.author == incomingChatMessage.author)
            outRect.top = view.context.dp2px(4f)
        else
            outRect.top = view.context.dp2px(16f)
    }
}
