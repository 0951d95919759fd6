package com.bririria.mls.group

import com.bririria.mls.codec.TlsReader
import com.bririria.mls.crypto.MlsCryptoProvider
import com.bririria.mls.messages.GroupContext
import com.bririria.mls.messages.MlsKeyPackage
import com.bririria.mls.platform.Hex
import com.bririria.mls.tree.BinaryTree
import com.bririria.mls.tree.Credential
import com.bririria.mls.tree.Extension
import com.bririria.mls.tree.LeafNode
import com.bririria.mls.tree.LeafNodeSource
import com.bririria.mls.tree.RatchetTree
import com.bririria.mls.tree.TreeKem
import com.bririria.mls.tree.TreeNode

/**
 * Group-level validation of data supplied by other parties: extensions,
 * leaf nodes, key packages and whole ratchet trees, checked against the
 * group's context and current tree.
 */
internal object GroupValidation {
    /**
     * Extension types exempt from the capabilities listing check in validateLeafNode.
     */
    val DEFAULT_EXTENSION_TYPES = setOf(1, 2, 3, 4, 5)
    val DEFAULT_PROPOSAL_TYPES = (1..7).toSet()

    enum class ExtensionContext { GROUP_CONTEXT, LEAF_NODE, GROUP_INFO, KEY_PACKAGE }

    /**
     * The only context in which each default extension type may appear.
     */
    private val DEFAULT_EXTENSION_CONTEXT: Map<Int, ExtensionContext> =
        mapOf(
            1 to ExtensionContext.LEAF_NODE,
            2 to ExtensionContext.GROUP_INFO,
            3 to ExtensionContext.GROUP_CONTEXT,
            4 to ExtensionContext.GROUP_INFO,
            5 to ExtensionContext.GROUP_CONTEXT,
        )

    /**
     * Validate a list of [Extension]s for the given [context]:
     * - no extension type may appear twice;
     * - a default extension type may only appear in its own context;
     * - the data of known default extensions must parse and be fully consumed.
     * Other extension types are accepted here.
     *
     * @throws IllegalArgumentException on any violation.
     */
    fun validateExtensions(
        extensions: List<Extension>,
        context: ExtensionContext,
    ) {
        val seen = mutableSetOf<Int>()
        for (ext in extensions) {
            require(seen.add(ext.extensionType)) { "Extension type ${ext.extensionType} appears twice" }
            // Types outside the default map are accepted without context or content checks.
            val allowedIn = DEFAULT_EXTENSION_CONTEXT[ext.extensionType] ?: continue
            require(allowedIn == context) {
                "Extension type ${ext.extensionType} may not appear in a $context"
            }
            // external_pub has two accepted encodings, so it is checked through externalPubKey
            // instead of the reader path below.
            if (ext.extensionType == 4) {
                externalPubKey(ext.extensionData)
                continue
            }
            val r = TlsReader(ext.extensionData)
            // Type 4 never reaches here and type 2 skips to the next extension, so only types 1, 3
            // and 5 are parsed.
            when (ext.extensionType) {
                1 -> r.readOpaqueVarInt()
                // The ratchet tree extension is not parsed here.
                2 -> continue
                // Three length-prefixed lists.
                3 -> repeat(3) { r.readOpaqueVarInt() }
                // A vector of (signature key, credential) entries.
                5 ->
                    r.readVectorVarInt { reader ->
                        reader.readOpaqueVarInt().also { Credential.decodeTls(reader) }
                    }
            }
            // Trailing bytes after the parsed structure are rejected, so each default extension
            // has exactly one accepted encoding.
            r.requireFullyConsumed("Extension ${ext.extensionType}")
        }
    }

