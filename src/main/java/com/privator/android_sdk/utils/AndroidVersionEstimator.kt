/*
 * Estimates a device's release year from hardware figures reported by DeviceSystemInfo and caches
 * it for the process. getYear computes it once through estimateByRamAndCpu, which buckets total
 * memory and refines some buckets by core count or max CPU frequency. Only when memory is reported
 * as -1 does it fall back to the median of three separate per-metric guesses. The result is -1
 * (UNKNOWN_YEAR) when none of those metrics is available.
 */
package com.privator.android_sdk.utils

import android.content.Context

object AndroidVersionEstimator {
    private const val UNKNOWN_YEAR = -1

    private const val YEAR_2008 = 2008
    private const val YEAR_2009 = 2009
    private const val YEAR_2010 = 2010
    private const val YEAR_2011 = 2011
    private const val YEAR_2012 = 2012
    private const val YEAR_2013 = 2013
    private const val YEAR_2014 = 2014
    private const val YEAR_2015 = 2015
    private const val YEAR_2016 = 2016

    private const val BYTES_PER_MEGABYTE: Long = 1048576
    private const val KHZ_PER_MHZ = 1000

    /**
     * Volatile so that a year written inside the lock is seen by threads that read it in getYear
     * without locking.
     */
    @Volatile
    private var cachedYear: Int? = null

    fun getYear(context: Context): Int {
        if (cachedYear == null) {
            synchronized(AndroidVersionEstimator::class.java) {
                // Checked again under the lock so that two threads racing past the first null
                // check compute the estimate only once; later calls return the cached value and
                // ignore the passed context.
                if (cachedYear == null) cachedYear = estimateByRamAndCpu(context)
            }
        }
        return cachedYear!!
    }

    // Year estimated from max cpu freq.
    private fun estimateByCpuFrequency(): Int {
        var year = UNKNOWN_YEAR
        val cpuMaxFreq = DeviceSystemInfo.getMaxCpuFrequency()
        if (cpuMaxFreq == (-1).toLong()) return year
        // Frequencies compare in kHz, as estimateByRamAndCpu's 1300 * KHZ_PER_MHZ shows; e.g.
        // 1,200,000 passes 1,020,000 and stops at 1,220,000, giving 2011.
        when {
            cpuMaxFreq <= 528000 -> year = YEAR_2008
            cpuMaxFreq <= 620000 -> year = YEAR_2009
            cpuMaxFreq <= 1020000 -> year = YEAR_2010
            cpuMaxFreq <= 1220000 -> year = YEAR_2011
            cpuMaxFreq <= 1520000 -> year = YEAR_2012
            cpuMaxFreq <= 2020000 -> year = YEAR_2013
            else -> year = YEAR_2014
        }
        return year
    }

    // Year estimated from the number of CPU cores.
    private fun estimateByCpuCores(): Int {
        var year = UNKNOWN_YEAR
        val cpuCount = DeviceSystemInfo.getCpuCores()
        when {
            // Zero or negative core counts give no guess; 2 or 3 cores map to 2011, and 4 or more
            // to 2012.
            cpuCount < 1 -> return year
            cpuCount == 1 -> year = YEAR_2008
            cpuCount <= 3 -> year = YEAR_2011
            else -> year = YEAR_2012
        }
        return year
    }

    // Year estimated from total memory present on the device.
    private fun estimateByMemory(context: Context): Int {
        var year = UNKNOWN_YEAR
        val totalMemory = DeviceSystemInfo.getTotalMemory(context)
        if (totalMemory <= 0) return year
        when {
            totalMemory <= 192 * BYTES_PER_MEGABYTE -> year = YEAR_2008
            totalMemory <= 290 * BYTES_PER_MEGABYTE -> year = YEAR_2009
            totalMemory <= 512 * BYTES_PER_MEGABYTE -> year = YEAR_2010
            totalMemory <= 1024 * BYTES_PER_MEGABYTE -> year = YEAR_2011
            totalMemory <= 1536 * BYTES_PER_MEGABYTE -> year = YEAR_2012
            totalMemory <= 2048 * BYTES_PER_MEGABYTE -> year = YEAR_2013
            else -> year = YEAR_2014
        }
        return year
    }

    // Adds the specified year to the array of year guesses.
    private fun addYearIfKnown(years: ArrayList<Int>, year: Int) {
        if (year != UNKNOWN_YEAR) {
            years.add(year)
        }
    }

    private fun estimateByRamAndCpu(context: Context): Int {
        val totalMemory = DeviceSystemInfo.getTotalMemory(context)
        return when {
            totalMemory == (-1).toLong() -> {
                estimateByMedian(context)
            }
            totalMemory <= 768 * BYTES_PER_MEGABYTE -> {
                if (DeviceSystemInfo.getCpuCores() <= 1) YEAR_2009 else YEAR_2010
            }
            // Example: exactly 1024 MB with a max frequency of 1,200,000 kHz skips the 768 MB
            // branch and lands here; 1,200,000 < 1,300,000 gives 2011.
            totalMemory <= 1024 * BYTES_PER_MEGABYTE -> {
                if (DeviceSystemInfo.getMaxCpuFrequency() < 1300 * KHZ_PER_MHZ) YEAR_2011 else YEAR_2012
            }
            totalMemory <= 1536 * BYTES_PER_MEGABYTE -> {
                if (DeviceSystemInfo.getMaxCpuFrequency() < 1800 * KHZ_PER_MHZ) YEAR_2012 else YEAR_2013
            }
            totalMemory <= 2048 * BYTES_PER_MEGABYTE -> {
                YEAR_2013
            }
            totalMemory <= 3072 * BYTES_PER_MEGABYTE -> {
                YEAR_2014
            }
            totalMemory <= 5120 * BYTES_PER_MEGABYTE -> {
                YEAR_2015
            }
            else -> {
                YEAR_2016
            }
        }
    }

    private fun estimateByMedian(context: Context): Int {
        // Compute median of the year guesses.
        val years = ArrayList<Int>()
        addYearIfKnown(years, estimateByCpuCores())
        addYearIfKnown(years, estimateByCpuFrequency())
        addYearIfKnown(years, estimateByMemory(context))
        // Each helper reports UNKNOWN_YEAR when its metric is unavailable, so the list holds zero
        // to three guesses; with none, the estimate stays unknown.
        if (years.isEmpty()) return UNKNOWN_YEAR
        years.sort()

        return if (years.size and 1 == 1) {
            years[years.size / 2]
        } else {
            // An even count means two guesses: the lower one plus half their gap, rounded down by
            // integer division, e.g. 2011 and 2014 give 2011 + 1 = 2012.
            val iHigh = years.size / 2
            val iLow = iHigh - 1
            years[iLow] + (years[iHigh] - years[iLow]) / 2
        }
    }
}
