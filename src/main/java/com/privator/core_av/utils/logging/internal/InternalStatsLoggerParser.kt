/*
 * Turns an array of WebRTC StatsReport objects into five text blocks keyed by InternalStatsTypes:
 * encoder summary, sending streams, receiving streams, active candidate pair and video bandwidth
 * estimate. Each log call first clears the five reused builders. It then walks the reports once,
 * putting each report into at most one block. Finally it adds frame rate, bitrates and CPU figures
 * to the encoder block. The builders are public fields kept between calls, so the returned map
 * holds strings copied from them at the end of the call.
 */
package com.privator.core_av.utils.logging.internal

import android.content.Context
import android.os.Build
import com.privator.core_av.utils.logging.InternalStatsTypes
import org.webrtc.StatsReport

/**
 * Internal webRTC stats parser
 */
class InternalStatsLoggerParser(context: Context) {

    /**
     * Each builder is emptied at the start of every log call; 1028 is only the starting capacity.
     */
    var encoderStats = StringBuilder(1028)
    var senderStats = StringBuilder(1028)
    var receiverStats = StringBuilder(1028)
    var connectionStats = StringBuilder(1028)
    var bandWidthStats = StringBuilder(1028)

    private var cpuMonitor: CpuMonitor? = null

    init {
        // CpuMonitor is created only on API level 19 or higher; below that cpuMonitor stays null
        // and the CPU line is left out.
        if (Build.VERSION.SDK_INT >= 19) {
            cpuMonitor = CpuMonitor(context)
        }
    }

    /**
     * If a value name repeats within one report, the later value overwrites the earlier one.
     */
    private fun getReportMap(report: StatsReport) = mutableMapOf<String, String>().apply {
        report.values.forEach {
            this[it.name] = it.value
        }
    }

    /**
     * The result is the map built at the end, since let returns its last expression.
     */
    fun log(stats: Array<StatsReport>) = stats.let { reports ->
        var targetBitrateBps: String? = null
        var actualBitratebps: String? = null
        var fps: String? = null

        // Clear reused string-builders.
        encoderStats.clear()
        senderStats.clear()
        receiverStats.clear()
        connectionStats.clear()
        bandWidthStats.clear()

        for (report in reports) {
            // A report goes to the first branch it matches, so an ssrc id containing both "send"
            // and "recv" is logged as sent.
            if (report.type == "ssrc" && report.id.contains("ssrc") && report.id.contains("send")) {
                val reportMap = getReportMap(report)
                // Send video statistics.
                reportMap["googTrackId"]?.let {
                    // If several send reports carry an ARDAMSv track, the last one in the array
                    // sets fps.
                    if (it.startsWith("ARDAMSv")) fps = reportMap["googFrameRateSent"]
                }

                senderStats.append(report.id).append("\n")
                // Every "goog" substring is removed from names, so googFrameRateSent with value 30
                // is written as FrameRateSent=30.
                report.values.forEach { value ->
                    senderStats.append(value.name.replace("goog", "")).append("=").append(value.value).append("\n")
                }
            } else if (report.type == "ssrc" && report.id.contains("ssrc") && report.id.contains("recv")) {
                // Receive statistics.
                receiverStats.append(report.id).append("\n")
                report.values.forEach { value ->
                    receiverStats.append(value.name.replace("goog", "")).append("=").append(value.value).append("\n")

                }
            } else if (report.id == "bweforvideo") {
                // These bitrates feed the Target BR and Actual BR lines; they stay null if
                // bweforvideo is absent.
                val reportMap = getReportMap(report)
                targetBitrateBps = reportMap["googTargetEncBitrate"]
                actualBitratebps = reportMap["googActualEncBitrate"]

                bandWidthStats.append(report.id).append("\n")
                // As an example, googAvailableSendBandwidth is written as SendBandwidth.
                report.values.forEach { value ->
                    // Use Available keyword to distinguish from
                    // googAvailableEncodeBitrate.
                    bandWidthStats.append(value.name.replace("goog", "").replace("Available", "")).append("=").append(value.value).append("\n")
                }
            } else if (report.type == "googCandidatePair") {
                val reportMap = getReportMap(report)
                // A pair is written only when googActiveConnection is exactly "true"; a missing
                // key or any other value skips it.
                reportMap["googActiveConnection"]?.let {
                    if (it == "true") {
                        connectionStats.append(report.id).append("\n")
                        report.values.forEach { value ->
                            connectionStats.append(value.name.replace("goog", "")).append("=").append(value.value).append("\n")
                        }
                    }
                }
            }
        }

        // Each summary line is added only when its value was found, so with no matching reports
        // the encoder block holds at most the CPU line.
        if (fps != null) {
            encoderStats.append("Fps:  ").append(fps).append("\n")
        }
        if (targetBitrateBps != null) {
            encoderStats.append("Target BR: ").append(targetBitrateBps).append("\n")
        }
        if (actualBitratebps != null) {
            encoderStats.append("Actual BR: ").append(actualBitratebps).append("\n")
        }

        cpuMonitor?.let {
            // This CPU line ends without a newline.
            encoderStats.append("CPU%: ").append(it.cpuUsageCurrent).append("/").append(it.cpuUsageAverage).append(". Freq: ").append(it.frequencyScaleAverage)
        }

        hashMapOf<InternalStatsTypes, String>().apply {
            put(InternalStatsTypes.ENCODER, encoderStats.toString())
            put(InternalStatsTypes.SENDER, senderStats.toString())
            put(InternalStatsTypes.RECEIVER, receiverStats.toString())
            put(InternalStatsTypes.CONNECTION, connectionStats.toString())
            put(InternalStatsTypes.BANDWIDTH, bandWidthStats.toString())
        }
    }
}
