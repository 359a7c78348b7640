package com.privator.communication_center.call

import com.privator.android_common.observer.ObserverCollection

/**
 * [CallCreationObserverCollection]
 */
interface CallCreationObserverCollection : ObserverCollection<OnCallCreationObserver>,
        OnCallCreationObserver
