/*
 * Narrows the registry observer to audio output devices, adding no members.
 */
package com.privator.android_audiosession.registry

import com.privator.android_audiosession.model.AudioOutputDevice

interface AudioOutputDeviceRegistryObserver: RegistryObserver<AudioOutputDevice>
