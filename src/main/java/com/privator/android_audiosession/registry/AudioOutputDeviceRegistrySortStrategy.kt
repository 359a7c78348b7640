/*
 * Single-method sort strategy for output devices, so a lambda can implement it.
 */
package com.privator.android_audiosession.registry

import com.privator.android_audiosession.model.AudioOutputDevice

fun interface AudioOutputDeviceRegistrySortStrategy: SortStrategy<AudioOutputDevice>
