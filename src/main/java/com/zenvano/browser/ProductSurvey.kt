/*
 * Offers an optional survey invitation and a menu entry, but only while the configured form URL
 * passes acceptedUrl. The host calls tick with safeHome and allowed flags; each allowed, resumed
 * tick records a visit in SurveyStore, then shows the return-confirmation dialog when
 * store.pending or the invitation when store.due. Accepting the invitation opens the form with an
 * ACTION_VIEW intent, records store.opened and sets waitingForReturn, so tick stays quiet until
 * resume clears that flag. Only the confirmation's positive button passes true to finishPending.
 * The single dialog field is shared by both dialogs, and pause or a disallowed tick dismisses it.
 */
package com.zenvano.browser

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

// 任意の軽量アンケート。フォームURLが有効な場合だけ案内する。
// 回答はGoogleフォーム側で送信し、アプリ内には回答を保存しない。
internal class ProductSurvey(
    private val activity: Activity,
    // 既定ではmini_survey_urlリソースの値を使う。
    private val formUrl: () -> String = { activity.getString(R.string.mini_survey_url) },
) {
    // Holds the survey timing and pending state that tick, invite, openForm and confirmReturn all
    // read or update.
    private val store = SurveyStore(activity)
    // Holds whichever dialog is current; each prompt checks isShowing so that only one is on
    // screen at a time.
    private var dialog: AlertDialog? = null
    private var resumed = false
    // Set just before launching the form and cleared by resume or failedLaunch, so that no prompt
    // appears while the form is opening.
    private var waitingForReturn = false

    // Calls formUrl on every read, so a changed value takes effect immediately; null turns the
    // whole feature off.
    private val url: Uri?
        get() = acceptedUrl(formUrl())

    // 画面が前面にある間だけ案内を有効にする。
    fun resume() {
        resumed = true
        waitingForReturn = false
    }

    fun pause() {
        resumed = false
        dialog?.dismiss()
        dialog = null
    }

    // allowedでなければ表示中の案内を閉じる。案内を出すのはsafeHomeのときだけ。
    fun tick(safeHome: Boolean, allowed: Boolean) {
        if (!allowed) {
            dialog?.dismiss()
            dialog = null
            return
        }
        // Nothing is recorded when the URL is invalid or the screen is paused.
        if (url == null || !resumed) return
        val now = System.currentTimeMillis()
        // The visit is recorded even when the checks below then prevent any dialog.
        store.visit(now)
        if (!safeHome || dialog?.isShowing == true || waitingForReturn) return
        // An unconfirmed earlier opening takes priority over a new invitation.
        if (store.pending) confirmReturn() else if (store.due(now)) invite()
    }

    // フォームURLが無効なら項目なし。
    fun menuAction(): BrowserChrome.MenuAction? {
        url ?: return null

        return BrowserChrome.MenuAction("more", "改善アンケート") {
            // Permission is checked again at click time, because the schedule may no longer allow
            // it since the action was created.
            if (!permitted()) return@MenuAction
            // Unlike tick, a manual selection skips the due check and invites at once.
            if (store.pending) confirmReturn() else invite()
        }
    }

    // Builds a fresh ScheduleStore on each call, so every check reads the current schedule.
    private fun permitted(): Boolean =
        !activity.isFinishing &&
            ScheduleStore(activity).let { it.ready && it.isAllowed() }

    private fun invite() {
        if (!permitted() || dialog?.isShowing == true) return
        url ?: return
        // The prompt is recorded before showing, so it counts even if the user picks "あとで" or
        // dismisses.
        store.prompted(System.currentTimeMillis())
        dialog = AlertDialog.Builder(activity)
            .setTitle("Miniの改善にご協力ください")
            .setMessage(
                "短いアンケートをGoogleフォームで開きます。回答は任意で、回答しなくても機能は変わりません。" +
                    "閲覧履歴やブックマークは送信しません。フォームにはGoogleのプライバシーポリシーが適用されます。"
            )
            .setPositiveButton("回答する") { _, _ -> openForm() }
            .setNegativeButton("あとで", null)
            .setNeutralButton("今回はしない", null)
            .create()
        dialog?.show()
    }

    private fun openForm() {
        // Re-reads the URL in case it became invalid while the invitation was open.
        val target = url ?: return
        if (!permitted()) return
        // 起動を試み、失敗は例外で扱う。
        waitingForReturn = true
        // Recorded before startActivity, so failedLaunch can close the pending state as not
        // submitted.
        store.opened(System.currentTimeMillis())
        // A missing handler and a refused launch both take the same failure path.
        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, target).addCategory(Intent.CATEGORY_BROWSABLE)
            )
        } catch (_: ActivityNotFoundException) {
            failedLaunch()
        } catch (_: SecurityException) {
            failedLaunch()
        }
    }

    private fun failedLaunch() {
        // Clears the wait so later ticks can prompt again.
        waitingForReturn = false
        store.finishPending(false, System.currentTimeMillis())
        Ui.toast(activity, "フォームを開けませんでした。回答回数には数えていません")
    }

    // 送信済みの直接表明だけが回数に入る。キャンセル・開いただけは数えない。
    private fun confirmReturn() {
        if (!permitted() || dialog?.isShowing == true) return
        dialog = AlertDialog.Builder(activity)
            .setTitle("アンケートの回答確認")
            .setMessage(
                "フォームで回答の送信まで完了しましたか？ご自身の申告で回数を記録します。" +
                    "フォームを開いただけでは回答済みになりません。合計2回の回答確認後は自動案内を停止します。"
            )
            .setPositiveButton("回答を送信しました") { _, _ ->
                if (permitted()) store.finishPending(true, System.currentTimeMillis())
            }
            .setNegativeButton("まだ送信していません") { _, _ ->
                store.finishPending(false, System.currentTimeMillis())
            }
            .create()
        // Runs on any dismissal, including back or outside taps and after either button, and each
        // time records the pending state as not submitted.
        dialog?.setOnDismissListener {
            store.finishPending(false, System.currentTimeMillis())
        }
        dialog?.show()
    }

    // https・ユーザー情報なし・既定ポートのGoogleフォームURLだけを受け入れる。
    internal companion object {
        internal fun acceptedUrl(value: String): Uri? {
            // Surrounding whitespace is trimmed before parsing.
            val candidate = Uri.parse(value.trim())
            val accepted = candidate.scheme == "https" &&
                candidate.userInfo == null &&
                candidate.port == -1 &&
                (
                    (candidate.host == "docs.google.com" &&
                        candidate.path.orEmpty().startsWith("/forms/")) ||
                        (candidate.host == "forms.gle" && candidate.path.orEmpty().length > 1)
                    )
            return if (accepted) candidate else null
        }
    }
}
