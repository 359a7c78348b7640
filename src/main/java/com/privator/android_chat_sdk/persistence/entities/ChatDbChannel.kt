package com.privator.android_chat_sdk.persistence.entities

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Class that embeds data for channels
 *
 * @param localId
 * @param group
 * @param name
 */
class ChatDbChannel(
        @SerializedName("local_id") var localId: String,
        group: Boolean,
        name: String) : Serializable {

    /**
     * id is null until the channel is stored; lastConsumptionMessageIndex starts at 0.
     */
    var id: Long? = null

    /**
     * Gson reads and writes these fields under the snake_case keys given here.
     */
    @SerializedName("server_id")
    var serverId: String? = null

    @SerializedName("last_consumption_message_index")
    var lastConsumptionMessageIndex: Long = 0

    @SerializedName("group")
    var group: Boolean? = group

    @SerializedName("name")
    var name: String? = name

    /**
     * get a string that represents the class
     *
     * @return clazz string
     */
    override fun toString(): String {
        // id is left out of this text.
        return "ChatDbChannel(" +
                "server_id='$serverId', " +
                "local_id='$localId', " +
                "group='$group', " +
                "name='$name' " +
                "last_consumption_message_index=$lastConsumptionMessageIndex )"
    }
}
