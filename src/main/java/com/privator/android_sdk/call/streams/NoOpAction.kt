package com.privator.android_sdk.call.streams

/** Function that does nothing. */
internal object NoOpAction : () -> Unit {
    /**
     * Stateless singleton: serves as a () -> Unit default without allocating.
     */
    override fun invoke() = Unit
}
