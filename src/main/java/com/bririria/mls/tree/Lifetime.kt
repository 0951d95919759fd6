package com.bririria.mls.tree

/**
 * The validity of a key_package LeafNode, in seconds since the Unix epoch;
 * both ends are uint64 on the wire.
 */
data class Lifetime(
    val notBefore: Long,
    val notAfter: Long,
)
