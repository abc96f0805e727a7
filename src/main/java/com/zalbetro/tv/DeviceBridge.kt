/*
 * Exposes native device features to the page in a WebView through @JavascriptInterface methods:
 * device info, clipboard, network details, update install, speech, input dialogs, the parent
 * unlock and leaving the lock screen. These calls arrive off the UI thread, so anything that
 * starts an activity or touches the view is posted with runOnUiThread or view.post.
 * connectionAllowed gates the clipboard, network info, permissions page and password change, and a
 * null web turns input dialogs and speech notices into no-ops. The companion's launchPackage is
 * what resumePrevious falls back to.
 */
package com.zalbetro.tv

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.webkit.WebView

import org.json.JSONObject

/** 把本机服务能力交给网页：权限页、网络信息、朗读和语音。 */
open class DeviceBridge(
    protected val activity: Activity,
    private val connectionAllowed: Boolean = false,
    private val web: WebView? = null,
) {
    /**
     * isTv below returns false for every context, so platform is "android" here and version is the
     * fixed string 0.5.0.
     */
    @JavascriptInterface fun deviceInfo(): String = JSONObject().put("platform", if (isTv(activity)) "android-tv" else "android").put("model", Build.MODEL).put("version", "0.5.0").put("night", TvUi.systemNight(activity)).toString()
    @JavascriptInterface fun apiToken(): String = AdminAuth.deviceToken
    /**
     * Returns false when connections are not allowed, when the clipboard service is missing, or
     * when setting the clip throws; only the last case is logged.
     */
    @JavascriptInterface fun copyText(value: String): Boolean { if (!connectionAllowed) return false; return try { val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return false; clipboard.setPrimaryClip(ClipData.newPlainText("题了个题", value)); true } catch (error: Exception) { Diag.warn("UI", "copyText failed: ${error.message}"); false } }
    /**
     * An empty string, not JSON, means the page may not see connection details.
     */
    @JavascriptInterface fun lanInfo(): String = if (!connectionAllowed) "" else DeviceRuntime.connection(activity).toString()
    @JavascriptInterface fun openPermissions() {
        if (!connectionAllowed) return
        activity.runOnUiThread { activity.startActivity(Intent(activity, OnboardingActivity::class.java)) }
    }
    /**
     * Only a cached update that Updater judges newer than the installed one is returned, with the
     * current version added; otherwise the page gets an empty string.
     */
    @JavascriptInterface fun updateInfo(): String = Updater.newerThanCurrent(activity, Updater.cachedInfo(activity))?.let { Updater.toJson(it).put("current", Updater.currentVersion(activity)).toString() } ?: ""
    @JavascriptInterface fun installUpdate(url: String, latest: String, notes: String) {
        // Cached details win only when their URL matches the one the page sent; otherwise the
        // payload is built from the page's own latest, notes and url.
        val cached = Updater.newerThanCurrent(activity, Updater.cachedInfo(activity))?.takeIf { it.url == url }
        val info = cached?.let { Updater.toJson(it) } ?: JSONObject().put("latest", latest).put("notes", notes).put("url", url)
        info.put("current", "0.5.0")
        // UpdateActivity receives the whole payload as one JSON string under the "payload" extra.
        activity.runOnUiThread { activity.startActivity(Intent(activity, UpdateActivity::class.java).putExtra("payload", info.toString())) }
    }
    /**
     * readAloud passes an empty language to SpeechReader. Each speech call reports back through
     * speechNotice, which posts onto the WebView and calls window.SOTV_SPEECH_NOTICE only if the
     * page defined it.
     */
    @JavascriptInterface fun readAloud(text: String) = SpeechReader.read(activity, text, "", this::speechNotice)
    @JavascriptInterface fun readInLanguage(text: String, language: String) = SpeechReader.read(activity, text, language, this::speechNotice)
    @JavascriptInterface fun stopReading() = SpeechReader.stop()
    @JavascriptInterface fun playAudio(url: String) = SpeechReader.playAudio(activity, url, this::speechNotice)
    @JavascriptInterface fun speechStatus(): String = SpeechReader.status().toString()
    /** 把朗读状态推送给网页。 */
    private fun speechNotice(payload: JSONObject) { web?.let { view -> view.post { runCatching { view.evaluateJavascript("window.SOTV_SPEECH_NOTICE&&SOTV_SPEECH_NOTICE($payload)", null) } } } }
    /**
     * Wraps the companion helper with this activity as the context; only resumePrevious calls it.
     */
    private fun launchPackage(pkg: String): Boolean = launchPackage(activity, pkg)
    @JavascriptInterface fun answerInput(voice: Boolean) { activity.runOnUiThread { web?.let { InputSupport.open(activity, it, voice) } } }
    @JavascriptInterface fun answerText(draft: String, prompt: String) { activity.runOnUiThread { web?.let { InputSupport.openText(activity, it, draft, prompt) } } }
    /** 打开语音识别输入，识别语言由 SpeechReader 换算。 */
    @JavascriptInterface fun answerVoice(draft: String, prompt: String, language: String) { activity.runOnUiThread { web?.let { InputSupport.openVoice(activity, it, draft, prompt, SpeechReader.recognitionLanguage(language)) } } }
    @JavascriptInterface fun watchLesson() { activity.runOnUiThread { VideoLessons.open(activity) } }
    @JavascriptInterface fun openParent() { activity.runOnUiThread { activity.startActivity(Intent(activity, ParentActivity::class.java)) } }
    /**
     * The password dialog opens only when the config has allowQuizUnlock set, matching the first
     * check in quizUnlock.
     */
    @JavascriptInterface fun askParentPassword() { activity.runOnUiThread { if (quizUnlockAllowed()) web?.let { InputSupport.openPassword(activity, it, "输入家长密码，验证后可临时解锁 30 分钟") } } }
    /**
     * Answers with JSON: ok false with error "disabled" or "wrong" before anything changes, ok
     * true with the learning status on success, or error "failed" when a later step throws.
     */
    @JavascriptInterface fun quizUnlock(value: String): String {
        if (!quizUnlockAllowed()) return JSONObject().put("ok", false).put("error", "disabled").toString()
        if (!AdminAuth.verify(activity, value)) return JSONObject().put("ok", false).put("error", "wrong").toString()
        return try {
            // markVerified runs before the remote unlock, so it stays in effect even if the unlock
            // step below fails.
            AdminAuth.markVerified()
            // Asks for an unlock of QUIZ_UNLOCK_MINUTES, tagged "quiz".
            val status = DeviceRuntime.learning.remote("unlock", QUIZ_UNLOCK_MINUTES, "quiz")
            Diag.info("Auth", "家长在锁定页临时解锁 30 分钟")
            GateService.hideGates(); GateService.refreshNow()
            JSONObject().put("ok", true).put("status", status).toString()
        } catch (error: Exception) { Diag.warn("Auth", "quiz unlock failed: ${error.message}"); JSONObject().put("ok", false).put("error", "failed").toString() }
    }
    @JavascriptInterface fun exitToLauncher() {
        // optBoolean treats a missing canExit as false, so the call does nothing unless the status
        // explicitly allows exit.
        if (!DeviceRuntime.learning.status().optBoolean("canExit")) return
        activity.runOnUiThread { GateService.hideGates(); if (activity is GateActivity) activity.finish() else activity.moveTaskToBack(true) }
    }
    /** 隐藏锁定页后回到之前的应用；700 毫秒后若仍停在本应用或桌面，再主动启动它。 */
    @JavascriptInterface fun resumePrevious() {
        activity.runOnUiThread {
            GateService.hideGates()
            // The remembered app is read before the lock screen closes.
            val remembered = GateService.rememberedActive()
            if (activity is GateActivity) activity.finish() else activity.moveTaskToBack(true)
            // Nothing to relaunch when there is no remembered app, or it is this app or a
            // launcher.
            if (remembered == null || remembered == activity.packageName || Foreground.isLauncher(remembered)) return@runOnUiThread
            activity.window?.decorView?.postDelayed({
                // If the foreground check throws, now is null, which counts as still stuck here
                // and triggers the relaunch.
                val now = try { Foreground.current(activity) } catch (error: Exception) { null }
                if (now == null || now == activity.packageName || Foreground.isLauncher(now)) launchPackage(remembered)
            }, 700)
        }
    }
    /**
     * CLEAR_TOP brings up an existing MainActivity by clearing activities above it; a
     * ParentActivity caller also finishes itself.
     */
    @JavascriptInterface fun backToQuiz() { activity.runOnUiThread { activity.startActivity(Intent(activity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)); if (activity is ParentActivity) activity.finish() } }
    @JavascriptInterface fun changePassword() { if (!connectionAllowed) return; activity.runOnUiThread { if (activity is ParentActivity) activity.changePassword() } }
    /**
     * Always returns true once LearningNavigation has been told.
     */
    @JavascriptInterface fun navigationBlocked(): Boolean { LearningNavigation.notifyBlocked(activity); return true }

    /**
     * A missing key or any exception while reading config disables the quiz unlock.
     */
    private fun quizUnlockAllowed(): Boolean = runCatching { DeviceRuntime.store.config().optBoolean("allowQuizUnlock", false) }.getOrDefault(false)

    companion object {
        const val QUIZ_UNLOCK_MINUTES = 30
        fun isTv(context: Context): Boolean = false
        fun openSystemSettings(context: Context): Boolean {
            // The gate service is told a system page is opening; a failure there is ignored, so
            // settings still open.
            try { GateService.openingSystemPage(true) } catch (error: Exception) { }
            // 直接 startActivity，失败时依次回退到下一个设置页。
            for (intent in listOf(
                Intent(Settings.ACTION_SETTINGS),
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")),
            )) {
                try {
                    // NEW_TASK lets a non-activity context start these screens; the first intent
                    // that starts returns true and the app details page is tried only after the
                    // general settings page fails.
                    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    Diag.info("UI", "opened system settings ${intent.action}")
                    return true
                } catch (error: Exception) { }
            }
            Diag.warn("UI", "no system settings activity on this device")
            return false
        }
        fun launchPackage(context: Context, pkg: String): Boolean = try {
            // Returns false when the package has no launch intent.
            val intent = context.packageManager.getLaunchIntentForPackage(pkg) ?: return false
            // RESET_TASK_IF_NEEDED lets an existing task of that app come forward in its normal
            // launch state.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            context.startActivity(intent); Diag.info("UI", "resumed previous app $pkg"); true
        } catch (error: Exception) { Diag.warn("UI", "resume $pkg failed: ${error.message}"); false }
    }
}
