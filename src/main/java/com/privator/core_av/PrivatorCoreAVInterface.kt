package com.privator.core_av

import com.google.gson.Gson
import okhttp3.OkHttpClient

/**
 * PrivatorCoreAV is the main struct to get access to the core av components: [httpStack], [gson]
 */
interface PrivatorCoreAVInterface {
  /**
   * OkHttpClient to perform http calls
   */
  val httpStack: OkHttpClient

  /**
   * A gson instance
   */
  val gson: Gson

  /**
   * Releases the components this instance gives access to.
   */
  fun release()
}
