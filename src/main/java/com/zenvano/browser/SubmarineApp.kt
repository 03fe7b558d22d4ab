/*
 * At process start it sets up product features, then copies the saved ad-block setting into
 * AdBlocker before installing its service worker client.
 */
package com.zenvano.browser

import android.app.Application

class SubmarineApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ProductFeatures.initialize(this)
        AdBlocker.enabled = ScheduleStore(this).adBlockEnabled
        AdBlocker.installServiceWorkerClient(this)
    }
}
