package com.privator.android_sdk.utils

import android.app.ActivityManager
import android.content.Context
import java.io.File

/**
 * The device's CPU and memory, as [AndroidVersionEstimator] reads them; -1 where they can't be read
 */
internal object DeviceSystemInfo {

    private val cpuDirs: List<File>
        get() = File("/sys/devices/system/cpu/").listFiles { file -> file.name.matches(Regex("cpu[0-9]+")) }?.toList().orEmpty()

    /** Number of CPU cores. */
    fun getCpuCores(): Int = cpuDirs.size.takeIf { it > 0 } ?: Runtime.getRuntime().availableProcessors()

    /** Highest maximum frequency of the cores, in kHz. */
    fun getMaxCpuFrequency(): Long = cpuDirs.mapNotNull {
        runCatching { File(it, "cpufreq/cpuinfo_max_freq").readText().trim().toLong() }.getOrNull()
    }.maxOrNull() ?: -1

    /** Total memory, in bytes. */
    fun getTotalMemory(context: Context): Long = ActivityManager.MemoryInfo().also {
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it)
    }.totalMem
}
