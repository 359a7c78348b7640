/*
 * Reports whether the running process and its user have been granted a permission.
 */
package com.privator.android_common.extensions

import android.content.Context
import android.content.pm.PackageManager
import android.os.Process

fun Context.hasPermission(permission: String) = checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED
