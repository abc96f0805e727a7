/*
 * Hosts the app's full-screen WebView and routes launch, lifecycle and key events into it.
 * onCreate first recovers any leftover media muting, then sends the user to ParentActivity or
 * OnboardingActivity and finishes if setup is incomplete; otherwise it may ask for crash-upload
 * consent, picks a page route, builds the WebView and starts GateService. The web field and the
 * webReleased flag are shared state checked before every use of the view, because onStop on TV
 * destroys it and onResume rebuilds it. Being a GateActivity changes routing, update checks,
 * power-key handling and media pausing on resume.
 */
package com.zalbetro.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Toast

open class MainActivity : Activity() {
  protected lateinit var web: WebView
  private var crashDialog: AlertDialog? = null
  private var page = "quiz"
  private val remote = RemoteKeys { startActivity(Intent(this, ParentActivity::class.java)) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    MediaPause.recover(this)
    // Admin setup is checked before onboarding, and each redirect finishes and returns so no
    // WebView or service is started.
    if (!AdminAuth.configured(this)) { startActivity(Intent(this, ParentActivity::class.java)); finish(); return }
    if (!Prefs.onboarded(this)) { startActivity(Intent(this, OnboardingActivity::class.java)); finish(); return }
    DeviceRuntime.ensure(this)
    checkCrashReport()
    window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    if (DeviceBridge.isTv(this)) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    val reason = intent.getStringExtra("reason")
    // Only GateActivity shows the lock route, and only for reasons other than timeup or feedback;
    // e.g. reason=bedtime gives lock?reason=bedtime, while timeup or no reason gives quiz.
    page = if (this is GateActivity && reason != null && reason !in listOf("timeup", "feedback")) "lock?reason=$reason" else "quiz"
    createWeb()
    GateService.start(this)
  }
  private fun checkCrashReport() {
    // Returns early when no report is pending or consent is already on, so the dialog appears only
    // while consent is off.
    if (!CrashDetector.hasPending(this) || Prefs.crashUploadConsent(this)) return
    // The report is read and cleared before the user answers, so declining discards it while
    // accepting writes it back as pending for the upload.
    val report = CrashDetector.readAndClear(this)
    // Any earlier dialog is dismissed so only one is showing.
    crashDialog?.dismiss()
    crashDialog = AlertDialog.Builder(this)
      .setTitle("🚨 上次运行时发生了崩溃")
      .setMessage("是否允许上传崩溃日志帮助修复问题？\n\n包含：崩溃调用堆栈、设备型号、Android 版本、应用版本号\n不含：题库内容、管理密码、答题记录、局域网 IP\n\n日志将上传至开发者自建服务器，可随时在「设置 → 崩溃报告」关闭。")
      .setPositiveButton("同意并上传") { _, _ ->
        Prefs.setCrashUploadConsent(this, true); Prefs.setCrashUploadConsentAsked(this, true)
        val endpoint = Prefs.crashEndpoint(this); val token = Prefs.crashToken(this)
        CrashDetector.writePending(this, report)
        // With a blank endpoint, consent is stored and the rewritten report stays pending, but
        // nothing is uploaded now.
        if (endpoint.isNotBlank()) {
          Diag.uploadPendingCrash(this, endpoint, token)
          Toast.makeText(this, "正在上传崩溃日志，感谢反馈！", Toast.LENGTH_SHORT).show()
        } else {
          Toast.makeText(this, "已记录同意，请在设置页填写上传地址后生效。", Toast.LENGTH_LONG).show()
        }
      }
      .setNegativeButton("不了") { _, _ -> Prefs.setCrashUploadConsentAsked(this, true) }
      .setCancelable(false)
      .show()
  }
  private fun checkUpdate() {
    // GateActivity never checks for updates.
    if (this is GateActivity) return
    Updater.check(this) { release ->
      val latest = Updater.newerThanCurrent(this, release) ?: return@check
      // UI work is posted to the main thread and skipped if the activity is finishing or destroyed
      // by then.
      runOnUiThread {
        if (isFinishing || isDestroyed) return@runOnUiThread
        val payload = DeviceBridge(this).updateInfo()
        // Forced updates open UpdateActivity; optional ones go to the page's SOTV_UPDATE hook,
        // only while the WebView is alive.
        if (latest.force) {
          startActivity(Intent(this, UpdateActivity::class.java).putExtra("payload", payload))
        } else if (::web.isInitialized && !webReleased) {
          web.evaluateJavascript("window.SOTV_UPDATE&&SOTV_UPDATE($payload)", null)
        }
      }
    }
  }
  /**
   * True once the WebView is destroyed; web stays assigned, so isInitialized alone cannot tell
   * whether the view is live.
   */
  private var webReleased = false
  private fun createWeb() {
    // The URL is the local base plus a hash route; DeviceBridge is exposed to the page as
    // SOTVNative, and focus goes to the view for remote navigation.
    web = WebShell(this).create("${Prefs.localBase(this)}#/$page"); web.addJavascriptInterface(DeviceBridge(this, false, web), "SOTVNative"); setContentView(web); web.requestFocus(); webReleased = false
  }
  override fun onStop() {
    super.onStop(); MediaPause.release(this); SpeechReader.stop()
    // On TV the WebView is destroyed on stop unless InputSupport or AnswerInput reports an active
    // input session.
    val keepWeb = InputSupport.active || AnswerInput.active
    if (DeviceBridge.isTv(this) && ::web.isInitialized && !webReleased && !keepWeb) { (web.parent as? ViewGroup)?.removeView(web); web.destroy(); webReleased = true }
  }
  /**
   * Same routing rule as onCreate; a live view reloads the route and calls SOTV_RESUME, while a
   * released one picks up page when onResume recreates it.
   */
  override fun onNewIntent(intent: Intent?) { super.onNewIntent(intent); setIntent(intent); val reason = intent?.getStringExtra("reason"); page = if (this is GateActivity && reason != null && reason !in listOf("timeup", "feedback")) "lock?reason=$reason" else "quiz"; if (::web.isInitialized && !webReleased) { web.loadUrl("${Prefs.localBase(this)}#/$page"); web.evaluateJavascript("window.SOTV_RESUME&&SOTV_RESUME()",null) } }
  override fun onPause() { super.onPause(); if (::web.isInitialized && !webReleased) web.onPause() }
  /**
   * Gate screens pause media unless learning status reports free; a released WebView is rebuilt
   * before the update check and the resume hook.
   */
  override fun onResume() { super.onResume(); if (::web.isInitialized && !webReleased) web.onResume(); MediaPause.recover(this); if (Prefs.onboarded(this)) GateService.ensureRunning(this, "app"); if (this is GateActivity && !DeviceRuntime.learning.status().optBoolean("free")) MediaPause.pause(this); if (webReleased) createWeb(); checkUpdate(); if (::web.isInitialized && !webReleased) web.evaluateJavascript("window.SOTV_RESUME&&SOTV_RESUME()",null) }
  fun showNavigationBlocked(): Boolean = if (::web.isInitialized && !webReleased) LearningNavigation.showBlockedNotice(web) else false

