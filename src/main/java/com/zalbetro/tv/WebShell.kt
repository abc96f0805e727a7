/*
 * Creates a WebView for one page and loads it. Media may start without a user gesture, and the
 * view is focusable in both modes so key input reaches it. Its background takes the app's TV
 * color.
 */
package com.zalbetro.tv

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient

/** 本机网页的 WebView 外壳：开启脚本与本地存储，页面内跳转留在本视图。 */
class WebShell(private val context: Context) {
    @SuppressLint("SetJavaScriptEnabled")
    fun create(url: String): WebView = WebView(context).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
        webViewClient = WebViewClient()
        isFocusable = true
        isFocusableInTouchMode = true
        setBackgroundColor(TvUi.background(context))
        loadUrl(url)
    }
}
