/*
 * Tests the MLS group validation rules and the encodings they rely on: ratchet-tree hashes and
 * parent hashes, key packages, leaf nodes, extensions, update path nodes, the stored sender
 * ratchet, proposal references, credential succession, labelled signatures and the group's key and
 * clock references. Fixtures arrive as hex constants and are parsed through the production
 * decoders. `context` builds a GroupContext from the tree's own computed hash, so a case fails
 * only on the field it changes. `refused` asserts both that validation throws and which rule
 * fired, by matching a fragment of the error message.
 */
package com.bririria.mls

import com.bririria.mls.codec.TlsReader
import com.bririria.mls.codec.TlsWriter
import com.bririria.mls.crypto.HpkeCiphertext
import com.bririria.mls.crypto.MlsCryptoProvider
import com.bririria.mls.framing.ContentType
import com.bririria.mls.framing.SenderType
import com.bririria.mls.group.DecryptedMessage
import com.bririria.mls.group.GroupValidation
import com.bririria.mls.group.GroupValidation.ExtensionContext
import com.bririria.mls.group.MlsGroup
import com.bririria.mls.group.MlsGroupClockRef
import com.bririria.mls.group.MlsGroupPolicy
import com.bririria.mls.group.MlsGroupPrivateKeyRef
import com.bririria.mls.group.OwnSenderRatchet
import com.bririria.mls.group.PendingProposal
import com.bririria.mls.messages.GroupContext
import com.bririria.mls.messages.MlsKeyPackage
import com.bririria.mls.messages.Proposal
import com.bririria.mls.platform.TimeUtils
import com.bririria.mls.tree.Credential
import com.bririria.mls.tree.Extension
import com.bririria.mls.tree.LeafNode
import com.bririria.mls.tree.Lifetime
import com.bririria.mls.tree.ParentNode
import com.bririria.mls.tree.RatchetTree
import com.bririria.mls.tree.TreeNode
import com.bririria.mls.tree.UpdatePathNode
import java.security.MessageDigest
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Splits the string into two-character chunks and parses each chunk as a base-16 byte, so "0a1b"
 * gives bytes 0x0a and 0x1b.
 */
private fun hex(s: String): ByteArray = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

/** The `ratchet_tree` extension's form: `optional<Node> nodes<V>`. */
private fun decodeNodes(tree: String): List<TreeNode?> =
    TlsReader(hex(tree)).readVectorVarInt { if (it.readUint8() == 1) TreeNode.decodeTls(it) else null }

/**
 * Taking the hash from `tree.treeHash()` keeps the tree_hash check satisfied for altered trees, so
 * only the rule under test can fail.
 */
private fun context(tree: RatchetTree, groupId: String = TREE0_GROUP_ID, version: Int = 1, cipherSuite: Int = 1) =
    GroupContext(version, cipherSuite, hex(groupId), tree.treeHash(), emptyList())

/**
 * Catching RuntimeException covers both IllegalArgumentException and IllegalStateException. A null
 * message counts as empty, so it fails the substring check.
 */
private fun refused(expected: String, block: () -> Unit) {
    val e = assertFailsWith<RuntimeException>(block = block)
    assertTrue(expected in e.message.orEmpty(), "expected '$expected', got: ${e.message}")
}

private val permissive = MlsGroupPolicy.Permissive

class MlsTest {
    private val tree0 = RatchetTree(decodeNodes(TREE0))

