package com.bririria.mls.group

/** Which wire formats a group sends and accepts. */
enum class WireFormatPolicy {
    /** Handshake messages as PublicMessage, application messages as PrivateMessage. */
    MIXED_PLAINTEXT,
}
