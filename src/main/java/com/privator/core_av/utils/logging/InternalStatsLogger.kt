/*
 * Polls registered stats commands on one background thread and passes the parsed results to
 * observers. Each command is stored under an id and is handed a callback that receives an
 * Array<StatsReport>. start schedules a tick that runs every command. Each callback parses its
 * reports with InternalStatsLoggerParser and, on the core's main executor, hands the map to every
 * observer, tagged with the command's id. Changes to the observer list are posted to that same
 * executor; stop cancels the schedule, and destroy also drops all commands and observers.
 */
package com.privator.core_av.utils.logging

import android.content.Context
import app.util.executeOnMain
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.utils.logging.internal.InternalStatsLoggerParser
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.webrtc.StatsReport

interface InternalStatsLogger {

    /**
     * Invoked when there is a new stats map entry
     *
     * @param id the id of the entry
     * @param stats the stats map
     */
    fun onStats(id: String, stats: HashMap<InternalStatsTypes, String>)

    companion object {

        private var logger: InternalStatsLoggerParser? = null
        // A concurrent map, because the scheduler thread iterates it while addCommand and
        // removeCommand may run on other threads.
        private var commands: MutableMap<String, ((Array<StatsReport>) -> Unit) -> Unit> = ConcurrentHashMap()
        private var observers: MutableList<InternalStatsLogger> = mutableListOf()

        private val scheduler: ScheduledExecutorService = Executors.newScheduledThreadPool(1)
        private var scheduledTask: ScheduledFuture<*>? = null
        private var isLogging: Boolean = false

        // Read only when start schedules the task, so a change takes effect after the next stop
        // and start.
        var PERIOD_MS = 1000L

        private fun removeAllObservers() {
            // Requires PrivatorCoreAV.instance to be set, otherwise the !! throws
            // NullPointerException; the same holds for addStatsObserver, removeStatsObserver and
            // start.
            executeOnMain((PrivatorCoreAV.instance!! as PrivatorCoreAV).executor) { observers.clear() }
        }

        internal fun addCommand(id: String, command: ((Array<StatsReport>) -> Unit) -> Unit) {
            commands[id] = command
        }

        /**
         * Add an observer
         *
         * @param logger the observer
         */
        fun addStatsObserver(logger: InternalStatsLogger) {
            executeOnMain((PrivatorCoreAV.instance!! as PrivatorCoreAV).executor) { observers.add(logger) }
        }

        internal fun destroy() {
            stop()
            commands.clear()
            removeAllObservers()
        }

        internal fun removeCommand(id: String) {
            commands.remove(id)
        }

        /**
         * Remove an observer
         *
         * @param logger the observer
         */
        fun removeStatsObserver(logger: InternalStatsLogger) {
            executeOnMain((PrivatorCoreAV.instance!! as PrivatorCoreAV).executor) { observers.remove(logger) }
        }

        /**
         * Start stats logging
         *
         * @param context the context used to create the stats parser
         */
        fun start(context: Context) {

            // A second start while logging is ignored; stop resets the flag, so a later start
            // builds a fresh parser and schedule.
            if (isLogging) return
            isLogging = true
            logger = InternalStatsLoggerParser(context)

            val av = PrivatorCoreAV.instance!! as PrivatorCoreAV

            scheduledTask = scheduler.scheduleAtFixedRate({
                logger?.run {
                    for ((key, action) in commands) {
                        action?.invoke {
                            logger?.run {
                                executeOnMain(av.executor) {
                                    for (observer in observers)
                                        observer.onStats(key, Companion.logger!!.log(it))

                                }
                            }
                        }
                    }
                }
            }, 0, PERIOD_MS, TimeUnit.MILLISECONDS)
        }

        /**
         * Stop stats logging
         */
        fun stop() {
            isLogging = false
            scheduledTask?.cancel(true)
        }
    }
}
