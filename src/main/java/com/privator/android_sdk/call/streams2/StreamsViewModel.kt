/*
 * Sorts the call's participant streams into a featured grid and a thumbnail strip, sized by a
 * layout mode, and pushes both to the UI through two LiveData. Room observer callbacks feed
 * streams in through addStream and take them out through findAndRemoveStream or the delayed
 * reconnect purge. placeStream picks each stream's position, then rebalanceStreams and
 * demoteExtraFeatured trim the featured list toward layoutMode.size. publishStreams splits the
 * featured list into primary and secondary lists, refreshes the id snapshots and emits.
 * featuredStreamIds and thumbnailStreamIds change only on publish or reset, so membership checks
 * made between publishes see the lists as they were at the last publish.
 */
package com.privator.android_sdk.call.streams2

import android.app.Application
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.badoo.mobile.util.WeakHandler
import com.privator.android_sdk.PrivatorSDK
import com.privator.android_sdk.call.model.ParticipantStream
import com.privator.android_sdk.call.model.ScreenSize
import com.privator.android_sdk.call.model.isMyStream
import com.privator.android_sdk.call.model.isMyUserStream
import com.privator.android_sdk.client.PrivatorSDKClient
import com.privator.android_sdk.utils.provider.UserDetails
import com.privator.communication_center.call.CallType
import com.privator.communication_center.call_client.CallClient
import com.privator.core_av.Stream
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.room.Room
import com.privator.core_av.room.RoomActor
import com.privator.core_av.room.RoomObserver
import com.privator.core_av.room.RoomState
import com.privator.core_av.subscriber.Subscriber
import com.privator.sdk_design.extensions.isTablet

internal class StreamsViewModel(application: Application, private val room: Room) : AndroidViewModel(application) {

    companion object {
        const val TAG = "StreamsViewModel"

        /**
         * Streams from other users are dropped once the room is still reconnecting after 3000 ms.
         */
        const val RECONNECT_DELAY_MS = (3 * 1000).toLong()
    }

    /**
     * An handler used to remove remote streams in case of prolonged reconnection
     */
    var handler: WeakHandler = WeakHandler(Looper.getMainLooper())

    /**
     * Every assignment rebuilds all placement through resetStreams, even if the value is
     * unchanged.
     */
    var layoutMode: ScreenSize = ScreenSize.FIXED_SINGLE
        set(value) {
            field = value
            resetStreams()
        }

    /**
     * Filled only by setUserDetails. Each key is a user alias.
     */
    private val userDetailsByAlias = HashMap<String, UserDetails>()
    /**
     * While true, placeStream adds no new non-screenshare stream to the featured list.
     * selectStream sets it, and it is cleared when the pinned stream is removed or replaced.
     */
    var manualFeatureLock = false

    /**
     * Livedata of the primary and secondary streams
     */
    var gridStreamsLiveData = MutableLiveData<Pair<List<ParticipantStream>, List<ParticipantStream>>>()

    /**
     * Livedata of the thumbnail streams
     */
    var thumbnailStreamsLiveData = MutableLiveData<List<ParticipantStream>>()

    /**
     * List of featured streams, used to show primary streams
     */
    val featuredStreams = mutableListOf<ParticipantStream>()

    /**
     * List of primary streams
     */
    val primaryStreams = mutableListOf<ParticipantStream>()

    /**
     * List of secondary streams
     */
    val secondaryStreams = mutableListOf<ParticipantStream>()

    /**
     * List of thumbnail streams
     */
    var thumbnailStreams = mutableListOf<ParticipantStream>()

    /**
     * List of stream ids that are present in featured stream list
     */
    var featuredStreamIds = listOf<String>()

    /**
     * List of stream ids that are present in thumbnail stream list
     */
    var thumbnailStreamIds = listOf<String>()

    /**
     * All user streams available in the call
     */
    var allUserStreams = mutableListOf<ParticipantStream>()

    /**
     * Currently pinned stream
     */
    var pinnedStream: ParticipantStream? = null

