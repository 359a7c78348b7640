/*
 * Describes the client platform, filling name, version and user agent from the shared
 * CommunicationCenter instance.
 */
package com.privator.communication_center.networking.models

import com.privator.communication_center.CommunicationCenter

/**
 * Defaults need that instance set beforehand; otherwise !! throws.
 */
data class RequestPlatform(
    val type: String = "android",
    val clientName: String = (CommunicationCenter.instance!! as CommunicationCenter).libInfo.libName,
    val clientVersion: String = (CommunicationCenter.instance!! as CommunicationCenter).libInfo.libVersion,
    val userAgent: String = (CommunicationCenter.instance!! as CommunicationCenter).userAgent.toString()
)
