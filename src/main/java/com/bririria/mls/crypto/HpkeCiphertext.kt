/*
 * Carries an HPKE ciphertext as two byte arrays, written by encodeTls and read by decodeTls as two
 * varint-length opaque vectors in the same order; equality and hashing compare contents.
 */
package com.bririria.mls.crypto

import com.bririria.mls.codec.TlsReader
import com.bririria.mls.codec.TlsSerializable
import com.bririria.mls.codec.TlsWriter

/**
 * struct {
 *     opaque kem_output<V>;
 *     opaque ciphertext<V>;
 * } HPKECiphertext;
 */
class HpkeCiphertext(
    val kemOutput: ByteArray,
    val ciphertext: ByteArray,
) : TlsSerializable {
    override fun encodeTls(writer: TlsWriter) {
        writer.putOpaqueVarInt(kemOutput)
        writer.putOpaqueVarInt(ciphertext)
    }

    override fun equals(other: Any?): Boolean =
        other is HpkeCiphertext && kemOutput.contentEquals(other.kemOutput) && ciphertext.contentEquals(other.ciphertext)

    override fun hashCode(): Int = 31 * kemOutput.contentHashCode() + ciphertext.contentHashCode()

    companion object {
        // Arguments are evaluated left to right, so kem_output is read first, just as encodeTls
        // writes it.
        fun decodeTls(reader: TlsReader): HpkeCiphertext = HpkeCiphertext(reader.readOpaqueVarInt(), reader.readOpaqueVarInt())
    }
}
