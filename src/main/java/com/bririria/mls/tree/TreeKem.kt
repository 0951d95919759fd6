package com.bririria.mls.tree

/** Relations between ratchet-tree nodes used by TreeKEM. */
object TreeKem {
    /** Whether [node] is [ancestor] or lies below it. */
    fun isInSubtree(
        ancestor: Int,
        node: Int,
    ): Boolean = Math.abs(node - ancestor) < (1 shl BinaryTree.level(ancestor))
}
