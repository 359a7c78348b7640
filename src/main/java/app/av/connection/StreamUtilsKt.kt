/*
 * Converts between the SDK's Stream and the signalling-side PublishedStreamDescription, and checks
 * network connectivity. toStream rebuilds a remote Stream from a description's loosely typed
 * attributes. toPublishedStreamDescription and createPublishedStreamDescription go the other way,
 * and the latter also packs room and user data into the attributes that toStream reads back. Both
 * network checks share one helper that picks a lookup path by API level.
 */
package app.av.connection

import android.annotation.TargetApi
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.PublishedStreamDescription
import com.privator.core_av.networking.models.MuteStreamOption
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomType
import com.privator.core_av.room.RoomUser
import com.google.gson.JsonPrimitive
import com.google.gson.internal.LinkedTreeMap
import org.json.JSONObject

@Suppress("UNCHECKED_CAST")
fun toStream(publishedStream: PublishedStreamDescription): Stream {
    val coreAV = PrivatorCoreAV.getInstance()!! as PrivatorCoreAV
    // the user object may arrive either as a parsed map or as its raw value
    val userObject = publishedStream.attributes?.get("usrObj") as? LinkedTreeMap<String, Any>
    // A parsed map is re-serialised through JSONObject; otherwise the raw usrObj value, or
    // baseUser when usrObj is absent, is stringified for gson. With no attributes map, the
    // template yields the text "null", gson returns null, and an empty RoomUser is used instead.
    val user = coreAV.gson.fromJson(
            "${
            if (userObject == null)
                publishedStream.attributes?.get("usrObj") ?: publishedStream.attributes?.get("baseUser")
            else JSONObject(userObject)
            }", RoomUser::class.java)
            ?: RoomUser()

    // Because of the string template, a missing alias becomes the literal text "null" rather than
    // a Kotlin null.
    user.userAlias = "${publishedStream.attributes?.get("userAlias")}"
    // Either the name attribute or the description's own flag marks a screenshare; broadcast
    // likewise accepts the string attribute "true" or the flag.
    val screenshare = (publishedStream.attributes?.get("name")?.toString() == "screensharing") || publishedStream.screen
    val broadcast = publishedStream.attributes?.get("broadcast")?.toString() == "true" || publishedStream.broadcast

    val stream = Stream(true)
    // Throws if the description carries no id.
    stream.streamId = publishedStream.id!!
    stream.roomUser = user
    stream.isScreenshare = screenshare
    stream.isBroadcast = broadcast
    stream.setAudioMuted(publishedStream.audioMuted)
    stream.setVideoMuted(publishedStream.videoMuted)
    stream.attributes = publishedStream.attributes
    stream.hasAudio = publishedStream.hasAudio
    stream.hasVideo = publishedStream.hasVideo
    // Only whether data is present matters here, not its content.
    stream.hasData = publishedStream.data != null

    return stream
}

/**
 * Builds a minimal description in which the mute flags are set only when option is non-null and
 * otherwise keep the description's defaults.
 */
fun toPublishedStreamDescription(stream: Stream, option: MuteStreamOption?): PublishedStreamDescription {
    val description = PublishedStreamDescription()
    description.audio = JsonPrimitive(stream.hasAudio)
    description.video = JsonPrimitive(stream.hasVideo)
    description.id = stream.streamId
    description.screen = stream.isScreenshare
    description.broadcast = stream.isBroadcast
    if (option != null) {
        description.audioMuted = option.audio
        description.videoMuted = option.video
    }
    return description
}

/**
 * Builds the full description used when publishing, whose attributes are the ones toStream parses
 * on the receiving side.
 */
fun createPublishedStreamDescription(roomUser: RoomUser, stream: Stream, roomInfo: RoomInfo): PublishedStreamDescription {
    val coreAV = PrivatorCoreAV.getInstance()!! as PrivatorCoreAV
    val description = PublishedStreamDescription()
    description.id = stream.streamId
    // RELAY rooms get "p2p" and every other room type gets "erizo"; the same test below picks
    // "o2o" or "mtm" for the type attribute.
    description.state = if (roomInfo.roomType == RoomType.RELAY) "p2p" else "erizo"
    description.audio = JsonPrimitive(stream.hasAudio)
    description.video = JsonPrimitive(stream.hasVideo)
    description.audioMuted = stream.isAudioMuted
    description.videoMuted = stream.isVideoMuted
    description.screen = stream.isScreenshare
    description.broadcast = stream.isBroadcast
    // The user is serialised twice, under usrObj and userObj. Null room id and alias become empty
    // strings. Because name is fixed to "android", toStream sees these streams as screenshares
    // only through the screen flag.
    description.attributes = hashMapOf(
            "roomInfo" to (roomInfo.roomId ?: ""),
            "type" to if (roomInfo.roomType == RoomType.RELAY) "o2o" else "mtm",
            "name" to "android",
            "userAlias" to (roomUser.userAlias ?: ""),
            "usrObj" to coreAV.gson.toJson(roomUser),
            "userObj" to coreAV.gson.toJson(roomUser)
    )

    return description
}

@Suppress("DEPRECATION")
private fun isConnectedToType(context: Context, type: Int): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Below Lollipop, the deprecated per-type lookup is used; from Lollipop on, every network is
    // scanned instead.
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        manager.getNetworkInfo(type)?.isConnected == true
    } else isAnyNetworkOfTypeConnected(manager, type)
}

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
private fun isAnyNetworkOfTypeConnected(manager: ConnectivityManager, type: Int): Boolean {
    // Returns on the first connected network of the matching type; with no networks the result is
    // false.
    for (network in manager.allNetworks) {
        val info = manager.getNetworkInfo(network)
        if (info != null && info.type == type && info.isConnected) return true
    }
    return false
}

/**
 * True when a cellular network is connected.
 */
fun isMobileConnected(context: Context): Boolean {
    return isConnectedToType(context, ConnectivityManager.TYPE_MOBILE)
}

/**
 * True when a Wi-Fi network is connected.
 */
fun isWifiConnected(context: Context): Boolean {
    return isConnectedToType(context, ConnectivityManager.TYPE_WIFI)
}