    /**
     * Validate a [LeafNode] in the context of the group and tree it is meant for:
     *
     * - the credential is accepted by [policy];
     * - the leaf carries [expectedSource], if one is given;
     * - the signature verifies over the `LeafNodeTBS` form of the leaf's
     *   source (`key_package` leaves without group binding, others bound to
     *   [groupId] and [leafIndex]);
     * - the capabilities list protocol version 1, ciphersuite 0x0001, meet the
     *   group's required capabilities and include the leaf's own credential type;
     * - if [againstMembers], the credential types of this leaf and every other
     *   occupied leaf are mutually supported;
     * - a `key_package` leaf has a lifetime covering [now], when [now] is given;
     * - the extensions are valid for a leaf node and any non-default extension
     *   type is listed in the capabilities;
     * - if [againstMembers], no other occupied leaf uses the same signature
     *   key or encryption key.
     *
     * @param expectedSource the required `leaf_node_source`, or null to accept any.
     * @param leafIndex the leaf index the signature is bound to; required for
     *   non-`key_package` leaves.
     * @param replacedLeafIndex a leaf excluded from the member checks, or null.
     * @throws IllegalArgumentException on any violation.
     */
    fun validateLeafNode(
        leaf: LeafNode,
        expectedSource: LeafNodeSource?,
        groupId: ByteArray,
        leafIndex: Int?,
        tree: RatchetTree,
        replacedLeafIndex: Int?,
        groupExtensions: List<Extension>,
        policy: MlsGroupPolicy,
        now: Long?,
        againstMembers: Boolean = true,
    ) {
        // The policy sees the credential before any signature check, so it can reject a leaf whose
        // signature would still verify.
        policy.validateCredential(leaf.credential, leaf.signatureKey)
        expectedSource?.let { exp ->
            require(leaf.leafNodeSource == exp) {
                "LeafNode has leaf_node_source ${leaf.leafNodeSource}, expected $exp"
            }
        }

        when (leaf.leafNodeSource) {
            // A key_package leaf is signed before the group is known, so its TBS carries no group
            // id or leaf index.
            LeafNodeSource.KEY_PACKAGE ->
                require(
                    MlsCryptoProvider.verifyWithLabel(
                        leaf.signatureKey,
                        "LeafNodeTBS",
                        leaf.encodeTbs(),
                        leaf.signature,
                    ),
                ) { "Invalid LeafNode signature" }
            LeafNodeSource.COMMIT, LeafNodeSource.UPDATE -> {
                // A commit or update leaf's signature is bound to a position; without a leaf index
                // it cannot be verified and is rejected.
                requireNotNull(leafIndex) { "an ${leaf.leafNodeSource} leaf is signed for a leaf index" }
                require(
                    MlsCryptoProvider.verifyWithLabel(
                        leaf.signatureKey,
                        "LeafNodeTBS",
                        leaf.encodeTbs(groupId, leafIndex),
                        leaf.signature,
                    ),
                ) { "Invalid LeafNode signature" }
            }
        }

        val caps = leaf.capabilities
        require(1 in caps.versions) {
            "LeafNode does not support MLS protocol version 1"
        }
        require(1 in caps.ciphersuites) {
            "LeafNode does not support ciphersuite 0x0001"
        }
        // Required capabilities are checked only when the group extensions contain them; otherwise
        // this step is skipped.
        MlsGroup.findRequiredCapabilities(groupExtensions)?.let { req ->
            MlsGroup.requireCapabilitiesMeetRequirements(caps, req, "LeafNode")
        }
        // The leaf must list its own credential type as supported.
        require(leaf.credential.credentialType in caps.credentials) {
            "LeafNode does not list its own credential type ${leaf.credential.credentialType} in its capabilities"
        }

        if (againstMembers) {
            for (i in 0 until tree.leafCount) {
                // The leaf being replaced is skipped, so an update is not compared with its own
                // earlier version.
                if (replacedLeafIndex != null && i == replacedLeafIndex) continue
                val existing = tree.getLeaf(i) ?: continue
                require(leaf.credential.credentialType in existing.capabilities.credentials) {
                    "Member leaf $i does not support credential type ${leaf.credential.credentialType}"
                }
                // The reverse direction: this leaf must support every member's credential type.
                require(existing.credential.credentialType in caps.credentials) {
                    "LeafNode does not support credential type ${existing.credential.credentialType} used by leaf $i"
                }
            }
        }

        // Lifetime is enforced only for key_package leaves and only when a time is supplied;
        // validateTree passes null, so tree leaves are never checked for expiry.
        if (now != null && leaf.leafNodeSource == LeafNodeSource.KEY_PACKAGE) {
            requireNotNull(leaf.lifetime) { "key_package LeafNode without a lifetime" }
            require(lifetimeCovers(leaf, now)) { "KeyPackage lifetime expired or not yet valid" }
        }

        validateExtensions(leaf.extensions, ExtensionContext.LEAF_NODE)
        // Default extension types are exempt; any other type must be listed
        // in the leaf's capabilities.
        for (ext in leaf.extensions) {
            // Runs after validateExtensions, so duplicate or misplaced default types have already
            // been rejected.
            require(ext.extensionType in DEFAULT_EXTENSION_TYPES || ext.extensionType in caps.extensions) {
                "LeafNode carries extension ${ext.extensionType} its capabilities do not list"
            }
        }

        if (againstMembers) {
            for (i in 0 until tree.leafCount) {
                if (replacedLeafIndex != null && i == replacedLeafIndex) continue
                val existing = tree.getLeaf(i) ?: continue
                require(!existing.signatureKey.contentEquals(leaf.signatureKey)) {
                    "Duplicate signature key: leaf $i already uses it"
                }
                require(!existing.encryptionKey.contentEquals(leaf.encryptionKey)) {
                    "Duplicate encryption key: leaf $i already uses it"
                }
            }
        }
    }

