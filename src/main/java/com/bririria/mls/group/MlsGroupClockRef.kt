package com.bririria.mls.group

import com.bririria.mls.platform.TimeUtils

/** Function holder that reads the current time from [TimeUtils]. */
internal class MlsGroupClockRef(
    private val receiver: TimeUtils,
) : () -> Long {
    /**
     * Reads the clock on every call rather than caching a value.
     */
    override fun invoke(): Long = receiver.now()
}
