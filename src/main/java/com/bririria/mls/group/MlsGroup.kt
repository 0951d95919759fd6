package com.bririria.mls.group

import com.bririria.crypto.sha2.sha256
import com.bririria.mls.codec.TlsReader
import com.bririria.mls.codec.TlsWriter
import com.bririria.mls.tree.BinaryTree
import com.bririria.mls.tree.Capabilities
import com.bririria.mls.tree.Extension
import com.bririria.mls.tree.RatchetTree
import com.bririria.mls.tree.TreeKem
import com.bririria.mls.tree.TreeNode

/**
 * A member's view of a group: its own leaf index and the encryption private
 * key it holds for that leaf, plus the group-wide rules on capabilities and
 * parent hashes.
 */
class MlsGroup(
    val myLeafIndex: Int,
    private val encryptionPrivateKey: ByteArray,
) {
    /** The private key for our own leaf; the group holds none for another. */
    fun privateKeyFor(leafIndex: Int): ByteArray {
        // Any other index throws, even one that is a member of the tree.
        require(leafIndex == myLeafIndex) { "No private key held for leaf $leafIndex" }
        return encryptionPrivateKey
    }

    companion object {
        /** The required_capabilities extension (type 3), or null. */
        fun findRequiredCapabilities(extensions: List<Extension>): Extension? = extensions.firstOrNull { it.extensionType == 3 }

        /**
         * Throws IllegalArgumentException, naming [what], unless [caps] lists every
         * non-default extension and proposal type and every credential type that
         * [required] (a required_capabilities extension) asks for.
         */
        fun requireCapabilitiesMeetRequirements(
            caps: Capabilities,
            required: Extension,
            what: String,
        ) {
            // The three lists are read in RequiredCapabilities order: extension types, proposal
            // types, credential types.
            val r = TlsReader(required.extensionData)
            val extensionTypes = r.readVectorVarInt { it.readUint16() }
            val proposalTypes = r.readVectorVarInt { it.readUint16() }
            val credentialTypes = r.readVectorVarInt { it.readUint16() }
            // Types in the default sets pass without being listed in caps.
            for (type in extensionTypes - GroupValidation.DEFAULT_EXTENSION_TYPES) {
                require(type in caps.extensions) { "$what does not support required extension type $type" }
            }
            for (type in proposalTypes - GroupValidation.DEFAULT_PROPOSAL_TYPES) {
                require(type in caps.proposals) { "$what does not support required proposal type $type" }
            }
            // Credential types have no defaults, so each one must be listed in caps.
            for (type in credentialTypes) {
                require(type in caps.credentials) { "$what does not support required credential type $type" }
            }
        }

        /**
         * Null when every non-blank parent node has exactly one descendant whose
         * parent_hash links to it (RFC 9420 §7.9.2), else a sentence naming the
         * first parent node that has not.
         */
        fun verifyTreeParentHashesForJoin(tree: RatchetTree): String? {
            for (p in tree.parentNodeIndices()) {
                // Blank parents need no link and are skipped.
                val parent = (tree.getNode(p) as? TreeNode.Parent)?.parentNode ?: continue
                val left = BinaryTree.left(p)
                val right = BinaryTree.right(p)
                var linking = 0
                // Each child is tried with the other as its sibling. A link may come from either
                // side, and the count over both sides must be one.
                for ((child, sibling) in listOf(left to right, right to left)) {
                    val w = TlsWriter()
                    w.putOpaqueVarInt(parent.encryptionKey)
                    w.putOpaqueVarInt(parent.parentHash)
                    // The sibling's hash leaves out the parent's unmerged leaves, as they stood
                    // when the parent hash was computed.
                    w.putOpaqueVarInt(tree.treeHash(sibling, parent.unmergedLeaves.toSet()))
                    val parentHash = sha256(w.toByteArray())
                    val resolution = tree.resolution(child).toSet()
                    // Only the unmerged leaves under this child may legitimately share its
                    // resolution with the linking node.
                    val unmergedBelow = parent.unmergedLeaves.map(BinaryTree::leafToNode).filter { TreeKem.isInSubtree(child, it) }.toSet()
                    linking +=
                        resolution.count { d ->
                            val dHash =
                                when (val node = tree.getNode(d)) {
                                    is TreeNode.Leaf -> node.leafNode.parentHash
                                    is TreeNode.Parent -> node.parentNode.parentHash
                                    null -> null
                                }
                            // A descendant links only if its parent_hash matches and the rest of
                            // the child's resolution is exactly the unmerged leaves below it.
                            dHash != null && dHash.contentEquals(parentHash) && resolution - d == unmergedBelow
                        }
                }
                // Zero links and two links both fail.
                if (linking != 1) return "parent node $p has $linking linking descendants instead of exactly one"
            }
            return null
        }
    }
}
