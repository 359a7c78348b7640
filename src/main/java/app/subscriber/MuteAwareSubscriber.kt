/*
 * Combines the subscriber contract and its operations into one internal type.
 */
package app.subscriber

import com.privator.core_av.subscriber.Subscriber
import com.privator.core_av.subscriber.SubscriberOperations

internal interface MuteAwareSubscriber : Subscriber, SubscriberOperations
