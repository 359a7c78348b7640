package com.privator.core_av.utils.logging.internal

import android.content.Context
import android.os.Process
import android.os.SystemClock
import java.io.File

/**
 * This process's CPU load for the stats log, in percent of all cores: [cpuUsageCurrent] since the previous read,
 * [cpuUsageAverage] since creation; [frequencyScaleAverage] is the cores' current clock in percent of their maximum.
 */
class CpuMonitor(@Suppress("UNUSED_PARAMETER") context: Context) {
    private val cores = Runtime.getRuntime().availableProcessors()
    private val startCpu = Process.getElapsedCpuTime()
    private val startWall = SystemClock.elapsedRealtime()
    private var lastCpu = startCpu
    private var lastWall = startWall

    val cpuUsageCurrent: Int
        get() {
            val cpu = Process.getElapsedCpuTime()
            val wall = SystemClock.elapsedRealtime()
            return percent(cpu - lastCpu, wall - lastWall).also { lastCpu = cpu; lastWall = wall }
        }

    val cpuUsageAverage: Int
        get() = percent(Process.getElapsedCpuTime() - startCpu, SystemClock.elapsedRealtime() - startWall)

    val frequencyScaleAverage: Int
        get() = (0 until cores).mapNotNull { core ->
            val current = read("/sys/devices/system/cpu/cpu$core/cpufreq/scaling_cur_freq")
            val max = read("/sys/devices/system/cpu/cpu$core/cpufreq/cpuinfo_max_freq")
            if (current != null && max != null && max > 0) 100.0 * current / max else null
        }.takeIf { it.isNotEmpty() }?.average()?.toInt() ?: 0

    private fun percent(cpuMs: Long, wallMs: Long) = if (wallMs <= 0) 0 else (100 * cpuMs / (wallMs * cores)).toInt()

    private fun read(path: String) = runCatching { File(path).readText().trim().toLong() }.getOrNull()
}
