/*
 * Groups thin static forwarders to Android framework calls: permission checks and requests for two
 * activity types, notification builder and channel construction, a foreground start with a service
 * type, and receiver registration with flags. Each member only delegates, and @JvmStatic lets Java
 * callers use them as plain static methods.
 */
package com.zalbetro.tv

import android.app.Notification
import android.app.NotificationChannel
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

object ApiCompat {
    @JvmStatic
    fun checkSelfPermission(activity: AnswerInputActivity, permission: String) = activity.checkSelfPermission(permission)

    @JvmStatic
    fun checkSelfPermission(activity: OnboardingActivity, permission: String) = activity.checkSelfPermission(permission)

    @JvmStatic
    fun createBuilder(context: Context, channelId: String) = Notification.Builder(context, channelId)

    @JvmStatic
    fun createChannel(id: String, name: CharSequence, importance: Int) = NotificationChannel(id, name, importance)

    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun requestPermissions(activity: AnswerInputActivity, permissions: Array<String>, requestCode: Int) {
        activity.requestPermissions(permissions, requestCode)
    }

    /**
     * Forwards to the startForeground overload that also takes a foreground service type bitmask.
     */
    @JvmStatic
    fun startForeground(service: GateService, id: Int, notification: Notification, type: Int) {
        service.startForeground(id, notification, type)
    }

    @JvmStatic
    fun requestPermissions(activity: OnboardingActivity, permissions: Array<String>, requestCode: Int) {
        activity.requestPermissions(permissions, requestCode)
    }

    @JvmStatic
    fun noOp2() {
    }

    /**
     * Returns the sticky Intent matching the filter if one exists, otherwise null, as the platform
     * call does.
     */
    @JvmStatic
    fun registerReceiver(listener: RevivalListener, receiver: BroadcastReceiver, filter: IntentFilter, flags: Int): Intent? = listener.registerReceiver(receiver, filter, flags)
}
