/*
 * Same as ClearAdapterRunnable: a Runnable that empties the given adapter's item list.
 */
package com.privator.android_sdk.call.streams

import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter

internal class ClearAdapterRunnableAlt(val adapter: FastItemAdapter<*>) : Runnable {
    override fun run() {
        adapter.itemAdapter.clear()
    }
}
