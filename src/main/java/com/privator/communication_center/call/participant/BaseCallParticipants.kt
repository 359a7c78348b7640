/*
 * Holds a call's caller and callees and records which participants have upgraded.
 * upgradeParticipant finds a participant by alias, flags it and appends it to
 * upgradedParticipants. Observers go through a proxy that is built on first use and backed by a
 * main-looper handler plus one executor shared by every instance.
 */
package com.privator.communication_center.call.participant

import android.os.Looper
import com.badoo.mobile.util.WeakHandler
import com.privator.android_common.observer.BaseObserverCollection
import com.privator.communication_center.call_client.User
import java.lang.reflect.Proxy
import java.util.concurrent.Executors

/**
 * BaseCallParticipants
 */
data class BaseCallParticipants(
        override var caller: BaseCallParticipant,
        override var callees: List<BaseCallParticipant>? = null) : CallParticipants {

    /**
     * List of upgraded participants
     */
    override val upgradedParticipants: MutableList<BaseCallParticipant> = mutableListOf()

    /**
     * Participants observers
     */
    val observers: CallParticipantObserverCollection by lazy {
        // The handler wraps the main looper, so it is tied to the main thread, not to whichever
        // thread first touches observers.
        val handler = WeakHandler(Looper.getMainLooper())
        val executorService = sharedExecutor
        executorService?.let {
            // The BaseObserverCollection is the proxy's InvocationHandler, so every
            // CallParticipantObserverCollection method call, add and remove as well as the
            // participant callbacks, goes to that one object.
            Proxy.newProxyInstance(CallParticipantObserverCollection::class.java.classLoader, arrayOf<Class<*>>(CallParticipantObserverCollection::class.java), BaseObserverCollection<OnCallParticipantObserver>(handler, it)) as CallParticipantObserverCollection
        } ?: kotlin.run {
            Proxy.newProxyInstance(CallParticipantObserverCollection::class.java.classLoader, arrayOf<Class<*>>(CallParticipantObserverCollection::class.java), BaseObserverCollection<OnCallParticipantObserver>(handler)) as CallParticipantObserverCollection
        }
    }

    /**
     * Upgrade the participant
     * @param userAlias userAlias
     */
    fun upgradeParticipant(userAlias: String?): BaseCallParticipant? {
        // An unknown or null alias returns null and leaves the list unchanged; upgrading the same
        // alias twice appends the same participant twice.
        return getParticipant(userAlias)?.upgrade()?.also { upgradedParticipants.add(it) }
    }

    /**
     * Add [OnCallParticipantObserver] to listen call participant events
     * @param onCallParticipantObserver [OnCallParticipantObserver]
     */
    override fun addObserver(onCallParticipantObserver: OnCallParticipantObserver): BaseCallParticipants {
        // The first add builds the observer proxy; returning this lets calls be chained.
        observers.add(onCallParticipantObserver)
        return this
    }

    /**
     * Remove [OnCallParticipantObserver] to listen call participant events
     * @param onCallParticipantObserver [OnCallParticipantObserver]
     */
    override fun removeObserver(onCallParticipantObserver: OnCallParticipantObserver): BaseCallParticipants {
        observers.remove(onCallParticipantObserver)
        return this
    }

    /**
     * The `as?` narrows the inherited lookup, giving null when nothing matches or the match is
     * another CallParticipant type.
     */
    override fun getCaller(userAlias: String?): BaseCallParticipant? {
        return super.getCaller(userAlias) as? BaseCallParticipant
    }

    override fun getCallee(userAlias: String?): BaseCallParticipant? {
        return super.getCallee(userAlias) as? BaseCallParticipant
    }

    override fun getParticipant(user: User): BaseCallParticipant? {
        return super.getParticipant(user) as? BaseCallParticipant
    }

    override fun getParticipant(userAlias: String?): BaseCallParticipant? {
        return super.getParticipant(userAlias) as? BaseCallParticipant
    }

    private companion object {
        // One worker thread shared by every participants object.
        val sharedExecutor by lazy { Executors.newSingleThreadExecutor() }
    }
}
