package com.zenvano.browser

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Every view under this one, depth first. */
fun View.all(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

/** The visible view showing this text or described by it, as a user finds it on the screen. */
fun View.find(label: String): View = all().first {
    it.isShown && ((it as? TextView)?.text?.toString() == label || it.contentDescription == label)
}

fun Activity.find(label: String): View = window.decorView.find(label)

fun Activity.click(label: String) = find(label).performClick()
