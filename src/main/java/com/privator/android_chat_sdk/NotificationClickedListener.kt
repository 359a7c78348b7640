package com.privator.android_chat_sdk

import com.privator.android_chat_sdk.model.ContactModel

/**
 * onNewMessageNotificationClicked is called when a new message notification is clicked
 */
interface NotificationClickedListener {

    /**
     * Called when a new message notification is clicked
     * @param roomStructureKey String channel alias key
     * @param contactModel ContactModel
     */
    fun onNewMessageNotificationClicked(roomStructureKey: String, contactModel: ContactModel)
}
