package com.bririria.mls.tree

import com.bririria.mls.codec.TlsReader
import com.bririria.mls.codec.TlsSerializable
import com.bririria.mls.codec.TlsWriter

/**
 * struct {
 *     HPKEPublicKey encryption_key;
 *     SignaturePublicKey signature_key;
 *     Credential credential;
 *     Capabilities capabilities;
 *     LeafNodeSource leaf_node_source;
 *     select (leaf_node_source) {
 *         case key_package: Lifetime lifetime;
 *         case update:      struct{};
 *         case commit:      opaque parent_hash<V>;
 *     };
 *     Extension extensions<V>;
 *     opaque signature<V>;
 * } LeafNode;
 *
 * [lifetime] is set for key_package leaves only, [parentHash] for commit leaves only.
 */
class LeafNode(
    val encryptionKey: ByteArray,
    val signatureKey: ByteArray,
    val credential: Credential,
    val capabilities: Capabilities,
    val leafNodeSource: LeafNodeSource,
    val lifetime: Lifetime?,
    val parentHash: ByteArray?,
    val extensions: List<Extension>,
    val signature: ByteArray,
) : TlsSerializable {
    override fun encodeTls(writer: TlsWriter) {
        // The signature goes last on the wire and is never part of either TBS.
        encodeContent(writer)
        writer.putOpaqueVarInt(signature)
    }

    /** LeafNodeTBS of a key_package leaf, which carries no group binding. */
    fun encodeTbs(): ByteArray = TlsWriter().also { encodeContent(it) }.toByteArray()

    /** LeafNodeTBS of an update or commit leaf, bound to [groupId] and [leafIndex]. */
    fun encodeTbs(
        groupId: ByteArray,
        leafIndex: Int,
    ): ByteArray {
        val w = TlsWriter()
        encodeContent(w)
        // The group binding comes after the extensions, not among them.
        w.putOpaqueVarInt(groupId)
        w.putUint32(leafIndex)
        return w.toByteArray()
    }

    /** Every field up to and including the extensions. */
    private fun encodeContent(w: TlsWriter) {
        w.putOpaqueVarInt(encryptionKey)
        w.putOpaqueVarInt(signatureKey)
        credential.encodeTls(w)
        capabilities.encodeTls(w)
        // The source tag precedes the select, so decodeTls knows which branch follows.
        w.putUint8(leafNodeSource.value)
        when (leafNodeSource) {
            LeafNodeSource.KEY_PACKAGE -> {
                // A missing lifetime throws; a lifetime set on a non-key_package leaf is simply
                // not encoded.
                val lifetime = requireNotNull(lifetime) { "key_package LeafNode without a lifetime" }
                w.putUint64(lifetime.notBefore)
                w.putUint64(lifetime.notAfter)
            }
            LeafNodeSource.UPDATE -> {}
            // A missing parent_hash throws; one set on another source is not encoded.
            LeafNodeSource.COMMIT -> w.putOpaqueVarInt(requireNotNull(parentHash) { "commit LeafNode without a parent_hash" })
        }
        w.putVectorVarInt(extensions)
    }

    companion object {
        fun decodeTls(reader: TlsReader): LeafNode {
            val encryptionKey = reader.readOpaqueVarInt()
            val signatureKey = reader.readOpaqueVarInt()
            val credential = Credential.decodeTls(reader)
            val capabilities = Capabilities.decodeTls(reader)
            val sourceValue = reader.readUint8()
            // Unknown source values throw, since the select branch's layout would be unknown.
            val source =
                LeafNodeSource.entries.firstOrNull { it.value == sourceValue }
                    ?: throw IllegalArgumentException("Unknown leaf_node_source: $sourceValue")
            // Arguments run left to right, so notBefore is read before notAfter.
            val lifetime = if (source == LeafNodeSource.KEY_PACKAGE) Lifetime(reader.readUint64(), reader.readUint64()) else null
            val parentHash = if (source == LeafNodeSource.COMMIT) reader.readOpaqueVarInt() else null
            // Arguments are evaluated in written order, so the extensions are read before the
            // signature.
            return LeafNode(
                encryptionKey,
                signatureKey,
                credential,
                capabilities,
                source,
                lifetime,
                parentHash,
                extensions = reader.readVectorVarInt { Extension.decodeTls(it) },
                signature = reader.readOpaqueVarInt(),
            )
        }
    }
}
