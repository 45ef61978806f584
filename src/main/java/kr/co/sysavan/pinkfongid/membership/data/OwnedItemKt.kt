package kr.co.sysavan.pinkfongid.membership.data

/**
 * Collects each item's id plus its included ids, dropping duplicates while keeping first-seen
 * order.
 */
fun List<OwnedItem>.getPermission(): List<String> = flatMap {
    val included = it.included ?: emptyList()
    included + it.id
}.toSet().toList()

/**
 * isActive already returns true for NcItem, so the second check adds nothing.
 */
fun List<OwnedItem>.filterActive(): List<OwnedItem> = filter {
    it.isActive() || it.isNcItem()
}
