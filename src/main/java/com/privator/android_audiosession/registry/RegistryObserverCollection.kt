package com.privator.android_audiosession.registry

import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_common.observer.ObserverCollection

/**
 * An observer collection for registry observers
 */
interface RegistryObserverCollection : ObserverCollection<RegistryObserver<AudioOutputDevice>>,
    RegistryObserver<AudioOutputDevice>
