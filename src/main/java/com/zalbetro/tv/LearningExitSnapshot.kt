package com.zalbetro.tv

/** 是否允许退出学习，以及该状态的发布时间。 */
data class LearningExitSnapshot(
    val canExit: Boolean,
    val publishedAt: Long
)
