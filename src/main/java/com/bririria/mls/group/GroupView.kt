package com.bririria.mls.group

import com.bririria.mls.tree.Capabilities
import com.bririria.mls.tree.Extension

/**
 * A read-only view of a group's membership and extensions.
 *
 * @property myLeafIndex the current leaf index of the locally managed member.
 * @property leafCount total number of leaf nodes in the ratchet tree.
 * @property extensions the group's current `GroupContext` extensions.
 * @property memberIdentityHex maps a leaf index to the member's identity as hex.
 * @property leafCapabilities maps a leaf index to that member's advertised
 *   [Capabilities].
 */
class GroupView(
    val extensions: List<Extension>,
    val leafCount: Int,
    val myLeafIndex: Int,
    private val identityAt: (Int) -> String?,
    private val capabilitiesAt: (Int) -> Capabilities?,
) {
    /**
     * Returns null when the supplied lookup finds no identity for the index.
     */
    fun memberIdentityHex(leafIndex: Int): String? = identityAt(leafIndex)

    /**
     * Returns null when the supplied lookup finds no capabilities for the index.
     */
    fun leafCapabilities(leafIndex: Int): Capabilities? = capabilitiesAt(leafIndex)
}
