package com.bririria.mls.framing

/** The content type of a framed message, with its wire value. */
enum class ContentType(val value: Int) {
    /**
     * The wire value lives in value, so reordering entries does not change the encoding.
     */
    APPLICATION(1),
    PROPOSAL(2),
    COMMIT(3),
}
