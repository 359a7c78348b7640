/*
 * Turns a JSON signaling message into the matching AbstractHandshakeMessage subclass by reading
 * its "type" field and passing the same JSON back to the Gson context with that concrete class.
 */
package com.privator.core_av.utils.gson

import com.privator.core_av.networking.internal.models.AbstractHandshakeMessage
import com.privator.core_av.networking.internal.models.AnswerHandshakeMessage
import com.privator.core_av.networking.internal.models.CandidateHandshakeMessage
import com.privator.core_av.networking.internal.models.ManyToManyHandshakeMessage
import com.privator.core_av.networking.internal.models.OfferHandshakeMessage
import com.privator.core_av.networking.internal.models.QualityHandshakeMessage
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

internal class AbstractSignalingMessageDeserializer : JsonDeserializer<AbstractHandshakeMessage> {

    /**
     * Returns null when json or context is null; "offer", "answer", "candidate" and "updatestream"
     * each select their own class, while any other value or a missing "type" field falls through
     * to ManyToManyHandshakeMessage.
     */
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): AbstractHandshakeMessage? {
        // asJsonObject throws if the element is not a JSON object, so arrays and primitives are
        // rejected here.
        val jsonObject = json?.asJsonObject
        val type = jsonObject?.get("type")?.asString

        return when (type) {
            "offer" -> context?.deserialize<OfferHandshakeMessage>(json, OfferHandshakeMessage::class.java)
            "answer" -> context?.deserialize<AnswerHandshakeMessage>(json, AnswerHandshakeMessage::class.java)
            "candidate" -> context?.deserialize<CandidateHandshakeMessage>(json, CandidateHandshakeMessage::class.java)
            "updatestream" -> context?.deserialize<QualityHandshakeMessage>(json, QualityHandshakeMessage::class.java)
            else -> context?.deserialize<ManyToManyHandshakeMessage>(json, ManyToManyHandshakeMessage::class.java)
        }
    }
}
