/*
 * The two states an output monitor can report: running or stopped.
 */
package com.privator.android_audiosession.monitor

enum class AudioOutputDeviceMonitorState {
    RUNNING, STOPPED
}
