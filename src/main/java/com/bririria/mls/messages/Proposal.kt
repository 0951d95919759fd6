package com.bririria.mls.messages

/**
 * A proposal: its [proposalType] and the encoding of its body.
 */
class Proposal(
    val proposalType: Int,
    val body: ByteArray,
)