    @Test
    fun `ratchet trees of the vectors pass and broken ones are refused`() {
        // These are the vector trees with their expected hashes, so this loop checks that the
        // hashes are computed, not only compared.
        for ((tree, groupId, hash) in listOf(Triple(TREE0, TREE0_GROUP_ID, TREE0_HASH), Triple(TREE13, TREE13_GROUP_ID, TREE13_HASH))) {
            GroupValidation.validateTree(RatchetTree(decodeNodes(tree)), GroupContext(1, 1, hex(groupId), hex(hash), emptyList()), permissive)
        }
        // An all-zero tree hash cannot match, so validation must stop at the tree_hash rule.
        refused("tree_hash") {
            GroupValidation.validateTree(tree0, GroupContext(1, 1, hex(TREE0_GROUP_ID), ByteArray(32), emptyList()), permissive)
        }
        // Adding 1 to the first byte of node 1's encryption key changes what the parent hash
        // covers. Because `context` recomputes the tree hash, the parent_hash rule is the one that
        // fires.
        val nodes = decodeNodes(TREE0).toMutableList()
        val parent = (nodes[1] as TreeNode.Parent).parentNode
        val key = parent.encryptionKey.copyOf().also { it[0] = (it[0] + 1).toByte() }
        nodes[1] = TreeNode.Parent(ParentNode(key, parent.parentHash, parent.unmergedLeaves))
        val changed = RatchetTree(nodes)
        refused("parent_hash") { GroupValidation.validateTree(changed, context(changed), permissive) }
        val shared = x25519PublicKey()
        // Leaves sit at even node indexes, so the second holder of the shared key is node 2, and
        // the error names that node.
        val twoLeaves = RatchetTree(listOf(TreeNode.Leaf(Member("a").leaf(shared)), null, TreeNode.Leaf(Member("b").leaf(shared))))
        refused("Encryption key at node 2") { GroupValidation.validateTree(twoLeaves, context(twoLeaves), permissive) }
        refused("empty") { GroupValidation.validateTree(RatchetTree(emptyList()), GroupContext(1, 1, ByteArray(0), ByteArray(0), emptyList()), permissive) }
    }

    @Test
    fun `key packages are checked against the group`() {
        // The first four bytes of the vector blob are skipped before the KeyPackage itself is
        // decoded.
        val keyPackage = MlsKeyPackage.decodeTls(TlsReader(hex(KEY_PACKAGE).copyOfRange(4, hex(KEY_PACKAGE).size)))
        fun validate(kp: MlsKeyPackage, gc: GroupContext = context(tree0)) =
            GroupValidation.validateKeyPackage(kp, gc, tree0, permissive, TimeUtils.now())
        validate(keyPackage)
        refused("version") { validate(keyPackage, context(tree0, version = 2)) }
        refused("ciphersuite") { validate(keyPackage, context(tree0, cipherSuite = 2)) }
        // Changing one byte of the signature must break verification while leaving every other
        // field valid.
        val signature = keyPackage.signature.copyOf().also { it[5] = (it[5] + 1).toByte() }
        refused("KeyPackage signature") {
            validate(MlsKeyPackage(1, 1, keyPackage.initKey, keyPackage.leafNode, keyPackage.extensions, signature))
        }
        val bob = Member("bob")
        val leaf = bob.leaf()
        // An init key equal to the leaf's encryption key is refused.
        refused("init_key") { validate(bob.keyPackage(leaf, initKey = leaf.encryptionKey)) }
        // The lifetime ends 10 before the current time, so it no longer covers now.
        refused("lifetime") { validate(bob.keyPackage(bob.leaf(lifetime = Lifetime(0, TimeUtils.now() - 10)))) }
    }

