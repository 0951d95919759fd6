package com.bririria.mls.group

import java.security.MessageDigest

/** Compares two byte arrays in time that does not depend on where they differ. */
internal fun constantTimeEquals(
    a: ByteArray,
    b: ByteArray,
): Boolean = MessageDigest.isEqual(a, b)
