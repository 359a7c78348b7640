package com.privator.android_sdk.call.streams

/** Int-accepting variant of [NoOpAction]. */
internal object NoOpIntAction : (Int) -> Unit {
    /**
     * Ignores position; one instance serves every (Int) -> Unit default.
     */
    override fun invoke(position: Int) = Unit
}
