/*
 * Handles each broadcast it receives by recording an alarm arrival, then reconciling the schedule;
 * the intent's contents are ignored.
 */
package com.zenvano.browser

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ScheduleReceiver:BroadcastReceiver() {
    override fun onReceive(context:Context,intent:Intent?) {
        LauncherDiagnostics.recordAlarmReceived(context)
        Scheduler.reconcile(context,"alarm")
    }
}
