package com.bririria.mls.codec

import java.io.ByteArrayOutputStream

/**
 * Builds a TLS encoding: big-endian integers and vectors with a varint length
 * prefix counting bytes.
 */
class TlsWriter {
    private val out = ByteArrayOutputStream()

    /**
     * ByteArrayOutputStream keeps only the low 8 bits of the value.
     */
    fun putUint8(value: Int) = out.write(value)

    fun putUint16(value: Int) = putBigEndian(value.toLong(), 2)

    fun putUint32(value: Int) = putBigEndian(value.toLong(), 4)

    fun putUint64(value: Long) = putBigEndian(value, 8)

    /** `opaque data<V>`: the varint length, then the bytes. */
    fun putOpaqueVarInt(data: ByteArray) {
        // The shortest of the three varint forms: 1, 2 or 4 bytes with a 2-bit size tag.
        when {
            data.size < 0x40 -> putUint8(data.size)
            // For example, 300 bytes gives 0x412c, with the tag 01 in the top two bits.
            data.size < 0x4000 -> putUint16(0x4000 or data.size)
            else -> {
                // The 4-byte form has 30 value bits, so 2^30 bytes or more cannot be encoded.
                require(data.size < 0x40000000) { "Vector of ${data.size} bytes is too long" }
                // Tag 10; 0x80000000.toInt() is Int.MIN_VALUE, the top bit alone.
                putUint32(0x80000000.toInt() or data.size)
            }
        }
        out.write(data)
    }

    /** `T items<V>`: the items' encodings as one opaque vector. */
    fun putVectorVarInt(items: List<TlsSerializable>) = putVector { items.forEach { it.encodeTls(this) } }

    /** A vector whose body is whatever [body] writes, e.g. a list of integers. */
    fun putVector(body: TlsWriter.() -> Unit) = putOpaqueVarInt(TlsWriter().apply(body).toByteArray())

    fun toByteArray(): ByteArray = out.toByteArray()

    private fun putBigEndian(value: Long, size: Int) {
        // ushr and the low-byte write make the sign of value irrelevant; each step emits one byte,
        // high byte first.
        for (shift in (size - 1) * 8 downTo 0 step 8) out.write((value ushr shift).toInt())
    }
}
