package com.privator.android_sdk.call.streams2

import android.app.Application
import androidx.lifecycle.a0
import androidx.lifecycle.z
import com.privator.core_av.room.Room

/**
 * Every request yields a StreamsViewModel whatever modelClass is, so asking for another type fails
 * only where the result is used.
 */
class RoomViewModelFactory(private val application: Application, private val room: Room) : a0.d() {

    @Suppress("UNCHECKED_CAST")
    override fun <T : z> create(modelClass: Class<T>): T = StreamsViewModel(application, room) as T

}
