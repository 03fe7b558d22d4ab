/*
 * Base activity whose onAccessUnlocked hook does nothing unless a subclass overrides it.
 */
package com.zenvano.browser

import android.app.Activity

open class ProductActivity : Activity() {
    protected open fun onAccessUnlocked() {}
}
