package com.bririria.mls.group

import com.bririria.mls.framing.Framing
import com.bririria.mls.framing.SenderType
import com.bririria.mls.messages.Proposal

/**
 * A proposal waiting to be committed, with its sender and, when available, the bytes its reference
 * is derived from.
 */
data class PendingProposal(
    val proposal: Proposal,
    val senderLeafIndex: Int,
    /**
     * The encoded authenticated content this proposal arrived in, from which
     * [proposalRef] is computed. Null when those bytes are not available.
     */
    val authenticatedContentBytes: ByteArray? = null,
    val senderType: SenderType = SenderType.MEMBER,
) {
    /**
     * The proposal reference computed by [Framing.proposalRef] over
     * [authenticatedContentBytes], computed once on first access. Null when
     * those bytes are not available.
     */
    val proposalRef: ByteArray? by lazy { authenticatedContentBytes?.let { Framing.proposalRef(it) } }

    /** Whether the member at [leafIndex] sent this proposal. */
    fun isFrom(leafIndex: Int): Boolean = senderType == SenderType.MEMBER && senderLeafIndex == leafIndex
}