    /**
     * Returns the public key carried by an `external_pub` extension: data of
     * exactly 32 bytes is taken as the raw key, otherwise it is decoded as an
     * opaque vector that must be fully consumed.
     */
    fun externalPubKey(extensionData: ByteArray): ByteArray =
        if (extensionData.size == 32) {
            // Exactly 32 bytes is taken as a raw key, so a 32-byte vector with a length prefix is
            // never decoded as one.
            extensionData
        } else {
            val r = TlsReader(extensionData)
            r.readOpaqueVarInt().also { r.requireFullyConsumed("external_pub") }
        }

    /**
     * True if the leaf has no lifetime or [now] lies within it (compared unsigned).
     */
    fun lifetimeCovers(
        leaf: LeafNode,
        now: Long,
    ): Boolean {
        val lifetime = leaf.lifetime ?: return true
        // Unsigned comparison keeps timestamps above Long.MAX_VALUE ordered correctly; for example
        // a notAfter of -1 means the largest value, not a past time.
        val nowU = now.toULong()
        return nowU >= lifetime.notBefore.toULong() && nowU <= lifetime.notAfter.toULong()
    }

    /**
     * Validate a `KeyPackage` for the group it is being added to:
     *
     * - version and ciphersuite match the group's;
     * - the KeyPackage signature verifies;
     * - `init_key` differs from the leaf's `encryption_key`;
     * - the extensions are valid in the KeyPackage context;
     * - the embedded leaf passes [validateLeafNode] as a `key_package` leaf.
     *
     * @throws IllegalArgumentException on any violation.
     */
    fun validateKeyPackage(
        keyPackage: MlsKeyPackage,
        groupContext: GroupContext,
        tree: RatchetTree,
        policy: MlsGroupPolicy,
        now: Long?,
    ) {
        require(keyPackage.version == groupContext.version) {
            "KeyPackage version ${keyPackage.version} doesn't match the group's"
        }
        require(keyPackage.cipherSuite == groupContext.cipherSuite) {
            "KeyPackage ciphersuite ${keyPackage.cipherSuite} doesn't match the group's"
        }
        require(keyPackage.verifySignature()) { "Invalid KeyPackage signature" }
        // A KeyPackage whose init key equals its leaf's encryption key is rejected.
        require(!keyPackage.initKey.contentEquals(keyPackage.leafNode.encryptionKey)) {
            "KeyPackage init_key equals its leaf's encryption_key"
        }
        validateExtensions(keyPackage.extensions, ExtensionContext.KEY_PACKAGE)
        // leafIndex is null because a key_package leaf's signature has no group binding.
        validateLeafNode(
            leaf = keyPackage.leafNode,
            expectedSource = LeafNodeSource.KEY_PACKAGE,
            groupId = groupContext.groupId,
            leafIndex = null,
            tree = tree,
            replacedLeafIndex = null,
            groupExtensions = groupContext.extensions,
            policy = policy,
            now = now,
        )
    }

