package com.bririria.mls.framing

/** Who sent a framed message, with its wire value. */
enum class SenderType(val value: Int) {
    /**
     * The wire value lives in value, so reordering entries does not change the encoding.
     */
    MEMBER(1),
    EXTERNAL(2),
    NEW_MEMBER_PROPOSAL(3),
    NEW_MEMBER_COMMIT(4),
}
