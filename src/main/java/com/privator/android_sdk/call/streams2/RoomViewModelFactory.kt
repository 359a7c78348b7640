/*
 * Factory that builds a StreamsViewModel bound to one given application and room.
 */
package com.privator.android_sdk.call.streams2

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.privator.core_av.room.Room

class RoomViewModelFactory(private val application: Application, private val room: Room) : ViewModelProvider.NewInstanceFactory() {

    /**
     * Returns a StreamsViewModel whatever modelClass is requested.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = StreamsViewModel(application, room) as T

}
