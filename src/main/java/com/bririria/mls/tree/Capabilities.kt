package com.bririria.mls.tree

import com.bririria.mls.codec.TlsReader
import com.bririria.mls.codec.TlsSerializable
import com.bririria.mls.codec.TlsWriter

/**
 * struct {
 *     ProtocolVersion versions<V>;
 *     CipherSuite cipher_suites<V>;
 *     ExtensionType extensions<V>;
 *     ProposalType proposals<V>;
 *     CredentialType credentials<V>;
 * } Capabilities;
 *
 * Each list is kept in wire order. The defaults advertise protocol version 1,
 * ciphersuite 0x0001 and the basic credential type.
 */
data class Capabilities(
    val versions: List<Int> = listOf(1),
    val ciphersuites: List<Int> = listOf(1),
    val extensions: List<Int> = emptyList(),
    val proposals: List<Int> = emptyList(),
    val credentials: List<Int> = listOf(1),
) : TlsSerializable {
    override fun encodeTls(writer: TlsWriter) {
        // The five lists go in struct order; decodeTls reads them back in the same order.
        for (list in listOf(versions, ciphersuites, extensions, proposals, credentials)) {
            // Each type is a uint16 inside one length-prefixed vector.
            writer.putVector { list.forEach { putUint16(it) } }
        }
    }

    companion object {
        fun decodeTls(reader: TlsReader): Capabilities {
            // List(5) runs its initializer for indices 0 to 4 in order, so the reads are
            // sequential.
            val lists = List(5) { reader.readVectorVarInt { it.readUint16() } }
            return Capabilities(lists[0], lists[1], lists[2], lists[3], lists[4])
        }
    }
}
