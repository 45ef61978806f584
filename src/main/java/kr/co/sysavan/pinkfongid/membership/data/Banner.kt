package kr.co.sysavan.pinkfongid.membership.data

/** What a product page shows at its top: a NavigationHeader or a bare ImageUrl. */
interface Banner
