package com.privator.communication_center.call.dial

import com.privator.android_common.observer.ObserverCollection

/**@suppress**/
interface IncomingCallObservers : ObserverCollection<IncomingCallListener>, IncomingCallListener
