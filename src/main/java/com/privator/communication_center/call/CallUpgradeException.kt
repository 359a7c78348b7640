package com.privator.communication_center.call

/**
 * [CallUpgradeException]
 */
class CallUpgradeException(message: String) : CallException(message)
