package com.privator.android_audiosession.utils

import android.os.Build

/**
 * Helper method to detect Google Glass device
 */
fun isGoogleGlass(): Boolean = Build.DEVICE == "glass_v3"
