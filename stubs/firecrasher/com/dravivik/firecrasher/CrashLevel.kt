/*
 * Stand-in for FireCrasher (crash recovery library, not served by any registry): its recovery levels.
 */
package com.dravivik.firecrasher

enum class CrashLevel {
    /** Restart the current activity. */
    LEVEL_ONE,
    /** Close the current activity. */
    LEVEL_TWO,
    /** Restart the application from its launcher activity. */
    LEVEL_THREE
}
