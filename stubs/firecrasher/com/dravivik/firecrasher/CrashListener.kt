/*
 * Stand-in for FireCrasher (crash recovery library, not served by any registry): told of each uncaught throwable.
 */
package com.dravivik.firecrasher

interface CrashListener {
    fun onCrash(throwable: Throwable)
}
