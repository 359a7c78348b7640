/*
 * Subclassing TypeToken keeps the full ArrayList<PublishedStreamDescription> type available to
 * Gson despite generic erasure.
 */
package app.networking.callbacks

import com.privator.core_av.networking.internal.models.PublishedStreamDescription
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

internal class PublishedStreamListTypeToken: TypeToken<ArrayList<PublishedStreamDescription>?>()
