/*
 * Gives each FadableConstraintLayout its own empty HashMap the first time pointerViews is read.
 */
package com.privator.android_sdk.call.ui

import com.privator.sdk_design.call.widgets.TorriVikView

internal object PointerViewsInitializer : (FadableConstraintLayout) -> HashMap<Any, TorriVikView> {

    override fun invoke(it: FadableConstraintLayout) = hashMapOf<Any, TorriVikView>()
}
