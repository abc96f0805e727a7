/*
 * Extension helpers that restyle a Button or EditText in code, using a rounded flat
 * GradientDrawable, fixed colours and density-scaled padding.
 */
package com.zalbetro.tv

import android.graphics.drawable.GradientDrawable
import android.widget.Button
import android.widget.EditText

internal fun Button.learningStyle(primary: Boolean = false) {
    val dp = resources.displayMetrics.density
    // Clearing the tint keeps the theme from recolouring the GradientDrawable set below.
    backgroundTintList = null
    background = GradientDrawable().apply {
        setColor(if (primary) 0xFFDBA363.toInt() else 0xFFEDF1E7.toInt())
        cornerRadius = 14 * dp
    }
    setTextColor(if (primary) 0xFFFFFFFF.toInt() else 0xFF65735D.toInt())
    textSize = 16f
    isAllCaps = false
    elevation = 0f
    val pad = (12 * dp).toInt()
    setPadding(pad, pad, pad, pad)
}

internal fun EditText.learningField() {
    val dp = resources.displayMetrics.density
    background = GradientDrawable().apply {
        setColor(0xFFFCFDF9.toInt())
        // Stroke is one dp truncated but at least 1 px, so density 0.75 still draws a border.
        setStroke(dp.toInt().coerceAtLeast(1), 0xFFE4EBDD.toInt())
        cornerRadius = 12 * dp
    }
    setTextColor(0xFF303B31.toInt())
    setHintTextColor(0xFF8B9684.toInt())
    textSize = 17f
    val pad = (14 * dp).toInt()
    setPadding(pad, pad, pad, pad)
}
