package com.bririria.mls.group

import com.bririria.mls.framing.ContentType

/**
 * A decrypted (and authenticated) message.
 *
 * @property senderLeafIndex leaf index of the sender in the group's ratchet tree.
 * @property contentType the content type of the message.
 * @property content the decrypted content.
 * @property epoch the group epoch this message was processed in.
 * @property authenticatedData the `authenticated_data` bound to the message.
 */
class DecryptedMessage(
    val senderLeafIndex: Int,
    val contentType: ContentType,
    val content: ByteArray,
    val epoch: Long,
    val authenticatedData: ByteArray = ByteArray(0),
) {
    /**
     * contentType is compared too, so messages of different content types are never equal.
     */
    override fun equals(other: Any?): Boolean =
        this === other ||
            (
                other is DecryptedMessage &&
                    senderLeafIndex == other.senderLeafIndex &&
                    contentType == other.contentType &&
                    content.contentEquals(other.content) &&
                    epoch == other.epoch &&
                    authenticatedData.contentEquals(other.authenticatedData)
            )

    /**
     * Arrays are hashed by content, matching the contentEquals checks in equals, so equal messages
     * land in the same hash bucket.
     */
    override fun hashCode(): Int {
        var result = senderLeafIndex
        result = 31 * result + contentType.hashCode()
        result = 31 * result + content.contentHashCode()
        result = 31 * result + epoch.hashCode()
        result = 31 * result + authenticatedData.contentHashCode()
        return result
    }

    /**
     * contentToString prints array bytes rather than identity hashes, so the output includes the
     * full decrypted content.
     */
    override fun toString(): String =
        "DecryptedMessage(senderLeafIndex=$senderLeafIndex, contentType=$contentType, " +
            "content=${content.contentToString()}, epoch=$epoch, " +
            "authenticatedData=${authenticatedData.contentToString()})"
}
