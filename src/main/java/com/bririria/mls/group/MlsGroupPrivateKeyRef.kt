package com.bririria.mls.group

/**
 * Function holder that resolves a leaf index to the private key [group]
 * holds for it.
 */
internal class MlsGroupPrivateKeyRef(
    private val group: MlsGroup,
) : (Int) -> ByteArray {
    /**
     * Each call asks the group at call time, so the key reflects whatever the group currently
     * holds.
     */
    override fun invoke(leafIndex: Int): ByteArray = group.privateKeyFor(leafIndex)
}
