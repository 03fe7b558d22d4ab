/*
 * Grants access unconditionally, since allowed returns true for any context.
 */
package com.zenvano.browser

import android.content.Context

internal object ProductAccess {
    fun allowed(context: Context): Boolean = true
}
