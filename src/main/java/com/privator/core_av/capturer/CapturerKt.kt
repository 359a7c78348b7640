/*
 * Lets callers build and type a capturer in one call from a configuration block.
 */
package com.privator.core_av.capturer

import androidx.appcompat.app.AppCompatActivity

inline fun <reified T : Capturer<*, *>> capturer(context: AppCompatActivity, noinline block: CapturerFactory.() -> Unit): T = CapturerFactory(context, block).create(T::class)
