package com.bririria.mls.group

import com.bririria.mls.platform.TimeUtils

/** Function holder that reads the current time from [TimeUtils]. */
internal class MlsGroupClockRef(
    private val clock: TimeUtils,
) : () -> Long {
    /**
     * Reads the clock on every call rather than caching a value.
     */
    override fun invoke(): Long = clock.now()
}
