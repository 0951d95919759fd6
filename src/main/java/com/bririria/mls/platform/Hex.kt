package com.bririria.mls.platform

/** Lower-case hexadecimal text of bytes. */
object Hex {
    /**
     * Formatter prints a negative Byte unsigned, so -1 gives "ff", always two digits.
     */
    fun encode(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
