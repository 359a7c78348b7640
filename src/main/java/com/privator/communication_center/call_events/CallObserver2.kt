/*
 * Callbacks for call events: a room token arriving, a call error, and users joining or leaving by
 * alias.
 */
package com.privator.communication_center.call_events

import com.privator.communication_center.channel.ChannelObserver
import com.privator.core_av.room.RoomToken

interface CallObserver2 : ChannelObserver {
    fun onCallCreated(roomToken: RoomToken)

    fun onCallError(exception: CallException2)

    fun onCallUserConnection(userAlias: String)

    fun onCallUserDisconnection(userAlias: String)
}
