package com.privator.core_av.room.exceptions

/**
 * Thrown during the room token creation/retrieval
 *
 * @param message A message describing the exception
 *
 */
class RoomTokenException internal constructor(
        message: String
) : Throwable(message)
