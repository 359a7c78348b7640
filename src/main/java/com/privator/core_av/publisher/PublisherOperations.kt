package com.privator.core_av.publisher

import com.privator.core_av.room.RoomInfo

/**
 * publish returns the Publisher for the local client; unpublish and dispose take no arguments.
 */
interface PublisherOperations {

    /**
     * Publish the capturer as a stream in the provided room info
     *
     * @param roomInfo see [RoomInfo]
     * @return the published publisher object representing the local client
     */
    fun publish(roomInfo: RoomInfo): Publisher

    /**
     * Releases publisher and internal resources.
     */
    fun dispose()

    /**
     * Unpublish publisher.
     */
    fun unpublish()
}
