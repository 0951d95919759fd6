package com.bririria.mls.tree

import com.bririria.mls.codec.TlsReader
import com.bririria.mls.codec.TlsSerializable
import com.bririria.mls.codec.TlsWriter

/**
 * struct {
 *     CredentialType credential_type;
 *     select (credential_type) {
 *         case basic: opaque identity<V>;
 *         case x509:  Certificate certificates<V>;
 *     };
 * } Credential;
 *
 * 1 marks basic, 2 marks x509; other types cannot be decoded.
 */
sealed class Credential(val credentialType: Int) : TlsSerializable {
    class Basic(val identity: ByteArray) : Credential(1) {
        override fun encodeTls(writer: TlsWriter) {
            // The type comes first because decodeTls picks the body's shape from it.
            writer.putUint16(credentialType)
            writer.putOpaqueVarInt(identity)
        }

        /**
         * Basic credentials compare by the content of their identity bytes.
         */
        override fun equals(other: Any?): Boolean = other is Basic && identity.contentEquals(other.identity)

        override fun hashCode(): Int = identity.contentHashCode()
    }

    /** Each certificate is an `opaque cert_data<V>`. */
    class X509(val certificates: List<ByteArray>) : Credential(2) {
        override fun encodeTls(writer: TlsWriter) {
            writer.putUint16(credentialType)
            // Each certificate carries its own length prefix inside the outer vector.
            writer.putVector { certificates.forEach { putOpaqueVarInt(it) } }
        }
    }

    companion object {
        /**
         * An unknown type throws, since its body's length cannot be known.
         */
        fun decodeTls(reader: TlsReader): Credential =
            when (val type = reader.readUint16()) {
                1 -> Basic(reader.readOpaqueVarInt())
                2 -> X509(reader.readVectorVarInt { it.readOpaqueVarInt() })
                else -> throw IllegalArgumentException("Unknown credential type: $type")
            }
    }
}
