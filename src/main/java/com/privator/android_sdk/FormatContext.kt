package com.privator.android_sdk

/**@suppress*/
internal class FormatContext(val component: PrivatorComponent, val isNotification: Boolean) {}
