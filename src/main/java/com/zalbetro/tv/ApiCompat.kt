package com.zalbetro.tv

import android.app.Notification
import android.app.NotificationChannel
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

object ApiCompat {
    @JvmStatic
    fun checkSelfPermission(activity: AnswerInputActivity, str: String) = activity.checkSelfPermission(str)

    @JvmStatic
    fun checkSelfPermission(activity: OnboardingActivity, str: String) = activity.checkSelfPermission(str)

    @JvmStatic
    fun createBuilder(context: Context, str: String) = Notification.Builder(context, str)

    @JvmStatic
    fun createChannel(str: String, charSequence: CharSequence, i: Int) = NotificationChannel(str, charSequence, i)

    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun requestPermissions(activity: AnswerInputActivity, strArr: Array<String>, i: Int) {
        activity.requestPermissions(strArr, i)
    }

    @JvmStatic
    fun startForeground(service: GateService, i: Int, notification: Notification, i2: Int) {
        service.startForeground(i, notification, i2)
    }

    @JvmStatic
    fun requestPermissions(activity: OnboardingActivity, strArr: Array<String>, i: Int) {
        activity.requestPermissions(strArr, i)
    }

    @JvmStatic
    fun noOp2() {
    }

    @JvmStatic
    fun registerReceiver(listener: RevivalListener, receiver: BroadcastReceiver, filter: IntentFilter, i: Int): Intent? = listener.registerReceiver(receiver, filter, i)
}
