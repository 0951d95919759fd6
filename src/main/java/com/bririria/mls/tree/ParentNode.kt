/*
 * Holds a parent node's public key, parent hash and unmerged leaf indices, encoded for
 * RatchetTree's tree hash and read back by decodeTls.
 */
package com.bririria.mls.tree

import com.bririria.mls.codec.TlsReader
import com.bririria.mls.codec.TlsSerializable
import com.bririria.mls.codec.TlsWriter

/**
 * struct {
 *     HPKEPublicKey encryption_key;
 *     opaque parent_hash<V>;
 *     uint32 unmerged_leaves<V>;
 * } ParentNode;
 */
class ParentNode(
    val encryptionKey: ByteArray,
    val parentHash: ByteArray,
    val unmergedLeaves: List<Int>,
) : TlsSerializable {
    override fun encodeTls(writer: TlsWriter) {
        writer.putOpaqueVarInt(encryptionKey)
        writer.putOpaqueVarInt(parentHash)
        // Each leaf index is a uint32, so the vector holds four bytes per leaf; decodeTls reads
        // uint32s until those bytes run out.
        writer.putVector { unmergedLeaves.forEach { putUint32(it) } }
    }

    companion object {
        fun decodeTls(reader: TlsReader): ParentNode =
            ParentNode(reader.readOpaqueVarInt(), reader.readOpaqueVarInt(), reader.readVectorVarInt { it.readUint32() })
    }
}
