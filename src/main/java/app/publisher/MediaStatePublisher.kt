package app.publisher

import com.privator.core_av.publisher.Publisher
import com.privator.core_av.publisher.PublisherOperations

/**
 * A [Publisher] that also exposes [PublisherOperations].
 */
interface MediaStatePublisher : Publisher, PublisherOperations
