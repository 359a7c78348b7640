/*
 * Writes an AbstractHandshakeMessage to JSON by choosing the concrete subclass from its type
 * string and delegating to the Gson context, using the same type-to-class mapping as the
 * deserializer.
 */
package com.privator.core_av.utils.gson

import com.privator.core_av.networking.internal.models.AbstractHandshakeMessage
import com.privator.core_av.networking.internal.models.AnswerHandshakeMessage
import com.privator.core_av.networking.internal.models.CandidateHandshakeMessage
import com.privator.core_av.networking.internal.models.ManyToManyHandshakeMessage
import com.privator.core_av.networking.internal.models.OfferHandshakeMessage
import com.privator.core_av.networking.internal.models.QualityHandshakeMessage
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal class AbstractSignalingMessageSerializer : JsonSerializer<AbstractHandshakeMessage> {

    override fun serialize(src: AbstractHandshakeMessage, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        // Each cast assumes type agrees with the runtime class: a message whose type is "offer"
        // but which is another subclass throws ClassCastException, and any unknown type must be a
        // ManyToManyHandshakeMessage.
        return when (src.type) {
            "offer" -> context.serialize(src as OfferHandshakeMessage)
            "answer" -> context.serialize(src as AnswerHandshakeMessage)
            "candidate" -> context.serialize(src as CandidateHandshakeMessage)
            "updatestream" -> context.serialize(src as QualityHandshakeMessage)
            else -> context.serialize(src as ManyToManyHandshakeMessage)
        }
    }
}
