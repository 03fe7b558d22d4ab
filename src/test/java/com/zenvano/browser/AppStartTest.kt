/*
 * Checks two start paths: the Application's onCreate copies the stored ad-block choice into
 * AdBlocker.enabled, and the launch intent opens RecoveryActivity, whose repair button enables the
 * launcher alias.
 */
package com.zenvano.browser

import android.content.ComponentName
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alias = ComponentName(app, "com.zenvano.browser.BrowserLauncherAlias")

    @Test
    fun startAppliesTheStoredAdBlockChoice() {
        // commit writes at once, so the onCreate call below reads false.
        app.getSharedPreferences("schedule", 0).edit().putBoolean("ad_block", false).commit()
        (app as SubmarineApp).onCreate()
        assertFalse(AdBlocker.enabled)
        // Resets the global flag so later tests start with blocking on.
        AdBlocker.enabled = true
    }

    @Test
    fun recoveryScreenRepairSurfacesTheLauncherEntry() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(RecoveryActivity::class.java.name, launch.component!!.className)
        val recovery = Robolectric.buildActivity(RecoveryActivity::class.java, launch).setup().get()
        recovery.click("入口を復旧する")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(alias))
    }
}
