package com.privator.core_av.room.exceptions

/**
 * Thrown by a room
 *
 * @param message A message describing the exception
 *
 */
class RoomException internal constructor(
        message: String
) : Throwable(message)
