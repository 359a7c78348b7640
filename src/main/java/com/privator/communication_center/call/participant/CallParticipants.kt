package com.privator.communication_center.call.participant

import com.privator.communication_center.call_client.User

/**
 * CallParticipants
 */
interface CallParticipants {

    /**
     * Register a participant observer to be notified of participant's events.
     *
     * @param onCallParticipantObserver the observer to register.
     */
    fun addObserver(onCallParticipantObserver: OnCallParticipantObserver): CallParticipants

    /**
     * Get caller if exists
     *
     * @return the [CallParticipant] caller, or null if not found
     */
    fun getCaller(userAlias: String?): CallParticipant? = caller.takeIf { it.user.userAlias == userAlias }

    /**
     * Get callees if exists
     *
     * @return a [List] of [CallParticipant] callees, or null if not found
     */
    val callees: List<CallParticipant>?

    /**
     * Get all participants if exist including caller and callees
     *
     * @return a [List] of [CallParticipant] participants, or null if not found
     */
    val allParticipants: List<CallParticipant>? get() = callees?.plus(caller)?.toList()

    /**
     * Get all participants exluded the one with the provided userAlias
     *
     * @param userAlias the user alias of the participant to exclude
     * @return a [List] of [CallParticipant] participants, or null if not found
     */
    fun getParticipantsByExclusion(userAlias: String): List<CallParticipant>? = getParticipantsByExclusion(userAlias) { true }

    /**
     * Get all participants exluded the one with the provided userAlias and a given condition
     *
     * @param userAlias the user alias of the participants to exclude
     * @param filter the predicate to use as filter
     *
     * @return a [List] of [CallParticipant] participants, or null if not found
     */
    fun getParticipantsByExclusion(userAlias: String, filter: (CallParticipant) -> Boolean): List<CallParticipant>? =
            if (getCaller(userAlias) != null) callees?.filter(filter)
            else callees?.plus(caller)?.filter { it.user.userAlias != userAlias && filter.invoke(it) }

    /**
     * Get the callee using his user alias
     *
     * @param userAlias the user alias of the callee to look for
     *
     * @return the [CallParticipant] or null
     */
    fun getCallee(userAlias: String?): CallParticipant? = callees?.firstOrNull { it.user.userAlias == userAlias }

    /**
     * Get the caller object
     *
     * @return the caller
     */
    val caller: CallParticipant

    /**
     * Get the upgraded call type participants
     *
     * @return a [List] of upgraded [CallParticipant] participants
     */
    val upgradedParticipants: List<CallParticipant>?

    /**
     * Get user by user object
     *
     * @param user the[ User] to look for
     * @return the [CallParticipant] or null
     */
    fun getParticipant(user: User): CallParticipant? = getParticipant(user.userAlias)

    /**
     * Get user by user alias
     *
     * @param userAlias the userAlias of the user to look for
     * @return the [CallParticipant] or null
     */
    fun getParticipant(userAlias: String?): CallParticipant? = getCaller(userAlias) ?: getCallee(userAlias)

    /**
     * Unregister a participant observer
     *
     * @param onCallParticipantObserver the observer to unregister
     */
    fun removeObserver(onCallParticipantObserver: OnCallParticipantObserver): CallParticipants
}
