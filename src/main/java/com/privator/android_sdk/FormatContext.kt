package com.privator.android_sdk

/**@suppress*/
class FormatContext(val component: PrivatorComponent, val isNotification: Boolean) {}
