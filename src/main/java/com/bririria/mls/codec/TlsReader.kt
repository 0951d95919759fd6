package com.bririria.mls.codec

/**
 * Reads a TLS encoding from [data]. Truncated input, an invalid or non-shortest
 * varint length, an item running past its vector and unread bytes throw
 * IllegalArgumentException.
 */
class TlsReader(private val data: ByteArray) {
    /**
     * Offset of the next unread byte; only readBytes advances it.
     */
    private var pos = 0

    fun readUint8(): Int = readBigEndian(1).toInt()

    fun readUint16(): Int = readBigEndian(2).toInt()

    /** A uint32, such as a leaf index or a generation. */
    fun readUint32(): Int = readBigEndian(4).toInt()

    fun readUint64(): Long = readBigEndian(8)

    /** `opaque data<V>`. */
    fun readOpaqueVarInt(): ByteArray = readBytes(readVarInt())

    /** `T items<V>`: items decoded by [decode] until the vector's bytes are used up. */
    fun <T> readVectorVarInt(decode: (TlsReader) -> T): List<T> {
        val body = TlsReader(readOpaqueVarInt())
        val items = mutableListOf<T>()
        // An empty vector yields an empty list. The body reader holds only the vector's bytes, so
        // an item running past the end throws instead of reading the next field.
        while (body.pos < body.data.size) items += decode(body)
        return items
    }

    /** Throws unless every byte has been read; [what] names the structure in the message. */
    fun requireFullyConsumed(what: String) {
        require(pos == data.size) { "$what: ${data.size - pos} trailing bytes" }
    }

    private fun readVarInt(): Int {
        val first = readUint8()
        val (length, min) =
            when (first shr 6) {
                // Prefix 00: the byte's low six bits are the value, 0 to 63, which is always the
                // shortest form.
                0 -> return first
                // Prefix 01: a 14-bit value. For example, 0x40 0x25 gives 37, which is below 0x40
                // and is rejected below.
                1 -> ((first and 0x3f) shl 8 or readUint8()) to 0x40
                // Prefix 10: a 30-bit value, at most 0x3fffffff, so the cast to Int keeps it
                // positive.
                2 -> ((first and 0x3f).toLong() shl 24 or readBigEndian(3)).toInt() to 0x4000
                else -> throw IllegalArgumentException("Invalid varint prefix ${first shr 6}")
            }
        require(length >= min) { "Varint length $length is not in its shortest form" }
        return length
    }

    private fun readBytes(count: Int): ByteArray {
        // Comparing against the bytes left avoids the overflow that pos + count could hit.
        require(count <= data.size - pos) { "Truncated input: $count bytes needed, ${data.size - pos} left" }
        return data.copyOfRange(pos, pos + count).also { pos += count }
    }

    /**
     * The mask stops a signed byte such as 0xff from sign-extending into the accumulator.
     */
    private fun readBigEndian(size: Int): Long = readBytes(size).fold(0L) { acc, b -> acc shl 8 or (b.toLong() and 0xff) }
}
