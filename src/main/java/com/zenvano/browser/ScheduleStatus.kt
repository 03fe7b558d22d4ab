package com.zenvano.browser

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Measures how long the current allowed period lasts by walking schedule boundaries forward until
 * one lands outside allowed time.
 */
object ScheduleStatus {
    // 現在から連続する許可時間の残りミリ秒。最大16境界まで辿る。
    // 未設定・許可外・境界なし・上限超過はnull。
    fun remainingMillis(store:ScheduleStore, nowMillis:Long=System.currentTimeMillis()):Long? {
        val now=Instant.ofEpochMilli(nowMillis).atZone(ZoneId.systemDefault()).toLocalDateTime()
        if (!store.configured || !store.isAllowed(now,nowMillis)) return null
        var cursor=nowMillis
        repeat(16) {
            val boundary=Scheduler.nextBoundaryMillis(store,cursor) ?: return null
            val boundaryTime=Instant.ofEpochMilli(boundary).atZone(ZoneId.systemDefault()).toLocalDateTime()
            // For example, at 9:00, a 10:00 boundary that is still allowed is skipped; a
            // disallowed 12:00 gives 10,800,000 ms.
            if (!store.isAllowed(boundaryTime,boundary)) return boundary-nowMillis
            cursor=boundary
        }
        return null
    }
}
