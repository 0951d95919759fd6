package com.bririria.mls.tree

/**
 * Index arithmetic of a ratchet tree in array form: leaf i is node 2i,
 * parents sit at the odd indices and a parent's level is its count of
 * trailing 1 bits.
 */
object BinaryTree {
    /**
     * For example, 4 leaves take 7 nodes.
     */
    fun nodeCount(leafCount: Int): Int = if (leafCount == 0) 0 else 2 * leafCount - 1

    fun leafToNode(leafIndex: Int): Int = 2 * leafIndex

    /**
     * Trailing ones count: leaves are 0, node 3 (0b11) is 2.
     */
    fun level(node: Int): Int = Integer.numberOfTrailingZeros(node.inv())

    /**
     * For example, 3 leaves give 5 nodes, and highestOneBit(5) - 1 = 3.
     */
    fun root(leafCount: Int): Int = Integer.highestOneBit(nodeCount(leafCount)) - 1

    /**
     * For example, left(3) = 3 xor 2 = 1 and right(3) = 3 xor 6 = 5.
     */
    fun left(parent: Int): Int = parent xor (1 shl (level(parent) - 1))

    fun right(parent: Int): Int = parent xor (3 shl (level(parent) - 1))

    fun parent(node: Int): Int {
        val k = level(node)
        // For example, parent(1) = 3 and parent(5) = 7 xor 4 = 3.
        return (node or (1 shl k)) xor ((node shr (k + 1) and 1) shl (k + 1))
    }

    /** Node indices from the leaf's parent up to and including the root. */
    fun directPath(
        leafIndex: Int,
        leafCount: Int,
    ): List<Int> {
        val root = root(leafCount)
        val path = mutableListOf<Int>()
        var node = leafToNode(leafIndex)
        // With one leaf the leaf is the root, so the path is empty.
        while (node != root) {
            node = parent(node)
            path += node
        }
        return path
    }
}
