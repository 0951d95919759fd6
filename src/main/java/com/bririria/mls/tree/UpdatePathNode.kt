/*
 * Holds one update-path node, an encryption key and the HPKE ciphertexts of its path secret, and
 * moves it to and from TLS wire form. The write and read order is the key first, then the
 * ciphertext vector.
 */
package com.bririria.mls.tree

import com.bririria.mls.codec.TlsReader
import com.bririria.mls.codec.TlsSerializable
import com.bririria.mls.codec.TlsWriter
import com.bririria.mls.crypto.HpkeCiphertext

/**
 * struct {
 *     HPKEPublicKey encryption_key;
 *     HPKECiphertext encrypted_path_secret<V>;
 * } UpdatePathNode;
 */
class UpdatePathNode(
    val encryptionKey: ByteArray,
    val encryptedPathSecret: List<HpkeCiphertext>,
) : TlsSerializable {

    override fun encodeTls(writer: TlsWriter) {
        // decodeTls reads fields in this same order, so reordering these writes breaks round
        // trips.
        writer.putOpaqueVarInt(encryptionKey)
        writer.putVectorVarInt(encryptedPathSecret)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UpdatePathNode) return false

        // Arrays compare by identity with ==, so key bytes are compared by content here.
        return encryptionKey.contentEquals(other.encryptionKey) &&
                encryptedPathSecret == other.encryptedPathSecret
    }

    override fun hashCode(): Int {
        // Hashes key content, consistent with equals.
        var result = encryptionKey.contentHashCode()
        result = 31 * result + encryptedPathSecret.hashCode()
        return result
    }

    override fun toString(): String = "UpdatePathNode(encryptionKey=${encryptionKey.contentToString()}, encryptedPathSecret=$encryptedPathSecret)"

    companion object {
        fun decodeTls(reader: TlsReader): UpdatePathNode = UpdatePathNode(
            encryptionKey = reader.readOpaqueVarInt(),
            encryptedPathSecret = reader.readVectorVarInt { HpkeCiphertext.decodeTls(it) },
        )
    }
}
