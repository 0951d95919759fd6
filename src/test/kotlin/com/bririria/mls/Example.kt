/*
 * Runs an example flow with two members who hold fresh Ed25519 keys. A one-leaf ratchet tree for
 * alice and a group context bound to that tree's hash are validated. Bob's KeyPackage is then
 * validated twice: once as signed, and once with the first byte of its signature altered, printing
 * whether that copy is accepted or rejected. Members sign here because the library itself only
 * verifies.
 */
package com.bririria.mls

import com.bririria.mls.codec.TlsWriter
import com.bririria.mls.group.GroupValidation
import com.bririria.mls.group.MlsGroupPolicy
import com.bririria.mls.messages.GroupContext
import com.bririria.mls.messages.MlsKeyPackage
import com.bririria.mls.platform.TimeUtils
import com.bririria.mls.tree.Capabilities
import com.bririria.mls.tree.Credential
import com.bririria.mls.tree.Extension
import com.bririria.mls.tree.LeafNode
import com.bririria.mls.tree.LeafNodeSource
import com.bririria.mls.tree.Lifetime
import com.bririria.mls.tree.RatchetTree
import com.bririria.mls.tree.TreeNode
import java.security.KeyPairGenerator
import java.security.Signature

/**
 * A member with a fresh Ed25519 key pair from the JDK. Signing is the
 * example's own: the library only verifies.
 */
class Member(val name: String) {
    private val keyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

    /** The raw 32-byte public key: the last 32 bytes of its X.509 encoding. */
    val signatureKey: ByteArray = keyPair.public.encoded.takeLast(32).toByteArray()

    /** SignWithLabel: Ed25519 over SignContent("MLS 1.0 " + label, content). */
    fun sign(label: String, content: ByteArray): ByteArray {
        // Builds the same SignContent bytes that MlsCryptoProvider.verifyWithLabel rebuilds, so a
        // signature made here verifies there for the same label and content.
        val signContent = TlsWriter()
        signContent.putOpaqueVarInt("MLS 1.0 $label".toByteArray())
        signContent.putOpaqueVarInt(content)
        return Signature.getInstance("Ed25519").run {
            initSign(keyPair.private)
            update(signContent.toByteArray())
            sign()
        }
    }

    /** A signed key_package leaf with a basic credential. */
    fun leaf(
        encryptionKey: ByteArray = x25519PublicKey(),
        lifetime: Lifetime = Lifetime(TimeUtils.now() - 3600, TimeUtils.now() + 86400),
        extensions: List<Extension> = emptyList(),
    ): LeafNode {
        fun build(signature: ByteArray) = LeafNode(
            encryptionKey, signatureKey, Credential.Basic(name.toByteArray()), Capabilities(),
            LeafNodeSource.KEY_PACKAGE, lifetime, null, extensions, signature,
        )
        // encodeTbs leaves out the signature, so the empty placeholder does not change the signed
        // bytes. The key_package form, with no group binding, is the one signed.
        return build(sign("LeafNodeTBS", build(ByteArray(0)).encodeTbs()))
    }

    /** A signed KeyPackage for ciphersuite 0x0001 around [leaf]. */
    fun keyPackage(leaf: LeafNode = leaf(), initKey: ByteArray = x25519PublicKey()): MlsKeyPackage {
        // Same two-pass pattern: an empty signature while encoding KeyPackageTBS, which excludes
        // the key package signature but covers the leaf together with the leaf's own signature.
        val tbs = MlsKeyPackage(1, 1, initKey, leaf, emptyList(), ByteArray(0)).encodeTbs()
        return MlsKeyPackage(1, 1, initKey, leaf, emptyList(), sign("KeyPackageTBS", tbs))
    }
}

/** An X25519 public key from the JDK, raw. */
fun x25519PublicKey(): ByteArray = KeyPairGenerator.getInstance("X25519").generateKeyPair().public.encoded.takeLast(32).toByteArray()

fun main() {
    val alice = Member("alice")
    val bob = Member("bob")
    // One node gives highestOneBit(1) = 1 leaf and nodeCount(1) = 1 node, so the tree gets no
    // blank padding.
    val tree = RatchetTree(listOf(TreeNode.Leaf(alice.leaf())))
    // The context takes the tree's own hash, so the context and the tree given to validation
    // agree.
    val groupContext = GroupContext(1, 1, "example group".toByteArray(), tree.treeHash(), emptyList())
    val policy = MlsGroupPolicy.Permissive

    GroupValidation.validateTree(tree, groupContext, policy)
    println("Ratchet tree of ${tree.leafCount} member accepted")

    val keyPackage = bob.keyPackage()
    GroupValidation.validateKeyPackage(keyPackage, groupContext, tree, policy, TimeUtils.now())
    println("KeyPackage of bob accepted")

    // Adds 1 to the first signature byte of a copy, so the original key package keeps its valid
    // signature and every other field is reused unchanged.
    val signature = keyPackage.signature.copyOf().also { it[0] = (it[0] + 1).toByte() }
    val changed = MlsKeyPackage(1, 1, keyPackage.initKey, keyPackage.leafNode, keyPackage.extensions, signature)
    try {
        GroupValidation.validateKeyPackage(changed, groupContext, tree, policy, TimeUtils.now())
        println("Changed KeyPackage accepted")
    } catch (e: IllegalArgumentException) {
        println("Changed KeyPackage rejected: ${e.message}")
    }
}
