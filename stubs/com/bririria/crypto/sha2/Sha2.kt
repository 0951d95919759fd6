// Stand-in for the maker's own crypto library, which no registry serves: it hands on to the JDK's SHA-256.
package com.bririria.crypto.sha2

import java.security.MessageDigest

/** SHA-256 of [data], computed by the JDK. */
fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)
