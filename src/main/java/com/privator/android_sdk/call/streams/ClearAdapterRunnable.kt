/*
 * Wraps clearing the adapter's item list in a Runnable so it can be posted.
 */
package com.privator.android_sdk.call.streams

import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter

internal class ClearAdapterRunnable(val adapter: FastItemAdapter<*>) : Runnable {
    override fun run() {
        adapter.itemAdapter.clear()
    }
}
