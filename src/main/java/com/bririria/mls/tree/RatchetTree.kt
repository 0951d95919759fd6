package com.bririria.mls.tree

import com.bririria.crypto.sha2.sha256
import com.bririria.mls.codec.TlsSerializable
import com.bririria.mls.codec.TlsWriter

/**
 * A ratchet tree in array form, null standing for a blank node. A truncated
 * list is padded with blank nodes to the 2n-1 nodes of the smallest full tree
 * of n leaves, n a power of two, that holds it; no nodes make an empty tree.
 */
class RatchetTree(nodes: List<TreeNode?>) {
    /** n is the highest power of two not above the number of nodes given, since 2n > that number. */
    val leafCount: Int = Integer.highestOneBit(nodes.size)

    /**
     * For example, 5 nodes give leafCount 4 and are padded with two blanks to 7; 0 nodes stay
     * empty.
     */
    private val nodes: List<TreeNode?> = nodes + List(BinaryTree.nodeCount(leafCount) - nodes.size) { null }

    init {
        // A blank fits anywhere; a non-blank node must be a leaf at an even index and a parent at
        // an odd one.
        require(this.nodes.withIndex().all { (i, node) -> node == null || (node is TreeNode.Leaf) == (i % 2 == 0) }) {
            "Leaf nodes must sit at even indices and parent nodes at odd ones"
        }
    }

    fun getNode(nodeIndex: Int): TreeNode? = nodes[nodeIndex]

    /**
     * After init, a non-null node at an even index is always a Leaf, so the cast holds; an index
     * past the tree throws.
     */
    fun getLeaf(leafIndex: Int): LeafNode? = (nodes[BinaryTree.leafToNode(leafIndex)] as TreeNode.Leaf?)?.leafNode

    /** Indices of every parent position, blank or not. */
    fun parentNodeIndices(): List<Int> = (1 until nodes.size step 2).toList()

    /** The unmerged leaves a parent node lists; empty for a blank node. */
    fun unmergedLeavesOf(nodeIndex: Int): List<Int> = (nodes[nodeIndex] as? TreeNode.Parent)?.parentNode?.unmergedLeaves.orEmpty()

    /** The tree hash of the root. */
    fun treeHash(): ByteArray = treeHash(BinaryTree.root(leafCount), emptySet())

    /**
     * The tree hash of the subtree at [nodeIndex], with every leaf in
     * [removedLeaves] blanked and left out of every parent's unmerged leaves.
     */
    fun treeHash(
        nodeIndex: Int,
        removedLeaves: Set<Int>,
    ): ByteArray {
        val w = TlsWriter()
        // An even index is a leaf position.
        if (nodeIndex % 2 == 0) {
            val leafIndex = nodeIndex / 2
            // Tag 1 marks a leaf; the leaf index is hashed even when the leaf is blank or removed.
            w.putUint8(1)
            w.putUint32(leafIndex)
            // A removed leaf hashes as blank.
            putOptional(w, getLeaf(leafIndex)?.takeIf { leafIndex !in removedLeaves })
        } else {
            val parent =
                (nodes[nodeIndex] as TreeNode.Parent?)?.parentNode?.let {
                    // A filtered copy is hashed; the stored node is left unchanged.
                    ParentNode(it.encryptionKey, it.parentHash, it.unmergedLeaves - removedLeaves)
                }
            // Tag 2 marks a parent.
            w.putUint8(2)
            putOptional(w, parent)
            // The left subtree's hash goes before the right's, both with the same removed set.
            w.putOpaqueVarInt(treeHash(BinaryTree.left(nodeIndex), removedLeaves))
            w.putOpaqueVarInt(treeHash(BinaryTree.right(nodeIndex), removedLeaves))
        }
        return sha256(w.toByteArray())
    }

    /**
     * The resolution of a node: a non-blank leaf itself, a non-blank parent
     * itself and its unmerged leaves (as node indices), a blank parent the
     * resolutions of its children.
     */
    fun resolution(nodeIndex: Int): List<Int> =
        when (val node = nodes[nodeIndex]) {
            is TreeNode.Leaf -> listOf(nodeIndex)
            is TreeNode.Parent -> listOf(nodeIndex) + node.parentNode.unmergedLeaves.map(BinaryTree::leafToNode)
            null ->
                if (nodeIndex % 2 == 0) {
                    // A blank leaf contributes nothing.
                    emptyList()
                } else {
                    // A blank parent passes through to its children, left before right.
                    resolution(BinaryTree.left(nodeIndex)) + resolution(BinaryTree.right(nodeIndex))
                }
        }

    /** `optional<T>`: 0 when absent, else 1 and the value. */
    private fun putOptional(
        w: TlsWriter,
        value: TlsSerializable?,
    ) {
        // One presence byte, then the value's encoding only when present.
        w.putUint8(if (value == null) 0 else 1)
        value?.encodeTls(w)
    }
}