    /**
     * The observer used to listen to room events
     */
    var roomObserver: RoomObserver = object : RoomObserver {

        override fun onRoomStateChanged(roomState: RoomState) {}

        // Entering and leaving the room both wipe every list and cancel a pending reconnect purge.
        override fun onRoomExit() {
            resetAll()
        }

        override fun onRoomEnter() {
            resetAll()
        }

        override fun onRoomError(reason: String) {}

        override fun onRemotePublisherJoined(stream: Stream) {

        }

        override fun onRemotePublisherUpdateStream(stream: Stream) {

        }

        // A stream whose publisher leaves is removed by stream id, just as on subscriber removal.
        // A second removal for the same id finds nothing and does nothing.
        override fun onRemotePublisherLeft(stream: Stream) {
            findAndRemoveStream(stream)
        }

        override fun onLocalPublisherJoined(publisher: Publisher) {}

        override fun onLocalPublisherUpdateStream(publisher: Publisher) {

        }

        override fun onLocalPublisherRemoved(publisher: Publisher) {}

        override fun onLocalSubscriberJoined(subscriber: Subscriber) {
            addStream(subscriber.stream)
        }

        override fun onLocalSubscriberUpdateStream(subscriber: Subscriber) {

        }

        override fun onLocalSubscriberRemoved(subscriber: Subscriber) {
            findAndRemoveStream(subscriber.stream)
        }

        override fun onRoomActorUpdateStream(roomActor: RoomActor) {

        }

        override fun onRoomReconnecting() {

            // A stale check is needed because the room may have reconnected by the time this runs.
            // resetAll cancels the posted task.
            handler.postDelayed({
                if (room.roomState != RoomState.RECONNECTING) return@postDelayed

                // filter builds a separate list first, so removeUserStream can shrink
                // allUserStreams while this loop runs. The local user's streams are kept.
                allUserStreams.filter { !it.stream.isMyStream() }.forEach { removeUserStream(it) }

            }, RECONNECT_DELAY_MS)
        }
    }

    /**
     * The layout is chosen before the observer is registered. At this point allUserStreams is
     * empty, so the setter's resetStreams returns at once.
     */
    init {
        determineLayoutMode()
        room.addRoomObserver(roomObserver)
    }

    /**
     * With no ongoing call, callee is null and audioOnly is false, so the layout is TABLET or
     * PHONE depending on the device. A call with exactly one callee, or an audio-only call, always
     * gets FIXED_SINGLE.
     */
    fun determineLayoutMode() {
        val callee = CallClient.instance.ongoingCall?.participants?.callees
        val audioOnly = CallClient.instance.ongoingCall?.options?.callType == CallType.AUDIO_ONLY

        val mode = when {
            // single call
            callee != null && callee.size == 1 -> ScreenSize.FIXED_SINGLE
            // audio-only call
            audioOnly -> ScreenSize.FIXED_SINGLE
            // determine ideal layout from available ones
            else -> if (getApplication<Application>().isTablet()) ScreenSize.TABLET else ScreenSize.PHONE
        }
        layoutMode = mode
    }

    fun getUserDetails(userAlias: String): UserDetails {
        // An unknown alias gets a fresh details object built from the alias alone, and that object
        // is not cached.
        return userDetailsByAlias[userAlias] ?: UserDetails.Builder(userAlias).build()
    }

    /**
     * Replaces the whole map, so the last entry wins when an alias appears twice. It updates
     * streams in the four placement lists in place. It neither walks allUserStreams nor
     * republishes.
     */
    fun setUserDetails(usersDetailsList: Iterable<UserDetails>) {
        userDetailsByAlias.clear()
        usersDetailsList.forEach { user ->
            userDetailsByAlias[user.userAlias] = user
        }
        featuredStreams.forEach { applyUserDetails(it) }
        primaryStreams.forEach { applyUserDetails(it) }
        secondaryStreams.forEach { applyUserDetails(it) }
        thumbnailStreams.forEach { applyUserDetails(it) }
    }

    fun hasMultipleFeatured() = featuredStreams.size > 1

    fun hasThumbnailStreams() = thumbnailStreams.size > 0

    /**
     * Matches by stream id, not by object identity.
     */
    fun hasUserStream(stream: Stream) = allUserStreams.any { it.stream.streamId == stream.streamId }

    /**
     * Frees a featured slot held by the local user when there are too few remote streams to fill
     * the layout. It does not publish, so callers must publish afterwards. If layoutMode.size were
     * 4 and the room held 2 remote streams in a call of 3 participants with 3 featured streams,
     * one of them the user's own, the last featured stream is taken off the list.
     */
    private fun rebalanceStreams() {
        val participantsCount = CallClient.instance.ongoingCall?.participants?.allParticipants?.size ?: 0
        // if there aren't more than 2 participants, return
        if (participantsCount <= 2) return
        // if there are at least as many remote streams as the layout size, return
        if (room.streams.filter { !it.isMyStream() }.size >= layoutMode.size) return
        // should not unload the last feature
        if (featuredStreams.size == 1) return
        // Nothing is moved unless one of the featured streams belongs to the local user.
        val isAnyMyStreamFeatured = featuredStreams.any { it.isMyUserStream() }
        if (!isAnyMyStreamFeatured) return
        // if the featured streams fit the layout and none of them is mine, return
        if (featuredStreams.size <= layoutMode.size && !featuredStreams.any { it.isMyUserStream() }) return
        // retrieve last added feature
        val last = featuredStreams.reversed().firstOrNull() ?: return
        // The removed stream goes to the front of the thumbnails, unless it is the local user's,
        // in which case it is dropped from placement.
        featuredStreams.remove(last)
        if (last.isMyUserStream()) return
        thumbnailStreams.add(0, last)
    }