    /**
     * Validate a ratchet tree as a whole against [groupContext]:
     *
     * - the tree is not empty;
     * - the group context's extensions are valid;
     * - `tree_hash` matches [groupContext]'s;
     * - parent hashes are valid;
     * - every occupied leaf passes [validateLeafNode] and no two leaves share
     *   a signature key;
     * - every leaf supports every credential type in use;
     * - no encryption key appears in two nodes of the tree;
     * - every unmerged leaf listed by a parent is occupied, lies in that
     *   parent's subtree, and is listed as unmerged by every occupied node
     *   between it and that parent.
     *
     * @throws IllegalArgumentException / IllegalStateException on any violation.
     */
    fun validateTree(
        tree: RatchetTree,
        groupContext: GroupContext,
        policy: MlsGroupPolicy,
    ) {
        require(tree.leafCount > 0) { "ratchet_tree is empty" }
        validateExtensions(groupContext.extensions, ExtensionContext.GROUP_CONTEXT)
        require(tree.treeHash().contentEquals(groupContext.treeHash)) {
            "GroupInfo tree_hash does not match ratchet_tree"
        }
        // A non-null result describes the failure and is turned into an IllegalStateException.
        MlsGroup.verifyTreeParentHashesForJoin(tree)?.let {
            throw IllegalStateException("ratchet_tree fails parent_hash validation: $it")
        }

        val credTypes = mutableSetOf<Int>()
        val sigKeys = mutableSetOf<String>()
        for (i in 0 until tree.leafCount) {
            val leaf = tree.getLeaf(i) ?: continue
            // Member checks are off because the whole tree is checked in the loops below:
            // signature keys here, credential types next, encryption keys after.
            validateLeafNode(leaf, null, groupContext.groupId, i, tree, i, groupContext.extensions, policy, null, againstMembers = false)
            credTypes += leaf.credential.credentialType
            // Keys are compared as hex strings because ByteArray in a set uses identity equality.
            require(sigKeys.add(Hex.encode(leaf.signatureKey))) { "Duplicate signature key at leaf $i" }
        }
        // Runs after the first loop, because credTypes must hold the credential types of every
        // occupied leaf before any leaf is checked.
        for (i in 0 until tree.leafCount) {
            val leaf = tree.getLeaf(i) ?: continue
            require(leaf.capabilities.credentials.containsAll(credTypes)) {
                "Member leaf $i does not support every credential type in use ($credTypes)"
            }
        }
        // Every occupied node's encryption key, leaf and parent alike, must be unique in the tree.
        val encryptionKeys = mutableSetOf<String>()
        // Covers parent nodes too, so a parent reusing a leaf's encryption key is rejected.
        for (nodeIndex in 0 until BinaryTree.nodeCount(tree.leafCount)) {
            val encryptionKey =
                when (val node = tree.getNode(nodeIndex)) {
                    is TreeNode.Leaf -> node.leafNode.encryptionKey
                    is TreeNode.Parent -> node.parentNode.encryptionKey
                    null -> continue
                }
            require(encryptionKeys.add(Hex.encode(encryptionKey))) {
                "Encryption key at node $nodeIndex appears in another node of the tree"
            }
        }
        for (parentIdx in tree.parentNodeIndices()) {
            for (unmergedLeaf in tree.unmergedLeavesOf(parentIdx)) {
                // Bounds are checked before the leaf is used as a node below.
                require(unmergedLeaf in 0 until tree.leafCount && tree.getLeaf(unmergedLeaf) != null) {
                    "Parent $parentIdx lists unmerged leaf $unmergedLeaf, which is blank"
                }
                val unmergedNode = BinaryTree.leafToNode(unmergedLeaf)
                require(TreeKem.isInSubtree(parentIdx, unmergedNode)) {
                    "Parent $parentIdx lists unmerged leaf $unmergedLeaf, which is not its descendant"
                }
                // Every occupied node on the leaf's direct path below this
                // parent must also list the leaf as unmerged.
                for (intermediate in BinaryTree.directPath(unmergedLeaf, tree.leafCount)) {
                    // The walk stops at the listing parent; only nodes strictly between the leaf
                    // and that parent must also list it.
                    if (intermediate == parentIdx) break
                    if (tree.getNode(intermediate) != null &&
                        unmergedLeaf !in tree.unmergedLeavesOf(intermediate)
                    ) {
                        throw IllegalArgumentException(
                            "Node $intermediate between leaf $unmergedLeaf and its ancestor $parentIdx " +
                                "does not list it as unmerged",
                        )
                    }
                }
            }
        }
    }
}
