/*
 * Gates the pairing web page behind a parent password. On first run it asks for a new password;
 * otherwise it asks for the existing one, unless AdminAuth reports a recent verification. A
 * successful check swaps the form for a WebView showing the local #/pair page with a DeviceBridge
 * attached, and the same form is reused to change the password. The verified flag and the
 * stoppedAt timestamp together relock the page when the activity returns after more than a minute
 * in the background.
 */
package com.zalbetro.tv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class ParentActivity : Activity() {
  /**
   * Only one WebView is kept; it is destroyed whenever it is replaced, on relock and in onDestroy.
   */
  private var web: WebView? = null
  /**
   * Stays 0 until the first onStop, which keeps onStart from relocking on the first launch.
   */
  private var stoppedAt = 0L
  private var verified = false
  private var initialSetup = false
  private lateinit var submit: Button

  val requiresParentVerification: Boolean get() = !initialSetup && !verified

  override fun onCreate(state: Bundle?) {
    super.onCreate(state)
    DeviceRuntime.ensure(this)
    initialSetup = !AdminAuth.configured(this)
    // A recent verification recorded by AdminAuth skips the form entirely; on first run there is
    // no password to verify against.
    if (!initialSetup && AdminAuth.recentlyVerified()) {
      verified = true
      showConnection()
      return
    }
    showAuth(initialSetup)
  }

  private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

  fun changePassword() = showAuth(setup = true, changing = true)

  private fun showAuth(setup: Boolean, changing: Boolean = false) {
    val tv = DeviceBridge.isTv(this)
    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = if (tv) Gravity.CENTER_HORIZONTAL else Gravity.NO_GRAVITY
      setPadding(dp(24), dp(if (tv) 28 else 40), dp(24), dp(32))
      setBackgroundColor(TvUi.background(this@ParentActivity))
    }
    val panel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    // On TV the panel is a fixed 520 dp wide column centered by root; elsewhere it fills the width.
    root.addView(panel, LinearLayout.LayoutParams(if (tv) dp(520) else LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    panel.addView(
      text(
        when {
          changing -> "修改管理密码"
          setup -> "设置管理密码"
          else -> "家长验证"
        },
        size = if (tv) 32f else 28f,
        color = TvUi.foreground(this),
      ).also { it.paint.isFakeBoldText = true },
    )
    panel.addView(
      text(
        if (setup) "请设置 6–64 位密码。再次连接、打开管理面板和 API 都需要验证。"
        else "请输入管理密码",
        size = 15f,
        color = TvUi.muted(this),
      ),
    )
    val password = EditText(this).apply {
      hint = if (changing) "新密码" else "管理密码"
      isSingleLine = true
      inputType =
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
      transformationMethod = PasswordTransformationMethod.getInstance()
      imeOptions = EditorInfo.IME_ACTION_NEXT or EditorInfo.IME_FLAG_NO_EXTRACT_UI
      TvUi.field(this)
    }
    panel.addView(password, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
    // Built in every mode so submitForm always has a field to read, but only added to the layout
    // in setup mode.
    val confirm = EditText(this).apply {
      hint = "再次输入密码"
      isSingleLine = true
      inputType = password.inputType
      transformationMethod = PasswordTransformationMethod.getInstance()
      imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_EXTRACT_UI
      TvUi.field(this)
    }
    if (setup) {
      panel.addView(confirm, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
    }
    val error = text("", 14f, TvUi.palette(this).warn)
    panel.addView(error)
    // submit is reassigned on each call, and submitForm uses its enabled state as the guard for an
    // in-flight check.
    submit = TvUi.button(
      this,
      if (setup) "保存密码" else "验证并打开连接页",
      true,
    ) { submitForm(setup, password, confirm, error) }
    panel.addView(submit, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)).apply { topMargin = dp(4) })
    (if (setup) confirm else password).setOnEditorActionListener { _, _, _ ->
      submitForm(setup, password, confirm, error)
      true
    }
    // Verification offers a way back to MainActivity, and change mode offers a cancel back to the
    // connection page; initial setup has no exit button.
    if (!setup || changing) {
      panel.addView(
        TvUi.button(this, if (changing) "取消" else "返回答题") {
          if (changing) showConnection()
          else {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
          }
        },
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)).apply { topMargin = dp(12) },
      )
    }
    if (setup && !changing) {
      panel.addView(
        text(
          if (tv) "之后在学习页最上方连续短按遥控器 ↑ 5 次，可重新打开此入口。"
          else "之后在学习页连续点击左上角标题 5 次，可重新打开此入口。",
          size = 14f,
          color = TvUi.muted(this),
        ),
      )
    }
    setContentView(
      ScrollView(this).apply {
        isFillViewport = true
        setBackgroundColor(TvUi.background(this@ParentActivity))
        addView(root)
      },
    )
    password.requestFocus()
  }

  private fun text(
    value: String,
    size: Float,
    color: Int = TvUi.foreground(this),
  ) = TextView(this).apply {
    text = value
    textSize = size
    setTextColor(color)
    setPadding(0, dp(8), 0, dp(8))
  }

  private fun submitForm(
    setup: Boolean,
    password: EditText,
    confirm: EditText,
    error: TextView,
  ) {
    // Ignores a second submit, from the button or the keyboard action, while a verification is
    // still running.
    if (!submit.isEnabled) return
    val firstValue = password.text.toString()
    if (setup) {
      // Length is checked inclusively: 5 characters are rejected, 6 and 64 pass, and 65 is
      // rejected; the two fields must also match exactly.
      if (firstValue.length !in 6..64 || firstValue != confirm.text.toString()) {
        error.text = "密码需要 6–64 位，两次输入须一致"
        return
      }
      AdminAuth.setPassword(this, firstValue)
      initialSetup = false
      // Setting the password also counts as a verification; a device not yet onboarded goes to
      // OnboardingActivity, and this activity finishes.
      AdminAuth.markVerified()
      if (!Prefs.onboarded(this)) {
        startActivity(Intent(this, OnboardingActivity::class.java))
        finish()
        return
      }
      verified = true
      showConnection()
      return
    }
    submit.isEnabled = false
    submit.text = "正在验证…"
    error.text = ""
    // The password check runs on a background thread and its result is applied on the UI thread;
    // the isFinishing check stops the views from being touched after the activity has finished.
    Thread {
      val ok = AdminAuth.verify(this, firstValue)
      runOnUiThread {
        if (isFinishing) return@runOnUiThread
        submit.isEnabled = true
        submit.text = "验证并打开连接页"
        if (ok) {
          AdminAuth.markVerified()
          verified = true
          showConnection()
        } else {
          error.text = "密码错误，连续错误 5 次后需等待一分钟"
          password.setText("")
          password.requestFocus()
        }
      }
    }.start()
  }

  private fun showConnection() {
    currentFocus?.let {
      val manager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
      manager.hideSoftInputFromWindow(it.windowToken, 0)
    }
    web?.destroy()
    val view = WebShell(this).create(Prefs.localBase(this) + "#/pair").apply {
      addJavascriptInterface(DeviceBridge(this@ParentActivity, true, this), "SOTVNative")
    }
    web = view
    setContentView(view)
    web?.requestFocus()
  }

  override fun onStop() {
    super.onStop()
    stoppedAt = SystemClock.elapsedRealtime()
  }

  override fun onStart() {
    super.onStart()
    // Re-lock after the activity has been in the background for over a minute
    if (verified && stoppedAt > 0L && SystemClock.elapsedRealtime() - stoppedAt > 60_000L) {
      verified = false
      web?.destroy()
      web = null
      showAuth(false)
    }
  }

  override fun onDestroy() {
    web?.destroy()
    web = null
    super.onDestroy()
  }
}
