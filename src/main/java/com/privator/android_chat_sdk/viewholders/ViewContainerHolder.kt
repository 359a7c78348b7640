/*
 * Plain RecyclerView holder that exposes its item view as view and does no binding.
 */
package com.privator.android_chat_sdk.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ViewContainerHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * The container item view
     */
    val view: View
        get() = itemView
}
