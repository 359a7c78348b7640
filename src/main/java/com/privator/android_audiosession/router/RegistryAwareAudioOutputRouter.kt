package com.privator.android_audiosession.router

import android.os.Looper
import android.util.Log
import com.badoo.mobile.util.WeakHandler
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.registry.AudioOutputDeviceRegistry
import com.privator.android_audiosession.registry.AudioOutputDeviceRegistryObserver
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_common.observer.BaseObserverCollection
import java.lang.reflect.Proxy
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Class which composes an [AudioOutputRouter] and an [AudioOutputDeviceRegistry] and routes the audio output device from
 * or to the registry computing the right item accordingly to the strategy declared by the [RoutingStrategy].
 *
 * @property audioOutputRouter The [audioOutputRouter] instance to get the [AudioOutputDevice] from and set.
 * @property registry The [registry] instance to store the registered [AudioOutputDevice] and update.
 * @property routingStrategy The [routingStrategy] strategy to apply on the [AudioOutputDevice] instances when routing them.
 */
internal class RegistryAwareAudioOutputRouter(
    private val registry: AudioOutputDeviceRegistry,
    private val audioOutputRouter: AudioOutputRouter<AudioOutputDevice>,
    private val routingStrategy: RoutingStrategy
) : AudioOutputRouter<AudioOutputDevice> {

    /**
     * [onRouterItemChangedObservers] list containing all the [OnRouterItemChangedObserver] observers.
     */
    @Suppress("UNCHECKED_CAST")
    override val onRouterItemChangedObservers: RouterObserverCollection<AudioOutputDevice> = run {
        val handler = WeakHandler(Looper.getMainLooper())
        val executor: ExecutorService? = Executors.newSingleThreadExecutor()
        // the collection is a proxy dispatching every observer call to all the registered observers
        val invocationHandler =
            if (executor != null) BaseObserverCollection<OnRouterItemChangedObserver<AudioOutputDevice>>(handler, executor)
            else BaseObserverCollection<OnRouterItemChangedObserver<AudioOutputDevice>>(handler)
        // Calls made on this proxy as a RouterObserverCollection are passed to the
        // BaseObserverCollection handler, which forwards them to the registered observers.
        Proxy.newProxyInstance(
            RouterObserverCollection::class.java.classLoader,
            arrayOf(RouterObserverCollection::class.java),
            invocationHandler
        ) as RouterObserverCollection<AudioOutputDevice>
    }

    /**
     * Represent the latest [AudioOutputDevice] selected by the user.
     * This value will be null until the user explicitly select a device.
     */
    var userChangedAudioOutputDevice: AudioOutputDevice? = null

    /**
     * Internal [OnRouterItemChangedObserver] used to listen to any item
     */
    private val internalOnRouterItemChangedObserver = object : OnRouterItemChangedObserver<AudioOutputDevice> {

        // Outer observers hear of the connection before the registry records the item as current.
        override fun onItemConnected(item: AudioOutputDevice) {
            onRouterItemChangedObservers.onItemConnected(item)
            registry.currentItem = item
        }

        override fun onItemConnecting(item: AudioOutputDevice) {
            onRouterItemChangedObservers.onItemConnecting(item)
            registry.update(item)
        }

        // The failed item is passed as both the removed and the current device, so the strategy
        // picks a replacement among the registry items. The registry itself is not updated here.
        override fun onItemConnectionFailed(item: AudioOutputDevice, error: Throwable) {
            onRouterItemChangedObservers.onItemConnectionFailed(item, error)
            // apply the strategy removing the not accessible audio output device and store the new target item
            routingStrategy.onAudioOutputDeviceRemoved(
                removedAudioOutputDevice = item,
                currentAudioOutputDevice = item,
                availableOutputDevices = registry.items
            )?.run {
                // route on the new target item
                automaticRoute(this)
            }
        }

        // Updates go only to the registry and are not forwarded to the outer observers.
        override fun onItemUpdated(item: AudioOutputDevice) {
            registry.update(item)
        }
    }

    private val registryObserver = object : AudioOutputDeviceRegistryObserver {
        override fun onCurrentItemChanged(item: AudioOutputDevice) {
            // check if current item is equal to user changed item, so that the strategy will treat it as user changed value and not system
            val isUserChanged = userChangedAudioOutputDevice == item
            // apply the strategy on new device set on registry and store the new target device if any.
            routingStrategy.onAudioOutputDeviceChanged(
                currentAudioOutputDevice = item,
                isUserChanged = isUserChanged,
                availableOutputDevices = registry.items
            )?.run {
                // The target only takes effect if it is among the registry items, because
                // automaticRoute matches by class and name.
                automaticRoute(this)
                AudioCallSession.getInstance().logger?.debug(Log.VERBOSE, message = "RegistryAwareAudioOutputRouter.onCurrentItemChanged | current device changed from registry: ${item?.name}, target device: ${this.name}")
            }
        }

        // The current item may still be null here, so the strategy must accept a null current
        // device.
        override fun onItemAdded(item: AudioOutputDevice) {
            // apply the strategy on new received device and store the new target device if any.
            routingStrategy.onAudioOutputDeviceAdded(
                addedAudioOutputDevice = item,
                currentAudioOutputDevice = registry.currentItem,
                availableOutputDevices = registry.items
            )?.run {
                automaticRoute(this)
                AudioCallSession.getInstance().logger?.debug(Log.VERBOSE, message = "RegistryAwareAudioOutputRouter.onItemAdded | added device on registry: ${item.name}, target device: ${this.name}")
            }
        }

        // While the current item is NONE, as after the initial route in init, removals do not
        // trigger rerouting.
        override fun onItemRemoved(item: AudioOutputDevice) {
            // If the current item is NONE return
            if (registry.currentItem is AudioOutputDevice.NONE) return
            // apply the strategy on new removed device and store the new target device if any.
            routingStrategy.onAudioOutputDeviceRemoved(
                removedAudioOutputDevice = item,
                currentAudioOutputDevice = registry.currentItem,
                availableOutputDevices = registry.items
            )?.run {
                // route on the new target item
                automaticRoute(this)
                AudioCallSession.getInstance().logger?.debug(Log.VERBOSE, message = "RegistryAwareAudioOutputRouter.onItemRemoved | removed device from registry: ${item.name}, target device: ${this.name}")
            }
        }

        // An update is handled like a new device so the strategy can reconsider it, but only once
        // a real device is current.
        override fun onItemUpdated(item: AudioOutputDevice) {
            // If the current item is NONE return
            if (registry.currentItem is AudioOutputDevice.NONE) return
            onItemAdded(item)
        }
    }

    /**
     * Both observers are attached before the initial NONE route, so any callbacks that route
     * triggers are handled.
     */
    init {
        // add [registryObserver] observer on registry
        registry.addObserver(registryObserver)
        // add [internalOnRouterItemChangedObserver] on output router
        audioOutputRouter.addObserver(internalOnRouterItemChangedObserver)
        // route on NONE as initial item
        internalRoute(AudioOutputDevice.NONE())
    }

    /**
     * Route on the registry item matching class and name of the passed [AudioOutputDevice] without changing [userChangedAudioOutputDevice].
     *
     * @param item the [AudioOutputDevice] to route on.
     */
    private fun automaticRoute(item: AudioOutputDevice) {
        // The target is matched by class and name against the registry, and the registry's own
        // instance is routed. If no registered item matches, nothing is routed.
        registry.items.firstOrNull { it::class == item::class && item.name == it.name }?.let { internalRoute(it) }
    }

    /**
     * Route on the passed [AudioOutputDevice] without changing [userChangedAudioOutputDevice].
     *
     * @param item the [AudioOutputDevice] to route on.
     */
    private fun internalRoute(item: AudioOutputDevice) {
        // Every route goes through here, whether chosen by the user or by the strategy. Only
        // route() changes userChangedAudioOutputDevice.
        AudioCallSession.getInstance().logger?.debug(Log.VERBOSE, message = "RegistryAwareAudioOutputRouter.route | routing item ${item.name}")
        audioOutputRouter.route(item)
    }

    /**
     * Add a [OnRouterItemChangedObserver] to the observers list.
     *
     * @param observer the [OnRouterItemChangedObserver]
     */
    override fun addObserver(observer: OnRouterItemChangedObserver<AudioOutputDevice>) {
        onRouterItemChangedObservers.add(observer)
    }

    /**
     * Dispose the output router.
     */
    override fun dispose() {
        // Detaching from the registry first stops strategy callbacks from rerouting through a
        // disposed router.
        registry.removeObserver(registryObserver)
        audioOutputRouter.dispose()
    }

    /**
     * Remove a [OnRouterItemChangedObserver] to the observers list.
     *
     * @param observer the [OnRouterItemChangedObserver]
     */
    override fun removeObserver(observer: OnRouterItemChangedObserver<AudioOutputDevice>) {
        onRouterItemChangedObservers.remove(observer)
    }

    /**
     * Route on the selected [AudioOutputDevice] set by the user.
     *
     * @param item the [AudioOutputDevice] to set as current target, indicating also that the device to set has been selected by the end user.
     */
    override fun route(item: AudioOutputDevice) {
        // The user's choice is stored before routing, so when this device becomes the registry's
        // current item, onCurrentItemChanged passes isUserChanged = true to the strategy.
        userChangedAudioOutputDevice = item
        internalRoute(item)
    }
}
