package com.privator.sdk_design.utils.item_adapter_animators

/**
 * A [DefaultAnimator] that starts adds right away and delays removes by half of the remove duration.
 */
class AlphaCrossFadeAnimator : DefaultAnimator<AlphaCrossFadeAnimator>() {
    /**
     * How long to wait before animating the next add operation.
     *
     * @return The duration to wait before animating the next add operation.
     */
    override fun getAddDelay(remove: Long, move: Long, change: Long): Long = 0

    /**
     * How long to wait before animating the next remove operation.
     *
     * @return The duration to wait before animating the next remove operation.
     */
    override fun getRemoveDelay(remove: Long, move: Long, change: Long): Long = remove / 2
}
