package com.bririria.mls.platform

/** The wall clock, in the unit of LeafNode lifetimes. */
object TimeUtils {
    /** Seconds since the Unix epoch. */
    fun now(): Long = System.currentTimeMillis() / 1000
}
