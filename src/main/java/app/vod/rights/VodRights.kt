package app.vod.rights

/**
 * What one title, or one of its play sources, episodes or qualities, asks of the viewer: VIP
 * membership (optionally only some member groups), a purchase at a price, or being logged in.
 */
class VodRights(
    private val needVipLocal: Boolean = false,
    private val vipAllowedMemberGroupIdsLocal: List<Int>? = null,
    private val requiredPurchaseLocal: Boolean = false,
    private val priceLocal: Int = 0,
    private val needLoginLocal: Boolean = false,
) {
    fun needVip(): Boolean = needVipLocal

    fun vipAllowedMemberGroupIds(): List<Int>? = vipAllowedMemberGroupIdsLocal

    fun requiredPurchase(): Boolean = requiredPurchaseLocal

    fun price(): Int = priceLocal

    fun needLogin(): Boolean = needLoginLocal

    /** Paid per view: watching needs a purchase. */
    fun isPaid(): Boolean = requiredPurchaseLocal
}
