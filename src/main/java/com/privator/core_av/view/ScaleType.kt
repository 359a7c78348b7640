package com.privator.core_av.view

/**
 * Scale type for the view rendering.
 * FIT: fit the stream in the container
 * FILL: fill the container with the stream
 * BALANCED: the balance mode.
 */
enum class ScaleType { FIT, FILL, BALANCED }
