/*
 * Builds a text report of how the app's launcher alias looks through different Android APIs. It
 * covers the enabled default declared in the installed APK, launcher-category activities from
 * PackageManager with and without disabled components, and the list LauncherApps exposes to home
 * apps. Each of these lookups is wrapped in runCatching, so a failing query prints as unavailable
 * with its exception name instead of aborting the report. launcherEntries is also usable on its
 * own and returns components rather than text.
 */
package com.zenvano.browser

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process

internal object LauncherInspection {
    @Suppress("DEPRECATION")
    fun describe(context: Context): String {
        val packageManager = context.packageManager
        val packageName = context.packageName
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        // Parsing the installed APK file yields the manifest's declared enabled value, unaffected
        // by runtime enabled-state overrides.
        val archiveInfo = runCatching {
            packageManager.getPackageArchiveInfo(
                context.applicationInfo.sourceDir,
                PackageManager.GET_ACTIVITIES or PackageManager.GET_DISABLED_COMPONENTS,
            )
        }.getOrNull()
        val archiveAlias = archiveInfo?.activities
            ?.firstOrNull { activity -> activity.name == "com.zenvano.browser.BrowserLauncherAlias" }
        val launcherIntent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(packageName)
        // Without flags, disabled components are excluded. Comparing this with the next query
        // shows whether the alias is currently hidden.
        val normalEntries = runCatching {
            packageManager.queryIntentActivities(launcherIntent, 0).map { info ->
                info.activityInfo.name
            }
        }
        val entriesIncludingDisabled = runCatching {
            packageManager.queryIntentActivities(
                launcherIntent,
                PackageManager.MATCH_DISABLED_COMPONENTS,
            ).map { info ->
                "${info.activityInfo.name} (enabled=${info.activityInfo.enabled})"
            }
        }
        val systemLauncherEntries = launcherEntries(context).map { entries ->
            entries.map(ComponentName::flattenToShortString)
        }

        return buildString {
            appendLine("入口調査版 L2")
            appendLine("アプリ：$packageName")
            appendLine("版：${packageInfo.versionName} / ${packageInfo.longVersionCodeCompat()}")
            appendLine("端末：${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE}")
            appendLine(
                "インストール済みAPKの入口初期値：" +
                    (archiveAlias?.enabled?.toString() ?: "取得不可"),
            )
            appendLine("通常の起動入口：${describeList(normalEntries)}")
            appendLine("無効な入口を含む照会：${describeList(entriesIncludingDisabled)}")
            appendLine("OSがランチャーへ返す入口：${describeList(systemLauncherEntries)}")
            append("※取得不可は入口がないことを意味しません。ホームアプリの実際の描画は別です。")
        }
    }

    /**
     * Any exception, including one from a null service, is returned as a failed Result rather than
     * thrown.
     */
    fun launcherEntries(context: Context): Result<List<ComponentName>> = runCatching {
        val launcherApps = context.getSystemService(LauncherApps::class.java)
        launcherApps.getActivityList(context.packageName, Process.myUserHandle())
            .map(LauncherActivityInfo::getComponentName)
    }

    /**
     * An empty successful list prints as a single "none" entry, which keeps it distinct from a
     * failed lookup.
     */
    private fun describeList(result: Result<List<String>>): String =
        result.fold(
            onSuccess = { entries -> entries.ifEmpty { listOf("なし") }.joinToString("\n") },
            onFailure = { error -> "取得不可（${error.javaClass.simpleName}）" },
        )

    /**
     * longVersionCode exists only from API 28, so older devices fall back to the int versionCode.
     */
    @Suppress("DEPRECATION")
    private fun PackageInfo.longVersionCodeCompat(): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else versionCode.toLong()
}
