package com.privator.core_av.publisher

/**
 * Represents the current state of the Publisher object during its lifetime
 */
enum class PublisherState {
    /**
     * The publisher is not published.
     */
    UN_PUBLISHED,

    /**
     * The publisher is being published and has not notified success or error yet.
     */
    PUBLISHING,

    /**
     * The publisher is published.
     */
    PUBLISHED,

    /**
     * The publisher is being unpublished.
     */
    UN_PUBLISHING,

    /**
     * The publisher has been disposed.
     */
    DISPOSED,

    /**
     * The publisher has failed.
     */
    FAILED
}
