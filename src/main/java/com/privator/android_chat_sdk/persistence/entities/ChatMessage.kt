package com.privator.android_chat_sdk.persistence.entities

import com.privator.android_chat_sdk.ChatClient
import com.privator.android_chat_sdk.utils.ChatDateFormatter
import com.twilio.chat.Message

import java.io.Serializable
import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

/**
 * Class that embeds a chat message value
 *
 * @param twilioMessage
 */
class ChatMessage() : Serializable {

    /**
     * id and insertionTimestamp stay null until assigned; messageIndex and channelRef use -1 for
     * unset.
     */
    var id: Long? = null
    var insertionTimestamp: Long? = null
    var messageSid: String = ""
    var type: String = ""
    var messageBody: String = ""
    var messageIndex: Long = -1
    var author: String = ""
    var attributes: String = "{}"

    var channelRef: Long = -1
    var timestamp: Long? = null
    var hasMedia: Boolean = false

    constructor(twilioMessage: Message) : this() {
        // String templates turn a null value into the text "null", not "", so equals sees it as a
        // real sid.
        messageSid = "${twilioMessage.sid}"
        type = "${twilioMessage.type}"
        // Unparsable dates, including the text "null", fall back to the current time.
        timestamp = ChatDateFormatter.parseIso8601ToMillis(tstamp = "${twilioMessage.dateCreated}")
        messageIndex = twilioMessage.messageIndex.toLong()
        author = "${twilioMessage.author}"
        // Without a body, the attachment's file_name is shown; if attributes are null too, this
        // becomes "null".
        messageBody = "${twilioMessage.messageBody ?: twilioMessage.attributes?.optString("file_name", "")}"
        hasMedia = twilioMessage.hasMedia()
        attributes = twilioMessage.attributes?.toString() ?: "{}"
    }

    /**
     * equal to override
     *
     * @param other
     * @return
     */
    override fun equals(other: Any?): Boolean {
        // Messages that both have a non-empty sid compare by sid; otherwise they compare by
        // timestampOrInsertionTimestamp.
        return when {
            other === this -> true
            (other as? ChatMessage)?.messageSid ?: "" != "" && messageSid != "" -> (other as? ChatMessage)?.messageSid == messageSid
            else -> (other as? ChatMessage)?.timestampOrInsertionTimestamp == timestampOrInsertionTimestamp
        }
    }

    /**
     * get attributes as a JSONObject
     *
     * @return
     */
    val attributesAsJSONObject: JSONObject get() {
        return JSONObject(attributes)
    }

    /**
     * get timestamp of message or message insertion timestamp
     *
     * @return
     */
    val timestampForMessageListing: Long get() {
        val cal = Calendar.getInstance(Locale.getDefault())

        // optLong returns 0 for a missing key, so 0 means no pending insertion for the current
        // alias.
        val tmpInsertion = attributesAsJSONObject.optLong("pending_insertion_" + ChatClient.getInstance().myAlias)

        var timestampToShow: Long? = if (tmpInsertion != 0L) tmpInsertion else insertionTimestamp
        // The server timestamp wins here, then pending insertion, then insertionTimestamp, then
        // -1. Example: timestamp null, no pending key, insertionTimestamp 1000 gives 1000.
        timestampToShow = this.timestamp ?: timestampToShow ?: -1

        cal.timeInMillis = timestampToShow
        return cal.timeInMillis
    }


    /**
     * get timestamp of message or message insertion timestamp
     *
     * @return
     */
    val timestampOrInsertionTimestamp: Long get() {
        val cal = Calendar.getInstance(Locale.getDefault())
        val tmpInsertion = attributesAsJSONObject.optLong("pending_insertion_" + ChatClient.getInstance().myAlias)

        // Reverse precedence from timestampForMessageListing: pending insertion, then
        // insertionTimestamp, then timestamp, then -1.
        var realTimestamp: Long? = if (tmpInsertion != 0L) tmpInsertion else insertionTimestamp
        realTimestamp = realTimestamp ?: timestamp ?: -1

        cal.timeInMillis = realTimestamp
        return cal.timeInMillis
    }

    /**
     * check if is it a valid chat message with type "text, image, file.."
     *
     * return if is a valid Chat Message to show to the user
     */
    fun isChatValidMessage(): Boolean {
        // These types are list placeholder rows, not user messages.
        return type != "timestamp" && type != "empty_loader" && type != "before_loader"
    }

    /**
     * get the class hash
     *
     * @return hash value
     */
    override fun hashCode(): Int {
        // Only messageSid is hashed, as equals ignores body, attributes and the other fields.
        return messageSid.hashCode()
    }
}
