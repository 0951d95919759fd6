/*
 * Models a KeyPackage. decodeTls reads the fields in wire order, encodeTbs re-encodes every field
 * except the signature, and verifySignature checks that signature with the leaf node's signature
 * key under the KeyPackageTBS label. Decoding never verifies, so a caller runs verifySignature
 * after decodeTls.
 */
package com.bririria.mls.messages

import com.bririria.mls.codec.TlsReader
import com.bririria.mls.codec.TlsWriter
import com.bririria.mls.crypto.MlsCryptoProvider
import com.bririria.mls.tree.Extension
import com.bririria.mls.tree.LeafNode

/**
 * struct {
 *     ProtocolVersion version;
 *     CipherSuite cipher_suite;
 *     HPKEPublicKey init_key;
 *     LeafNode leaf_node;
 *     Extension extensions<V>;
 *     opaque signature<V>;
 * } KeyPackage;
 */
class MlsKeyPackage(
    val version: Int,
    val cipherSuite: Int,
    val initKey: ByteArray,
    val leafNode: LeafNode,
    val extensions: List<Extension>,
    val signature: ByteArray,
) {
    /** KeyPackageTBS: every field but the signature. */
    fun encodeTbs(): ByteArray {
        val w = TlsWriter()
        w.putUint16(version)
        w.putUint16(cipherSuite)
        w.putOpaqueVarInt(initKey)
        // The leaf is written whole, its own signature included, because LeafNode.encodeTls
        // appends that signature after the leaf's content.
        leafNode.encodeTls(w)
        w.putVectorVarInt(extensions)
        return w.toByteArray()
    }

    /** Whether [signature] verifies over KeyPackageTBS with the leaf's signature key. */
    fun verifySignature(): Boolean =
        MlsCryptoProvider.verifyWithLabel(leafNode.signatureKey, "KeyPackageTBS", encodeTbs(), signature)

    companion object {
        // Reads one KeyPackage and leaves the reader just past its signature; it does not call
        // requireFullyConsumed, so checking for trailing bytes is left to the caller.
        fun decodeTls(reader: TlsReader): MlsKeyPackage =
            MlsKeyPackage(
                version = reader.readUint16(),
                cipherSuite = reader.readUint16(),
                initKey = reader.readOpaqueVarInt(),
                leafNode = LeafNode.decodeTls(reader),
                extensions = reader.readVectorVarInt { Extension.decodeTls(it) },
                signature = reader.readOpaqueVarInt(),
            )
    }
}
