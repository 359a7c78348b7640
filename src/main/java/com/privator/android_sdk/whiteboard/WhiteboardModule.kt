/*
 * Declares a module type whose name defaults to "WhiteboardModule" unless overridden.
 */
package com.privator.android_sdk.whiteboard

import com.privator.android_sdk.module.PrivatorModule

interface WhiteboardModule : PrivatorModule {
    override val name: String
        get() = "WhiteboardModule"

}
