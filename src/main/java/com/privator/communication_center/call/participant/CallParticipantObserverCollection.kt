package com.privator.communication_center.call.participant

import com.privator.android_common.observer.ObserverCollection

/**
 * [CallParticipantObserverCollection]
 */
interface CallParticipantObserverCollection : ObserverCollection<OnCallParticipantObserver>,
        OnCallParticipantObserver
