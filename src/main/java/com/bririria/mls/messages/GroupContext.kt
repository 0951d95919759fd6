package com.bririria.mls.messages

import com.bririria.mls.tree.Extension

/**
 * The parts of a group's `GroupContext` that validation reads.
 */
class GroupContext(
    val version: Int,
    val cipherSuite: Int,
    val groupId: ByteArray,
    val treeHash: ByteArray,
    val extensions: List<Extension>,
)
