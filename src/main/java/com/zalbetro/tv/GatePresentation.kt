package com.zalbetro.tv

/** 管控层是否正在呈现、能否静音的判定。 */
object GatePresentation {
    /** Window age within which an attached gate counts as shown while its visibility check runs. */
    const val VERIFY_GRACE_MS = 3_000L

    /** Audio may be muted only while learning is required and a gate or an input screen is up. */
    fun muteAllowed(gateVisible: Boolean, inputActive: Boolean, free: Boolean): Boolean =
        !free && (gateVisible || inputActive)

    fun presenting(attached: Boolean, verifiedVisible: Boolean, ageMs: Long): Boolean =
        attached && (verifiedVisible || ageMs in 0..VERIFY_GRACE_MS)
}