    @Test
    fun `leaf nodes are checked against the group and its members`() {
        val commitLeaf = tree0.getLeaf(0)!!
        // The defaults describe leaf 0 of tree0 validated in its own place. Because `replaced = 0`
        // excludes that leaf from the duplicate-key checks, it does not collide with itself.
        fun validate(
            leaf: LeafNode = commitLeaf,
            leafIndex: Int? = 0,
            replaced: Int? = 0,
            groupExtensions: List<Extension> = emptyList(),
            policy: MlsGroupPolicy = permissive,
        ) = GroupValidation.validateLeafNode(leaf, null, hex(TREE0_GROUP_ID), leafIndex, tree0, replaced, groupExtensions, policy, null)
        validate()
        // This leaf is signed for a leaf index, so validating it without one is refused.
        refused("signed for a leaf index") { validate(leafIndex = null) }
        // The signature covers leaf index 0, so checking it against index 1 fails.
        refused("Invalid LeafNode signature") { validate(leafIndex = 1) }
        val denying = object : MlsGroupPolicy {
            override fun validateCredential(credential: Credential, signatureKey: ByteArray) = throw IllegalArgumentException("denied")
        }
        refused("denied") { validate(policy = denying) }
        // required_capabilities: no extension or proposal types, credential type 2 (x509).
        refused("required credential type 2") { validate(groupExtensions = listOf(Extension(3, hex("0000020002")))) }
        // 0xff00 is 65280. A fresh leaf carrying that extension is refused, as the message shows.
        refused("carries extension 65280") { validate(Member("c").leaf(extensions = listOf(Extension(0xff00, ByteArray(0)))), null, null) }
        // Without `replaced`, leaf 0 is compared with itself and its signature key counts as a
        // duplicate.
        refused("Duplicate signature key") { validate(replaced = null) }
        // A new leaf that reuses leaf 0's encryption key collides with it.
        refused("Duplicate encryption key") { validate(Member("d").leaf(commitLeaf.encryptionKey), null, null) }
    }

    @Test
    fun `extension rules`() {
        fun validate(vararg extensions: Extension) = GroupValidation.validateExtensions(extensions.toList(), ExtensionContext.GROUP_CONTEXT)
        refused("appears twice") { validate(Extension(9, ByteArray(0)), Extension(9, ByteArray(0))) }
        refused("may not appear") { validate(Extension(1, hex("00"))) }
        // The payload has bytes left over after type 3's contents are parsed, and the check
        // refuses them.
        refused("trailing bytes") { validate(Extension(3, hex("00000000"))) }
        validate(Extension(0xff00, hex("01")))
        val key = ByteArray(32) { it.toByte() }
        assertContentEquals(key, GroupValidation.externalPubKey(key))
        // Both a bare 32-byte key and one prefixed with the length byte 32 give the same key.
        assertContentEquals(key, GroupValidation.externalPubKey(byteArrayOf(32) + key))
        // The assertion requires that a not_after of -1 still covers the current time.
        assertTrue(GroupValidation.lifetimeCovers(Member("e").leaf(lifetime = Lifetime(0, -1)), TimeUtils.now()))
    }

    @Test
    fun `tree nodes and update path nodes encode as MLS`() {
        val nodes = decodeNodes(TREE13)
        // Writing a presence byte (0 or 1) before each optional node inside a vector must
        // reproduce the vector bytes exactly.
        val encoded = TlsWriter().apply { putVector { nodes.forEach { putUint8(if (it == null) 0 else 1); it?.encodeTls(this) } } }
        assertContentEquals(hex(TREE13), encoded.toByteArray())
        refused("Unknown node type: 3") { TreeNode.decodeTls(TlsReader(hex("03"))) }
        // A 16384-byte key takes the four-byte varint header of the deserialization vector.
        val node = UpdatePathNode(ByteArray(16384), listOf(HpkeCiphertext(hex("0102"), hex("03"))))
        val bytes = TlsWriter().also { node.encodeTls(it) }.toByteArray()
        assertContentEquals(hex("80004000"), bytes.copyOf(4))
        // Decoding the same bytes twice must give equal values, so equality compares the decoded
        // contents.
        assertEquals(UpdatePathNode.decodeTls(TlsReader(bytes)), UpdatePathNode.decodeTls(TlsReader(bytes)))
        // Dropping the final byte must be reported as truncation.
        refused("Truncated") { UpdatePathNode.decodeTls(TlsReader(bytes.copyOf(bytes.size - 1))) }
        // This length header is refused because it is not written in its shortest form.
        refused("shortest") { UpdatePathNode.decodeTls(TlsReader(hex("400000"))) }
    }

