package com.bririria.mls.group

import com.bririria.crypto.sha2.sha256
import com.bririria.mls.codec.TlsReader
import com.bririria.mls.codec.TlsWriter

/**
 * A member's own sender-ratchet state for one epoch: the handshake and
 * application ratchet secrets with their current generations, tied to the
 * [epoch], the [leafIndex] and a [treeBinder] (see [binderFor]).
 */
data class OwnSenderRatchet(
    val epoch: Long,
    val leafIndex: Int,
    val treeBinder: ByteArray,
    val handshakeSecret: ByteArray,
    val handshakeGeneration: Int,
    val applicationSecret: ByteArray,
    val applicationGeneration: Int,
) {
    /** Compares byte arrays by content; the tree binder in constant time. */
    override fun equals(other: Any?): Boolean {
        // Identical references short-circuit before the byte comparisons.
        if (this === other) return true
        if (other !is OwnSenderRatchet) return false
        // The cheap integer fields come first; the binder uses constant-time comparison and the
        // secrets use plain content comparison.
        return epoch == other.epoch &&
            leafIndex == other.leafIndex &&
            constantTimeEquals(treeBinder, other.treeBinder) &&
            handshakeGeneration == other.handshakeGeneration &&
            applicationGeneration == other.applicationGeneration &&
            handshakeSecret.contentEquals(other.handshakeSecret) &&
            applicationSecret.contentEquals(other.applicationSecret)
    }

    /**
     * Hashes only the scalar fields, leaving the byte arrays out; records equal by equals always
     * share these values, so the contract holds.
     */
    override fun hashCode(): Int {
        var res = epoch.hashCode()
        res = 31 * res + leafIndex
        res = 31 * res + handshakeGeneration
        res = 31 * res + applicationGeneration
        return res
    }

    /**
     * TLS encoding: uint64 epoch, uint32 leaf index, var-int opaque tree binder,
     * var-int opaque handshake secret, uint32 handshake generation, var-int
     * opaque application secret, uint32 application generation.
     */
    fun encodeTls(): ByteArray {
        // Field order here must match decodeTls exactly, since the format carries no tags.
        val w = TlsWriter()
        w.putUint64(epoch)
        // The leaf index is written as uint32 and read back with readUint32.
        w.putUint32(leafIndex)
        w.putOpaqueVarInt(treeBinder)
        w.putOpaqueVarInt(handshakeSecret)
        w.putUint32(handshakeGeneration)
        w.putOpaqueVarInt(applicationSecret)
        w.putUint32(applicationGeneration)
        return w.toByteArray()
    }

    /**
     * binderFor keeps the first 16 bytes of a 32-byte SHA-256 digest; for example, bytes 0 through
     * 15 are kept and 16 through 31 are dropped.
     */
    companion object {
        /**
         * The binder for a leaf's current `encryption_secret`:
         * `SHA-256(encryption_secret)[0..16]`.
         */
        fun binderFor(encryptionSecret: ByteArray): ByteArray = sha256(encryptionSecret).copyOfRange(0, 16)

        /**
         * Reads fields in the same order encodeTls writes them; malformed or truncated input
         * throws from the reader.
         */
        fun decodeTls(bytes: ByteArray): OwnSenderRatchet {
            val r = TlsReader(bytes)
            return OwnSenderRatchet(
                epoch = r.readUint64(),
                leafIndex = r.readUint32(),
                treeBinder = r.readOpaqueVarInt(),
                handshakeSecret = r.readOpaqueVarInt(),
                handshakeGeneration = r.readUint32(),
                applicationSecret = r.readOpaqueVarInt(),
                applicationGeneration = r.readUint32(),
            )
        }

        /** Like [decodeTls], but returns null when the bytes don't decode. */
        fun decodeTlsOrNull(bytes: ByteArray): OwnSenderRatchet? =
            try {
                // Any exception from decoding, including truncated input, turns into null instead
                // of propagating.
                decodeTls(bytes)
            } catch (_: Exception) {
                null
            }
    }
}
