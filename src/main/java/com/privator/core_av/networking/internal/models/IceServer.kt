/*
 * Holds one ICE server's url and login details; every field may be null.
 */
package com.privator.core_av.networking.internal.models

data class IceServer(var url: String? = null, var username: String? = null, var credential: String? = null)
