package com.privator.sdk_design.utils.item_adapter_animators

/**
 * The item animator of com.mikepenz:itemanimators, under the name this package uses.
 */
typealias DefaultAnimator<T> = com.mikepenz.itemanimators.DefaultAnimator<T>
