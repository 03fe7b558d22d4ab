/*
 * Feature hooks for this build: always-surface support is on, home content is delegated to
 * MiniSupport, and the initialization and settings hooks do nothing.
 */
package com.zenvano.browser

import android.app.Activity
import android.content.Context
import android.webkit.WebView
import android.widget.LinearLayout
import kotlin.Triple

internal object ProductFeatures {
    const val supportsAlwaysSurface = true
    fun initialize(context: Context) = Unit
    fun addHomeContent(activity: Activity, body: LinearLayout) = MiniSupport.addHomeContent(activity, body)
    fun addSettings(activity: Activity, body: LinearLayout) = Unit
    /**
     * Returns no actions, so currentPage is never invoked.
     */
    fun browserActions(activity: Activity, currentPage: () -> WebView?): List<Triple<String, String, () -> Unit>> = emptyList()
}
