/*
 * Store-specific data for deleting owned items, sealed so that Google and Amazon are the only
 * forms.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

sealed class DeleteOwnedItemsRequest : Request {
    /**
     * var in both subclasses lets the token be replaced after construction.
     */
    abstract val rgToken: String?
    abstract val ownerId: Long

    data class Google(
        override var rgToken: String?,
        override val ownerId: Long
    ) : DeleteOwnedItemsRequest()

    data class Amazon(
        override var rgToken: String?,
        override val ownerId: Long
    ) : DeleteOwnedItemsRequest()
}