    /**
     * Does nothing if no user stream has that id.
     */
    private fun findAndRemoveStream(removedStream: Stream) {
        allUserStreams.firstOrNull { it.stream.streamId == removedStream.streamId }?.let { removeUserStream(it) }
    }

    /**
     * Takes a featured stream out of the grid and refills the empty slots from the front of the
     * thumbnails. It acts only if the id is in the featuredStreamIds snapshot. If the snapshot
     * lists the id but the live list lacks it, the method throws the exception at the end.
     */
    fun replaceFeaturedStream(userStream: ParticipantStream) {
        val streamId = userStream.stream.streamId

        if (!featuredStreamIds.contains(streamId)) return

        featuredStreams.firstOrNull { it.stream.streamId == streamId }?.let { item ->

            featuredStreams.remove(item)

            if (userStream.isMyUserStream()) {
                // The local user's stream also leaves allUserStreams. first throws if it is
                // already gone from there.
                allUserStreams.remove(allUserStreams.first { it.stream.streamId == streamId })
            }

            when {
                pinnedStream != null && pinnedStream!!.stream.streamId == streamId -> {
                    manualFeatureLock = false
                    pinnedStream = null
                }
                // With no pin, another user's stream is appended to the end of the thumbnails. If
                // the thumbnails were empty, the refill below can bring this same stream straight
                // back to the grid.
                pinnedStream == null && userStream.stream.roomUser!!.userAlias != PrivatorSDKClient.getInstance().myAlias -> thumbnailStreams.add(userStream)
            }

            if (featuredStreams.size < layoutMode.size) {
                // The range is computed once, so the loop runs once per empty slot. With size 4
                // and 2 featured, it runs for i = 0 and 1 and stops early in effect when the
                // thumbnails run out.
                for (i in 0..layoutMode.size - featuredStreams.size - 1) {
                    val tmpUserStream = when {
                        thumbnailStreams.size > 0 -> thumbnailStreams.removeAt(0)
                        else -> null
                    }
                    if (tmpUserStream != null) featuredStreams.add(tmpUserStream)
                }
            }

            publishStreams()

            return
        }

        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

    /**
     * Splits the featured list by count. With 1 or 2 streams, all are primary. With 3, all are
     * primary on a tablet and the first two are primary otherwise. With 4, indices 0 and 2 are
     * primary, and 1 and 3 are secondary only on a tablet. Five or more leave both lists empty.
     */
    fun setFeaturedStreams(featuredStreams: List<ParticipantStream>?) {
        clearPrimaryStreams()

        if (featuredStreams == null || featuredStreams.isEmpty()) {
            primaryStreams.clear()
            secondaryStreams.clear()
            return
        }

        when (featuredStreams.size) {
            1, 2 -> primaryStreams.addAll(featuredStreams)
            3 -> {
                if (layoutMode == ScreenSize.TABLET)
                    primaryStreams.addAll(featuredStreams)
                else
                    primaryStreams.addAll(featuredStreams.subList(0, 2))
            }
            4 -> {
                primaryStreams.add(featuredStreams[0])
                primaryStreams.add(featuredStreams[2])

                if (layoutMode == ScreenSize.TABLET) {
                    secondaryStreams.add(featuredStreams[1])
                    secondaryStreams.add(featuredStreams[3])
                }
            }
        }
    }


    private fun clearPrimaryStreams() {
        primaryStreams.clear()
        secondaryStreams.clear()
    }

    /**
     * Clears every list and emits empty lists. pinnedStream and manualFeatureLock are not touched.
     */
    fun resetAll() {
        handler.removeCallbacksAndMessages(null)

        featuredStreams.clear()
        primaryStreams.clear()
        secondaryStreams.clear()
        thumbnailStreams.clear()
        allUserStreams.clear()

        publishStreams()
    }

    /**
     * The stream moves to the front of allUserStreams, and all older entries with the same id are
     * removed. demoteExtraFeatured publishes at the end.
     */
    fun addUserStream(userStream: ParticipantStream) {
        val streamId = userStream.stream.streamId
        // if this stream is not among the featured
        if (!featuredStreamIds.contains(streamId))
            // check if is among the thumbnails
            thumbnailStreams.indexOfFirst { it.stream.streamId == streamId }.let {
                // if found among the thumbnails, move it first among the featured
                if (it != -1) {
                    // A known thumbnail is promoted to the front of the featured list. A stream
                    // that is neither featured nor a thumbnail is only recorded.
                    featuredStreams.add(0, thumbnailStreams.removeAt(it))
                }
            }

        allUserStreams.indexOfFirst { it.stream.streamId == streamId }.let {
            if (it != -1) allUserStreams.removeAt(it)
        }
        allUserStreams.removeAll { it.stream.streamId == streamId }
        allUserStreams.add(0, userStream)

        rebalanceStreams()
        demoteExtraFeatured()
    }

    /**
     * Pins a stream the user picked among the thumbnails: it goes first among the featured and stays there
     * until it leaves.
     */
    fun selectStream(userStream: ParticipantStream) {
        // Only a stream that is a thumbnail can be pinned. Any other stream is ignored.
        val index = thumbnailStreams.indexOfFirst { it.stream.streamId == userStream.stream.streamId }
        if (index == -1) return
        val selected = thumbnailStreams.removeAt(index)
        pinnedStream = selected
        manualFeatureLock = true
        featuredStreams.add(0, selected)
        // If pinning overflows the grid, the last featured stream is pushed back to the
        // thumbnails.
        demoteExtraFeatured()
    }

    /**
     * Puts the local user's stream first among the featured and all user streams
     */
    fun addMyUserStream(myUserStream: ParticipantStream) {
        // The check uses the id snapshot from the last publish, not the live featured list.
        if (!featuredStreamIds.contains(myUserStream.stream!!.streamId)) featuredStreams.add(0, myUserStream)

        allUserStreams.removeAll { it.stream.streamId == myUserStream.stream?.streamId }
        allUserStreams.add(0, myUserStream)

        rebalanceStreams()
        demoteExtraFeatured()
    }

    /**
     * Existing details stay when the stream has no room user or its alias is not in the map.
     */
    private fun applyUserDetails(userStreamViewModel: ParticipantStream) {
        val details = userStreamViewModel.stream.roomUser?.let {
            userDetailsByAlias[it.userAlias]
        }
        if (details != null) userStreamViewModel.userDetails = details
    }

    private fun addStream(addedStream: Stream, isResetting: Boolean = false) {
        placeStream(ParticipantStream(addedStream), isResetting)
    }

    /**
     * Places a stream among the featured or the thumbnail streams
     */
    private fun placeStream(addedStream: ParticipantStream, isResetting: Boolean = false) {
        // A stream being reset is already in allUserStreams. A new screenshare goes to the front
        // of that list, and any other stream goes to the end.
        if (!isResetting) {
            if (addedStream.stream.isScreenshare) allUserStreams.add(0, addedStream)
            else allUserStreams.add(addedStream)
        }

        removeMissingStreams()

        // With an EMPTY layout the stream is recorded but not placed or published.
        if (layoutMode == ScreenSize.EMPTY) return

        val details = addedStream.stream.roomUser?.let { userDetailsByAlias[it.userAlias] }
        if (details != null) addedStream.userDetails = details

        // The first matching branch wins. During a reset, screenshares fall through to the
        // ordinary branches. The local user's stream is never made a thumbnail, so if it cannot be
        // featured it is placed nowhere.
        when {
            // if it is a screenshare, put it first among the featured
            addedStream.stream.isScreenshare && !isResetting -> {
                featuredStreams.add(0, addedStream)
                // reduce the feature to fit the max layout size
                if (featuredStreams.size > layoutMode.size) {
                    // Only one stream is pushed out. If the pushed-out stream is the local user's,
                    // it is dropped from allUserStreams instead of becoming a thumbnail.
                    featuredStreams.removeAt(featuredStreams.size - 1).let { removed ->
                        if (!removed.isMyUserStream()) thumbnailStreams.add(0, removed)
                        else allUserStreams.indexOfFirst { it.stream.streamId == removed.stream.streamId }.let { if (it != -1) allUserStreams.removeAt(it) }
                    }
                }
            }
            // if can be added to features
            featuredStreams.size < layoutMode.size && !featuredStreamIds.contains(addedStream.stream.streamId) && !manualFeatureLock -> featuredStreams.add(addedStream)
            // place on thumbnails if can be added
            !thumbnailStreamIds.contains(addedStream.stream.streamId) && !addedStream.isMyUserStream() -> {
                // if is resetting, put at the end, else at the beginning
                if (isResetting) thumbnailStreams.add(addedStream)
                else thumbnailStreams.add(0, addedStream)
            }
        }

        // During a reset, resetStreams runs the rebalance and publish once after all streams are
        // placed.
        if (!isResetting) {
            rebalanceStreams()
            publishStreams()
        }
    }

    /**
     * Places all user streams again according to the current layout mode
     */
    private fun resetStreams() {
        // With no streams, the lists are left as they are and nothing is published.
        if (allUserStreams.size == 0) return

        featuredStreams.clear()
        thumbnailStreams.clear()
        primaryStreams.clear()
        secondaryStreams.clear()
        thumbnailStreamIds = listOf()
        featuredStreamIds = listOf()

        // The id snapshots were just cleared, so during the replacement loop the placement checks
        // depend only on list sizes and the lock.
        if (layoutMode == ScreenSize.EMPTY) return publishStreams()

        // add all streams again
        ArrayList(allUserStreams).forEach { placeStream(it, true) }
        //rebalanceStreams remove last feature to place in the thumbs list if grid max size is reached
        rebalanceStreams()
        publishStreams()
    }

    /**
     * Trims at most one stream, so it only restores the size limit when the list is over by one.
     * It always publishes.
     */
    private fun demoteExtraFeatured() {
        // reduce feature count to fit the max layout size if size is > maxSize
        if (featuredStreams.size > layoutMode.size) {
            // The roomUser non-null assertion throws if the removed stream has no room user. The
            // local user's own stream is dropped instead of going to the thumbnails.
            val removed = featuredStreams.removeAt(featuredStreams.size - 1)
            // add at the start of the thumbs if it is not from self
            if (removed.stream.roomUser!!.userAlias != PrivatorSDKClient.getInstance().myAlias) thumbnailStreams.add(0, removed)
        }
        publishStreams()
    }

    /**
     * These snapshots are what the membership checks elsewhere rely on until the next publish.
     */
    private fun updateStreamIds() {
        featuredStreamIds = featuredStreams.map { it.stream.streamId }
        thumbnailStreamIds = thumbnailStreams.map { it.stream.streamId }
        (PrivatorSDK.instance as PrivatorSDK).logger?.debug(TAG, "featured streams:  $featuredStreamIds")
        (PrivatorSDK.instance as PrivatorSDK).logger?.debug(TAG, "thumbnail streams " + thumbnailStreamIds.toString())
    }

    private fun removeMissingStreams() {
        // The loop works on a copy because replaceFeaturedStream removes items from
        // featuredStreams. It acts only on featured streams of the local user that the room no
        // longer lists.
        featuredStreams.toList().forEach { if (it.isMyUserStream() && !room.streams.contains(it.stream)) replaceFeaturedStream(it) }
    }

    /**
     * The split runs before the id refresh and the emission. The LiveData receive the same mutable
     * list objects, so later in-place changes are visible to anyone holding them before the next
     * emission. LiveData's value setter must be called on the main thread.
     */
    private fun publishStreams() {
        setFeaturedStreams(featuredStreams)
        updateStreamIds()
        gridStreamsLiveData.value = Pair(primaryStreams, secondaryStreams)
        thumbnailStreamsLiveData.value = thumbnailStreams
    }

    private fun removeUserStream(removedStream: ParticipantStream) {
        allUserStreams.remove(removedStream)

        // With an EMPTY layout the stream leaves allUserStreams, but the pin state and the
        // placement lists are kept.
        if (layoutMode == ScreenSize.EMPTY) return

        if (pinnedStream != null && removedStream.stream.streamId == pinnedStream!!.stream.streamId) {
            manualFeatureLock = false
            pinnedStream = null
        }

        removedStream.let {
            val streamId = it.stream.streamId
            if (featuredStreamIds.contains(streamId)) {
                // first throws if the snapshot lists the id but the live featured list does not
                // contain it.
                featuredStreams.remove(featuredStreams.first { it.stream.streamId == streamId })
                if (featuredStreams.size < layoutMode.size && thumbnailStreams.size > 0) {
                    // Only one thumbnail is promoted, the one at the front, to fill the slot just
                    // freed.
                    featuredStreams.add(thumbnailStreams.removeAt(0))
                }
            }
            else if (thumbnailStreamIds.contains(streamId)) {
                // A thumbnail is simply removed, and no other list moves.
                thumbnailStreams.remove(thumbnailStreams.first { it.stream.streamId == streamId })
            }
        }

        rebalanceStreams()
        publishStreams()
    }
}