    @Test
    fun `own sender ratchet round-trips and binds to the encryption secret`() {
        val secret = hex("0123456789")
        val ratchet = OwnSenderRatchet(7, 3, OwnSenderRatchet.binderFor(secret), hex("aa"), 5, hex("bbcc"), 9)
        assertEquals(ratchet, OwnSenderRatchet.decodeTls(ratchet.encodeTls()))
        // A 14-byte prefix of the encoding yields null here rather than throwing.
        assertNull(OwnSenderRatchet.decodeTlsOrNull(ratchet.encodeTls().copyOf(14)))
        // The binder is the first 16 bytes of the SHA-256 of the encryption secret.
        assertContentEquals(MessageDigest.getInstance("SHA-256").digest(secret).copyOf(16), ratchet.treeBinder)
    }

    @Test
    fun `pending proposals are referenced and attributed`() {
        val proposal = PendingProposal(Proposal(1, ByteArray(0)), 2, hex("0102"))
        // 0x1a is 26, the length of the label "MLS 1.0 Proposal Reference". It is followed by 02,
        // the length of the two content bytes 01 02. The reference is the SHA-256 of this whole
        // input.
        val refInput = hex("1a") + "MLS 1.0 Proposal Reference".toByteArray() + hex("020102")
        assertContentEquals(MessageDigest.getInstance("SHA-256").digest(refInput), proposal.proposalRef)
        // Without authenticated content bytes there is nothing to hash, so the reference is null.
        assertNull(proposal.copy(authenticatedContentBytes = null).proposalRef)
        assertTrue(proposal.isFrom(2))
        assertFalse(proposal.isFrom(1))
        // Matching the index is not enough: an external sender with index 2 is not attributed to
        // member 2.
        assertFalse(proposal.copy(senderType = SenderType.EXTERNAL).isFrom(2))
    }

    @Test
    fun `credential succession keeps type and basic identity`() {
        val alice = Credential.Basic("alice".toByteArray())
        permissive.validateCredentialSuccession(alice, Credential.Basic("alice".toByteArray()))
        refused("identity") { permissive.validateCredentialSuccession(alice, Credential.Basic("bob".toByteArray())) }
        // Switching from a Basic to an X509 credential is refused on type, before identity is
        // compared.
        refused("credential type") { permissive.validateCredentialSuccession(alice, Credential.X509(emptyList())) }
    }

    @Test
    fun `signatures verify with their label`() {
        assertTrue(MlsCryptoProvider.verifyWithLabel(hex(SIGN_PUB), "SignWithLabel", hex(SIGN_CONTENT), hex(SIGN_SIGNATURE)))
        // Altering either the content or the signature by one byte must make verification return
        // false rather than throw.
        val content = hex(SIGN_CONTENT).also { it[0] = (it[0] + 1).toByte() }
        assertFalse(MlsCryptoProvider.verifyWithLabel(hex(SIGN_PUB), "SignWithLabel", content, hex(SIGN_SIGNATURE)))
        val signature = hex(SIGN_SIGNATURE).also { it[0] = (it[0] + 1).toByte() }
        assertFalse(MlsCryptoProvider.verifyWithLabel(hex(SIGN_PUB), "SignWithLabel", hex(SIGN_CONTENT), signature))
    }

    @Test
    fun `decrypted messages compare with their content type`() {
        val message = DecryptedMessage(1, ContentType.APPLICATION, hex("01"), 2)
        // Equal version, data and last field do not make two messages equal when their content
        // types differ.
        assertNotEquals(message, DecryptedMessage(1, ContentType.COMMIT, hex("01"), 2))
        assertNotEquals(message, DecryptedMessage(1, ContentType.APPLICATION, hex("02"), 2))
    }

    @Test
    fun `the group gives its own private key and the clock gives seconds`() {
        val keyRef = MlsGroupPrivateKeyRef(MlsGroup(2, hex("aa")))
        // The reference returns the key only for the group's own leaf index 2. Any other index,
        // such as 3, is refused.
        assertContentEquals(hex("aa"), keyRef(2))
        refused("leaf 3") { keyRef(3) }
        // The clock reports whole seconds, checked against the system time divided by 1000, with a
        // one-second tolerance for a second boundary.
        assertTrue(abs(MlsGroupClockRef(TimeUtils)() - System.currentTimeMillis() / 1000) <= 1)
    }
}
