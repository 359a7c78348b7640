/*
 * Holds one candidate's m-line index, mid and text; toString quotes only sdpMid.
 */
package com.privator.core_av.networking.internal.models

data class Candidate(var sdpMLineIndex: Int, var sdpMid: String, var candidate: String?) {

    override fun toString(): String = "Candidate(sdpMLineIndex=$sdpMLineIndex, sdpMid='$sdpMid', candidate=$candidate)"
}
