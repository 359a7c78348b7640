package com.privator.communication_center.networking.models

/**
 * The model representing dial response from server on [User] dialing outgoing call
 */
internal class DialActionResponse(var roomAlias: String? = null, var callHost: CallHost? = null)
