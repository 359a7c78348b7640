package com.privator.android_sdk.file_sharing

import com.privator.android_sdk.module.PrivatorModule

/**
 * FileSharingModule interface.
 *
 *
 */
interface FileSharingModule : PrivatorModule {
    /**
     * Defines the name of the custom module
     *
     * @return <String> the name of the module
     */
    override val name get() = "FileSharingModule"
}
