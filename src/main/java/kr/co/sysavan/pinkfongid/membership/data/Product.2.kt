package kr.co.sysavan.pinkfongid.membership.data

/**
 * Returns main-sale SKUs first, then original-price SKUs; products without an in-app entry are
 * skipped, and duplicates are kept.
 */
fun List<Product>.allSkus(): List<String> {
    if (this.isEmpty()) return emptyList()

    val skuIds = arrayListOf<String>()

    // get main sale sku ids
    this.mapNotNull { it.inApp?.sku }.let {
        skuIds.addAll(it)
    }

    // get origin sale sku ids
    this.mapNotNull { it.originalPriceInApp?.sku }.let {
        skuIds.addAll(it)
    }

    return skuIds
}

/**
 * Fills each product's detail only while it is still null, so the first matching SkuDetail wins
 * and later matches with the same SKU are ignored.
 */
fun List<Product>?.mergePrice(items: List<SkuDetail>) {
    if (this.isNullOrEmpty()) return
    if (items.isEmpty()) return

    for (product in this) {
        for (item in items) {

            // set main price
            if (product.inApp?.sku == item.sku && product.saleDetail == null) {
                product.saleDetail = item
                continue
            }

            // set origin price
            if (product.originalPriceInApp?.sku == item.sku && product.originalDetail == null) {
                product.originalDetail = item
                continue
            }
        }
    }
}

fun List<Product>?.hasTotalSubs(): Boolean {
    if (this.isNullOrEmpty()) return false

    for (product in this) {
        if (product.isBindingTotalSubsByAnyId) {
            return true
        }
    }

    return false
}

fun List<Product>?.hasTotalSubsInOtherId(): Boolean {
    if (this.isNullOrEmpty()) return false

    for (product in this) {
        if (product.isBindingTotalSubsByOtherId) {
            return true
        }
    }

    return false
}

fun List<Product>?.hasTotalSubsInCurrentId(): Boolean {
    if (this.isNullOrEmpty()) return false

    for (product in this) {
        if (product.isBindingTotalSubsByCurrentId) {
            return true
        }
    }

    return false
}


fun List<Product.Ptv>?.hasPtvSubs(): Boolean {
    if (this.isNullOrEmpty()) return false

    for (product in this) {
        if (product.isBindingPtvSubsByAnyId) {
            return true
        }
    }

    return false
}

fun List<Product.Ptv>?.hasPtvSubsInOtherId(): Boolean {
    if (this.isNullOrEmpty()) return false

    for (product in this) {
        if (product.isBindingPtvSubsByOtherId) {
            return true
        }
    }

    return false
}

/**
 * True if any product is bound to either a Ptv or a total subscription under another ID.
 */
fun List<Product.Ptv>?.hasAnySubsInOtherId(): Boolean {
    if (this.isNullOrEmpty()) return false

    for (product in this) {
        if (product.isBindingPtvSubsByOtherId || product.isBindingTotalSubsByOtherId) {
            return true
        }
    }

    return false
}

fun List<Product.Ptv>?.hasPtvSubsInCurrentId(): Boolean {
    if (this.isNullOrEmpty()) return false

    for (product in this) {
        if (product.isBindingPtvSubsByCurrentId) {
            return true
        }
    }

    return false
}

fun List<Product.Interactive>?.hasNcItemInOtherId(): Boolean {
    if (this.isNullOrEmpty()) return false

    for (product in this) {
        if (product.isBindingNcItemByOtherId) {
            return true
        }
    }

    return false
}

/**
 * Matches only on the main in-app SKU, not the original-price SKU, and returns the first match;
 * null when the list is null, empty or has no match.
 */
fun <T: Product> List<T>?.getProduct(sku: String): T? {
    if (this.isNullOrEmpty()) return null
    for (item in this) {
        if (item.inApp?.sku == sku) {
            return item
        }
    }
    return null
}
