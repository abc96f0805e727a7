/*
 * Decides whether the app may draw overlay windows by asking three sources in turn: the Settings
 * check, the SYSTEM_ALERT_WINDOW app op, and finally a live 1×1 window that is added and then
 * removed on the main thread. Only the live probe touches shared state. Its outcome is cached in
 * probed/probeOk, with lastProbeAt as the timestamp, so repeated calls within the retry window
 * return the cached answer. Probe failures store a short kind and a detail string for diagnostics,
 * and invalidate() forces the next probe to run.
 */
package com.zalbetro.tv

import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Overlay authorization with a bounded live probe.
 *
 * Settings.canDrawOverlays / AppOps can disagree on some OEM builds, so as a last
 * resort a 1×1 window is actually added. A successful probe counts as permission;
 * the result is cached (success rechecked after SUCCESS_RECHECK_MS, failure retried
 * after RETRY_MS) and failures are recorded for diagnostics.
 */
object OverlayAccess {
  /**
   * Taken from SystemClock.elapsedRealtime when a probe starts; -1 means no probe has run yet.
   */
  @Volatile
  var lastProbeAt: Long = -1L
    private set

  @Volatile
  var lastProbeError: String = ""
    private set

  @Volatile
  var lastProbeErrorKind: String = ""
    private set

  @Volatile
  private var probed = false

  @Volatile
  private var probeOk = false

  const val RETRY_MS = 60_000L
  const val SUCCESS_RECHECK_MS = 300_000L

  /**
   * Only clears probed, so the next probe() runs whatever time has passed; probeOk keeps its old
   * value until then.
   */
  fun invalidate() {
    probed = false
  }

  val probeSucceeded: Boolean get() = probeOk && probed

  fun canDraw(context: Context): Boolean =
    settingsCanDraw(context) || appOpsAllows(context) || probe(context)

  /**
   * True only when both cheap checks deny and the probe succeeds, that is, when the permission
   * shows up solely through the live window.
   */
  fun probeOnly(context: Context): Boolean =
    !settingsCanDraw(context) && !appOpsAllows(context) && probe(context)

  fun settingsCanDraw(context: Context): Boolean = try {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      Settings.canDrawOverlays(context)
    } else {
      context.checkCallingOrSelfPermission(
        android.Manifest.permission.SYSTEM_ALERT_WINDOW,
      ) == PackageManager.PERMISSION_GRANTED
    }
  } catch (_: Exception) {
    false
  }

  private fun appOpsAllows(context: Context): Boolean = try {
    val manager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      manager.unsafeCheckOpNoThrow(
        AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
        Process.myUid(),
        context.packageName,
      )
    } else {
      @Suppress("DEPRECATION")
      manager.checkOpNoThrow(
        AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
        Process.myUid(),
        context.packageName,
      )
    }
    mode == AppOpsManager.MODE_ALLOWED
  } catch (_: Throwable) {
    false
  }

  private fun probe(context: Context): Boolean {
    val now = SystemClock.elapsedRealtime()
    // Example: after a failed probe at 10_000 ms, a call at 50_000 ms is 40_000 ms later, which is
    // under RETRY_MS, so the cached false is returned; a success is reused for up to five minutes.
    val retryAfter = if (probeOk) SUCCESS_RECHECK_MS else RETRY_MS
    if (probed && now - lastProbeAt < retryAfter) return probeOk
    // Marked before probing, so callers arriving while this probe runs get the previous cached
    // result instead of starting another probe.
    probed = true
    lastProbeAt = now
    // On the main thread, posting and then waiting would block the very thread that must run the
    // probe, so the probe runs inline.
    if (Looper.myLooper() === Looper.getMainLooper()) return probeOnMain(context)

    val latch = CountDownLatch(1)
    var result = false
    val posted = try {
      Handler(Looper.getMainLooper()).post {
        result = probeOnMain(context)
        latch.countDown()
      }
    } catch (_: Throwable) {
      false
    }
    if (!posted) {
      record("no-main-looper", "cannot post probe to main thread")
      return false
    }
    // The countDown before await returns makes result visible here; on timeout false is returned,
    // but the posted runnable may still run afterwards and update probeOk.
    if (!latch.await(3, TimeUnit.SECONDS)) {
      record("window", "probe timed out after 3000ms")
      return false
    }
    return result
  }

  private fun probeOnMain(context: Context): Boolean {
    val type = GateOverlay.applicationWindowType()
    val typeName = GateOverlay.windowTypeName(type)
    val manager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
    if (manager == null) {
      record("no-window-service", "WindowManager unavailable type=$typeName")
      return false
    }

    val probe = View(context)
    val params = WindowManager.LayoutParams(
      1,
      1,
      type,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
      PixelFormat.TRANSLUCENT,
    ).apply {
      gravity = Gravity.TOP or Gravity.START
      title = "ZalbeTro overlay probe"
      alpha = 0.01f
    }
    return try {
      manager.addView(probe, params)
      // The view is removed at once so the probe window does not stay on screen; a failed removal
      // still counts as success and is only reported.
      val removed = try {
        manager.removeViewImmediate(probe)
        true
      } catch (_: Throwable) {
        false
      }
      probeOk = true
      lastProbeError = ""
      lastProbeErrorKind = ""
      Diag.warn(
        "Gate",
        "Settings.canDrawOverlays=false 但 1×1 探针 addView 成功（removed=$removed type=$typeName）→ 厂商 AppOps 不一致，本次会话按有权限处理",
      )
      true
    } catch (t: Throwable) {
      probeOk = false
      record(classify(t), "${t.javaClass.name}: ${t.message ?: ""} type=$typeName")
      try {
        manager.removeViewImmediate(probe)
      } catch (_: Throwable) {
      }
      false
    }
  }

  private fun record(kind: String, detail: String) {
    lastProbeErrorKind = kind
    lastProbeError = detail.ifEmpty { kind }
    Diag.warn("Gate", "overlay probe failed kind=$kind ${lastProbeError}")
  }

  private fun classify(error: Throwable): String = when (error) {
    is WindowManager.BadTokenException -> "bad-token"
    is WindowManager.InvalidDisplayException -> "invalid-display"
    is SecurityException -> "permission"
    is IllegalArgumentException -> "illegal-argument"
    else -> "window"
  }
}
