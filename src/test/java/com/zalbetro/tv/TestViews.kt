package com.zalbetro.tv

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Every view of type T under the activity's content, in layout order. */
inline fun <reified T : View> Activity.views(): List<T> = all(window.decorView).filterIsInstance<T>()

fun all(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

fun Activity.texts(): List<String> = views<TextView>().map { it.text.toString() }

/** Clicks the view showing the label, or the row that holds it. */
fun Activity.click(label: String) =
    generateSequence(views<TextView>().first { it.text.toString() == label } as View) { it.parent as? View }.first { it.isClickable }.performClick()
