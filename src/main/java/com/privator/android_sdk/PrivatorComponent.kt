/*
 * Defines a component type that carries a name, with four singleton objects whose names match
 * their object names; FormatContext holds one of these as its component.
 */
package com.privator.android_sdk

/**@suppress*/
interface PrivatorComponent {
    /**
     * Each object below returns a constant string, so the name stays the same on every read.
     */
    val name: String

    object ChatComponent : PrivatorComponent {
        override val name = "ChatComponent"
    }

    object CallComponent : PrivatorComponent {
        override val name = "CallComponent"
    }

    object WhiteboardComponent : PrivatorComponent {
        override val name = "WhiteboardComponent"
    }

    object FileSharingComponent : PrivatorComponent {
        override val name = "FileSharingComponent"
    }
}
