/*
 * Collects event-name strings, mostly under a "room:" prefix, plus one under "client:" and a
 * protocol version string. As const vals they are inlined wherever they are used, so changing one
 * requires rebuilding every module that depends on it.
 */
package com.privator.communication_center.call.dial

internal object RoomEvents {

    const val CREATE_ROOM = "room:create"
    const val DIAL_DECLINE = "room:dial_decline"
    const val DIAL_STOP = "room:dial_stop"
    const val DIAL_ANSWER = "room:dial_answer"
    const val JOIN_URL = "room:join_url"
    const val ROOM_DELETED = "room:deleted"

    const val DIAL_STOPPED = "room:dial_stopped"
    const val DIAL_ANSWERED = "room:dial_answered"
    const val DIAL_DECLINED = "room:dial_declined"
    const val DIAL_INCOMING = "room:dial_incoming"
    const val PARTICIPANT_STATUS_CHANGED = "room:participant_status_changed"

    // upgrade events
    const val UPGRADE_VIDEO = "room:upgrade_video"
    const val VIDEO_UPGRADED = "room:video_upgraded"

    //getting active calls
    const val ACTIVE_CALLS = "room:active_calls"
    const val GET_ACTIVE_CALLS_LIST = "room:get_active_calls_list"

    const val END_OF_SUPPORT = "client:endOfSupport"
    /**
     * Held as dotted text; nothing in this object parses or compares it.
     */
    const val PROTOCOL_VERSION = "1.0.0"
}
