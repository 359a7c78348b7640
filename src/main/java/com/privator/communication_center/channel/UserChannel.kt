/*
 * Channel specialised to CallObserver2 observers, held in a CallObserverCollection.
 */
package com.privator.communication_center.channel

import com.privator.communication_center.call_events.CallObserver2
import com.privator.communication_center.call_events.CallObserverCollection

interface UserChannel : Channel<CallObserver2, CallObserverCollection>
