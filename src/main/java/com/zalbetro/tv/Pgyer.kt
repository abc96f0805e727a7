package com.zalbetro.tv

import android.content.Context

/** 更新服务客户端。 */
object Pgyer {
    const val pageUrl = "https://www.pgyer.com/"

    fun info(context: Context, current: String, code: Int): Updater.Info? = null
}
