package com.privator.android_audiosession.registry

import android.os.Looper
import com.badoo.mobile.util.WeakHandler
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_common.observer.BaseObserverCollection
import java.lang.reflect.Proxy
import java.util.concurrent.Executors

/**
 * Holds output devices unique by identifier, re-sorts after every insertion, and tells observers
 * about each add, update, removal and current-item change.
 */
class AudioOutputDeviceRegistry : Registry<AudioOutputDevice> {

    // Observer calls go through a proxy backed by the main looper and a single-thread executor
    override val observersCollection: RegistryObserverCollection =
        Proxy.newProxyInstance(
            RegistryObserverCollection::class.java.classLoader,
            arrayOf(RegistryObserverCollection::class.java),
            BaseObserverCollection<RegistryObserver<AudioOutputDevice>>(
                WeakHandler(Looper.getMainLooper()),
                Executors.newSingleThreadExecutor()
            )
        ) as RegistryObserverCollection
    private val mutableAudioOutputDeviceList: MutableList<AudioOutputDevice> = mutableListOf()

    private fun addAudioOutputDeviceToListAndSort(audioOutputDevice: AudioOutputDevice): Boolean {
        // Devices are matched by identifier alone, so an existing identifier is rejected and the
        // caller then sends no onItemAdded.
        if (mutableAudioOutputDeviceList.firstOrNull { it.identifier == audioOutputDevice.identifier } != null) return false

        AudioCallSession.instance.logger?.debug(2, message = "AudioOutputDeviceRegistry.add | adding item ${audioOutputDevice.name}...")

        mutableAudioOutputDeviceList.add(audioOutputDevice)
        sort()

        return true
    }

    private fun getDefaultSortStrategy() {
        sortStrategy = AudioOutputDeviceRegistrySortStrategy {
            AudioCallSession.instance.logger?.info(2, message = "AudioOutputDeviceRegistry.sort | sorting items with default strategy...")
            // Null names compare as empty strings, so unnamed devices sort before named ones.
            it.sortWith { first, second -> first.name.orEmpty().compareTo(second.name.orEmpty()) }
        }
    }

    /**
     * Add observer
     *
     * @param observer RegistryObserver<AudioOutputDevice>
     */
    override fun addObserver(observer: RegistryObserver<AudioOutputDevice>) =
        observersCollection.add(observer)

    /**
     * Remove all items from the list
     *
     */
    override fun clear() {
        AudioCallSession.instance.logger?.info(2, message = "AudioOutputDeviceRegistry.clear | clearing items...")

        // The loop walks a copy, so removing from the live list does not break the iteration, and
        // observers hear about each device separately.
        mutableAudioOutputDeviceList.toMutableList().forEach { removedDevice ->
            mutableAudioOutputDeviceList.remove(removedDevice)
            observersCollection.forEach {
                it.onItemRemoved(removedDevice)
            }
        }
    }

    /**
     * Sort item list with specific strategy if it was set, otherwise with the default one
     *
     */
    override fun sort() {
        AudioCallSession.instance.logger?.info(2, message = "AudioOutputDeviceRegistry.sort | sorting items...")
        // The default strategy is installed only when none is set, so a strategy that was set
        // stays in use.
        sortStrategy ?: getDefaultSortStrategy()
        sortStrategy!!.sort(mutableAudioOutputDeviceList)
    }

    /**
     * Add a new AudioOutputDevice to the list and sort the list
     *
     * @param audioOutputDevice T
     */
    override fun add(audioOutputDevice: AudioOutputDevice) {
        // if  update is true then return
        // it means the item already exists in list and was updated, so there's no need to add it
        if (update(audioOutputDevice)) return
        // if item already exists return
        if (mutableAudioOutputDeviceList.firstOrNull { it.identifier == audioOutputDevice.identifier } != null) return
        // otherwise add the item
        if (addAudioOutputDeviceToListAndSort(audioOutputDevice))
            // Observers hear only about devices that were really inserted.
            observersCollection.onItemAdded(audioOutputDevice)
    }

    /**
     * Remove specified item from list if it's present
     *
     * @param audioOutputDevice T
     */
    override fun remove(audioOutputDevice: AudioOutputDevice) {
        // The match is by identifier, and observers receive the passed object rather than the
        // stored one.
        mutableAudioOutputDeviceList.firstOrNull { it.identifier == audioOutputDevice.identifier }
            ?.run {
                AudioCallSession.instance.logger?.debug(2, message = "AudioOutputDeviceRegistry.remove | removing item ${audioOutputDevice.name}...")

                mutableAudioOutputDeviceList.remove(this)
                observersCollection.onItemRemoved(audioOutputDevice)
            }
    }

    /**
     * Updates an item values if it has changed
     *
     * @param audioOutputDevice T
     * @return Boolean true if item was updated, otherwise false
     */
    override fun update(audioOutputDevice: AudioOutputDevice): Boolean =
        when (val index =
            mutableAudioOutputDeviceList.indexOfFirst { it.identifier == audioOutputDevice.identifier }) {
            -1 -> false
            else -> {
                // Only stored Bluetooth entries are updated; for any other type this returns
                // false, and add() then skips it as a duplicate.
                when (val deviceInList = mutableAudioOutputDeviceList[index]) {
                    is AudioOutputDevice.BLUETOOTH -> {
                        val bluetoothDevice =
                            (audioOutputDevice as? AudioOutputDevice.BLUETOOTH)
                        // An unchanged Bluetooth device returns false and sends no update.
                        if (bluetoothDevice != null && !deviceInList.hasChanged(bluetoothDevice))
                            false
                        else {
                            AudioCallSession.instance.logger?.debug(2, message = "AudioOutputDeviceRegistry.update | updating item ${audioOutputDevice.name}...")

                            // The old entry must go first, because the insert below rejects an
                            // identifier that is already listed.
                            mutableAudioOutputDeviceList.removeAt(index)

                            // keep the previous battery level when the new one is unknown
                            (audioOutputDevice as AudioOutputDevice.BLUETOOTH).batteryLevel =
                                audioOutputDevice.batteryLevel ?: deviceInList.batteryLevel

                            // Re-inserting re-sorts the list, so a changed name can move the
                            // device.
                            addAudioOutputDeviceToListAndSort(audioOutputDevice)
                            observersCollection.onItemUpdated(audioOutputDevice)
                            true
                        }
                    }
                    else -> false
                }
            }
        }

    /**
     * Remove observer
     *
     * @param observer RegistryObserver<AudioOutputDevice>
     */
    override fun removeObserver(observer: RegistryObserver<AudioOutputDevice>) =
        observersCollection.remove(observer)

    /**
     * An item list getter
     */
    override val items: List<AudioOutputDevice>
        get() = mutableAudioOutputDeviceList.toList()

    /**
     * The sort strategy
     */
    // Setting null brings back the default at the next sort; the list is not re-sorted now.
    override var sortStrategy: SortStrategy<AudioOutputDevice>? = null

    /**
     * Current item
     */
    override var currentItem: AudioOutputDevice? = null
        set(value) {
            // A null value is ignored and the current item is kept.
            value ?: return
            val oldValue = field
            // The update runs even when the value equals the current item, so changed Bluetooth
            // details still reach observers.
            update(value)
            if (oldValue == value) return
            AudioCallSession.instance.logger?.debug(2, message = "AudioOutputDeviceRegistry.currentItem | setting current item $value...")
            // Observers are told before the field changes, so currentItem still returns the old
            // value inside the callback.
            observersCollection.onCurrentItemChanged(value)
            field = value
        }
}
