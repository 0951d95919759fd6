package com.bririria.mls.tree

/** Why a LeafNode was made, with its uint8 wire value. */
enum class LeafNodeSource(val value: Int) {
    /**
     * These are uint8 wire values; decodeTls matches on value, not on the ordinal.
     */
    KEY_PACKAGE(1),
    UPDATE(2),
    COMMIT(3),
}