  companion object {
    // 系统电源键：任何界面无条件放行，绝不拦截。学习页收到电源键时退出全屏交还系统处理。
    fun isPowerKey(keyCode: Int): Boolean =
      keyCode == KeyEvent.KEYCODE_POWER || keyCode == KeyEvent.KEYCODE_SLEEP || keyCode == KeyEvent.KEYCODE_SOFT_SLEEP
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    if (isPowerKey(event.keyCode)) {
      // Only on key down, and only on the gate screen; the event still reaches the system through
      // super.
      if (event.action == KeyEvent.ACTION_DOWN && this is GateActivity) {
        Diag.info("Gate", "遥控器电源键：退出全屏学习页，交给系统处理")
        finish()
      }
      return super.dispatchKeyEvent(event)
    }
    // 手机端不拦截回车键，交给系统处理。
    if (!DeviceBridge.isTv(this) && event.keyCode == KeyEvent.KEYCODE_ENTER) return super.dispatchKeyEvent(event)
    // A released view is passed as null so RemoteKeys still sees the key.
    val currentWeb = if (::web.isInitialized && !webReleased) web else null
    // Falls back to default handling when RemoteKeys does not consume the key.
    return remote.handle(currentWeb, event) || super.dispatchKeyEvent(event)
  }

  override fun onDestroy() {
    crashDialog?.dismiss(); crashDialog = null
    // Skipped when onStop already destroyed the view; the view is detached from its parent before
    // destroy.
    if (::web.isInitialized && !webReleased) { (web.parent as? ViewGroup)?.removeView(web); web.destroy(); webReleased = true }
    super.onDestroy()
  }
}
