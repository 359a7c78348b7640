package app.av.connection

/**
 * The first argument an [AckWithTimeout] hands to its call when the server did not answer in time.
 */
class NoAck {
    override fun toString() = "NoAck"
}
