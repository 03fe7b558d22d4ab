/*
 * Base class for activities that must close once the schedule stops allowing access. It turns off
 * Recents screenshots on Android 13+ and checks access on every resume. While the activity is
 * resumed it rechecks once a second on the main thread, calling finishAndRemoveTask as soon as
 * access ends.
 */
package com.zenvano.browser

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper

abstract class SecureInternalActivity : ProductActivity() {
    private val accessHandler = Handler(Looper.getMainLooper())
    private val check = object : Runnable {
        override fun run() {
            val store = ScheduleStore(this@SecureInternalActivity)
            if (store.ready && store.isAllowed()) {
                accessHandler.postDelayed(this, 1_000)
            } else {
                finishAndRemoveTask()
            }
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) setRecentsScreenshotEnabled(false)
    }

    override fun onResume() { super.onResume(); val store = ScheduleStore(this); if (store.ready && store.isAllowed()) accessHandler.post(check) else finishAndRemoveTask() }
    /**
     * Removing the callback here stops the loop while the activity is paused; onResume starts it
     * again.
     */
    override fun onPause() { accessHandler.removeCallbacks(check); super.onPause() }
    override fun onDestroy() { accessHandler.removeCallbacksAndMessages(null); super.onDestroy() }
}
