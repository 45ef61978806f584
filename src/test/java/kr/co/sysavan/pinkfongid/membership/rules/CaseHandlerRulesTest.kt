/*
 * Checks the purchase rules of the Pinkfongtv and Interactive product pages by asking each page's
 * case handler what a tap on one product answers. Every case builds the tapped product with the
 * ptv or inter helper and passes it to check inside a bundle with the login flag, together with a
 * list that starts with that product and then holds the others on the page. Expected answers are
 * Possible, Error, or an Impossible or Warning carrying the status string of the rule that fired.
 * The tests are grouped by what the list holds: the product's own gate status, no subscription, a
 * total subscription, or a Ptv subscription.
 */
package kr.co.sysavan.pinkfongid.membership.rules

import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.Product.Interactive.PurchasableStatus as IP
import kr.co.sysavan.pinkfongid.membership.data.Product.Interactive.UnPurchasableStatus as IU
import kr.co.sysavan.pinkfongid.membership.data.Product.Ptv.PurchasableStatus as PP
import kr.co.sysavan.pinkfongid.membership.data.Product.Ptv.UnPurchasableStatus as PU
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.ui.ProductCaseHandler.Answer
import kr.co.sysavan.pinkfongid.membership.ui.ProductCaseHandler.Answer.Possible
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductCaseHandlerImpl as InteractiveHandler
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductCaseHandlerImpl as PtvHandler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The purchase rules of both product pages: what a tap on a product answers, given the page's products. */
@RunWith(RobolectricTestRunner::class)
class CaseHandlerRulesTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own pair of
     * handlers.
     */
    private val ptvHandler = PtvHandler()
    private val interHandler = InteractiveHandler()

    /**
     * Builds a Pinkfongtv product: sub sets isSubscribed and cur sets isBindingCurrentId. The
     * productId is the sku turned into text, and a null sku leaves inApp null, which the handlers
     * answer with Error. Products listed beside the tapped one are given their own skus so they
     * don't share the default "s" id with it.
     */
    private fun ptv(type: String, sub: Boolean = false, cur: Boolean = false, status: String? = null, sku: String? = "s") =
        Product.Ptv(productId = "$sku", type = type, isSubscribed = sub, isBindingCurrentId = cur,
            purchaseStatus = status, inApp = sku?.let { InApp(it) })

    /**
     * The Interactive counterpart of ptv, with the same defaults and the same mapping of sub, cur
     * and sku.
     */
    private fun inter(type: String, sub: Boolean = false, cur: Boolean = false, status: String? = null, sku: String? = "s") =
        Product.Interactive(productId = "$sku", type = type, isSubscribed = sub, isBindingCurrentId = cur,
            purchaseStatus = status, inApp = sku?.let { InApp(it) })

    /** The product itself is always on the page, followed by [others]. */
    private fun ptvAnswer(p: Product.Ptv, loggedIn: Boolean, vararg others: Product.Ptv) =
        ptvHandler.check(ProductBundle.Ptv(p, loggedIn), listOf(p) + others)

    /**
     * As with ptvAnswer, the tapped product is always first in the list that the Interactive
     * handler sees.
     */
    private fun interAnswer(p: Product.Interactive, loggedIn: Boolean, vararg others: Product.Interactive) =
        interHandler.check(ProductBundle.Interactive(p, loggedIn), listOf(p) + others)

    /**
     * Wraps an unpurchasable status string as the Impossible answer the handler should return for
     * it.
     */
    private fun no(v: String) = Answer.Impossible(v)
    /**
     * Wraps a purchasable status string as the Warning answer, meaning the purchase may go ahead
     * after a notice.
     */
    private fun warn(v: String) = Answer.Warning(v)

    /**
     * A status set on the product itself decides the answer before anything in the list is looked
     * at, and a product without an InApp is an Error.
     */
    @Test
    fun ptvGateStatusesAnswerBeforeOwnershipAndMissingInAppIsError() {
        // Another id's subscribed total, which on its own blocks a Ptv product with
        // SubscribedTotalSubsByOtherPid; here it must not outrank DifferentMarket.
        val totalOfOther = ptv(TOTAL, sub = true, sku = "t")
        assertEquals(warn(PP.DifferentMarket.value), ptvAnswer(ptv(PTV, status = PP.DifferentMarket.value), true, totalOfOther))
        assertEquals(warn(PP.DuplicateSubscribe.value), ptvAnswer(ptv(PTV, status = PP.DuplicateSubscribe.value), false))
        // Each of these five statuses comes back unchanged as an Impossible answer; the status
        // name is the assertion message, so a failure names the case.
        for (s in listOf(PU.ScheduledSale, PU.ReadyForDownUpGrade, PU.ReadyForDownUpGradeFromOtherStore,
                PU.SubscribedFromOtherStores, PU.NotSupportedCountry)) {
            assertEquals(s.name, no(s.value), ptvAnswer(ptv(TOTAL, status = s.value), true))
        }
        // With sku null the product has no InApp, so the answer is Error even when logged in with
        // nothing else listed.
        assertEquals(Answer.Error, ptvAnswer(ptv(PTV, sku = null), true))
    }

    @Test
    fun ptvWithoutSubscriptionInList() {
        assertEquals(Possible, ptvAnswer(ptv(PTV), false))
        // A total is possible when logged in, even with an unsubscribed Ptv product beside it.
        assertEquals(Possible, ptvAnswer(ptv(TOTAL), true, ptv(PTV, sku = "p")))
        // Logged out, a Ptv product is Possible (as the line before shows) but a total asks for a
        // login first.
        assertEquals(warn(PP.RequireLoginWhenPurchaseTotalSubs.value), ptvAnswer(ptv(TOTAL), false))
        // The Ptv handler answers Error for a type that is neither "subs" nor "total-subs".
        assertEquals(Answer.Error, ptvAnswer(ptv("nc-item"), true))
    }

    @Test
    fun ptvWithTotalSubscriptionInList() {
        // mine is a total held by the signed-in id; others is a total held by a different id.
        val mine = ptv(TOTAL, sub = true, cur = true, sku = "t1")
        val others = ptv(TOTAL, sub = true, sku = "t2")
        // Logged out, whose total it is can't be told: every product asks for a login.
        assertEquals(no(PU.SubscribedTotalSubsByOtherPidAndRequireLogin.value), ptvAnswer(ptv(PTV), false, mine))
        assertEquals(no(PU.SubscribedTotalSubsByOtherPidAndRequireLogin.value), ptvAnswer(ptv(TOTAL), false, others))
        // Logged in, the current id holds the total: a Ptv product goes by its own binding.
        assertEquals(no(PU.AlreadySubsSubscribed.value), ptvAnswer(ptv(PTV, sub = true, cur = true), true, mine))
        // The current id holds the total, but this Ptv subscription is bound to another id, so a
        // login to that id is required.
        assertEquals(no(PU.SubscribedPtvSubsByOtherPidAndRequireLogin.value), ptvAnswer(ptv(PTV, sub = true), true, mine))
        assertEquals(warn(PP.SubscribedTotalSubsByCurrentPidButCanPurchase.value), ptvAnswer(ptv(PTV), true, mine))
        assertEquals(no(PU.SubscribedTotalSubsByOtherPid.value), ptvAnswer(ptv(PTV), true, others))
        // A total product: its own subscription first, then who holds the listed total.
        assertEquals(no(PU.AlreadySubsSubscribed.value), ptvAnswer(mine, true))
        assertEquals(no(PU.SubscribedTotalSubsByOtherPid.value), ptvAnswer(others, true))
        // An unsubscribed total beside the current id's total is possible, but beside another id's
        // total it is blocked.
        assertEquals(Possible, ptvAnswer(ptv(TOTAL), true, mine))
        assertEquals(no(PU.SubscribedTotalSubsByOtherPid.value), ptvAnswer(ptv(TOTAL), true, others))
        // A total outranks a Ptv subscription of another id in the same list.
        assertEquals(warn(PP.SubscribedTotalSubsByCurrentPidButCanPurchase.value),
            ptvAnswer(ptv(PTV), true, mine, ptv(PTV, sub = true, sku = "p9")))
    }

    @Test
    fun ptvWithPtvSubscriptionInList() {
        // mine is the signed-in id's Ptv subscription and others belongs to a different id;
        // neither is a total.
        val mine = ptv(PTV, sub = true, cur = true, sku = "p1")
        val others = ptv(PTV, sub = true, sku = "p2")
        // Logged in: another id's subscription blocks, even beside the current id's.
        assertEquals(no(PU.SubscribedPtvSubsByOtherPid.value), ptvAnswer(ptv(PTV), true, others))
        // Even the current id's own subscription is answered with the other id's block when both
        // are listed.
        assertEquals(no(PU.SubscribedPtvSubsByOtherPid.value), ptvAnswer(mine, true, others))
        assertEquals(no(PU.SubscribedPtvSubsByOtherPid.value), ptvAnswer(ptv(TOTAL), true, others))
        assertEquals(no(PU.AlreadySubsSubscribed.value), ptvAnswer(mine, true))
        // The current id's own Ptv subscription does not stop it buying another Ptv product or a
        // total.
        assertEquals(Possible, ptvAnswer(ptv(PTV), true, mine))
        assertEquals(Possible, ptvAnswer(ptv(TOTAL), true, mine))
        // Logged out.
        assertEquals(no(PU.AlreadySubsSubscribed.value), ptvAnswer(mine, false))
        assertEquals(no(PU.SubscribedPtvSubsByOtherPidAndRequireLogin.value), ptvAnswer(others, false))
        assertEquals(no(PU.SubscribedPtvSubsByOtherPidAndRequireLogin.value), ptvAnswer(ptv(PTV), false, others))
        // Logged out, a subscription bound to the current id does not block a different Ptv
        // product, but a total still needs a login.
        assertEquals(Possible, ptvAnswer(ptv(PTV), false, mine))
        assertEquals(warn(PP.RequireLoginWhenPurchaseTotalSubs.value), ptvAnswer(ptv(TOTAL), false, mine))
    }

    @Test
    fun interactiveGateStatusesAnswerBeforeOwnershipAndMissingInAppIsError() {
        // Another id's subscribed total, listed so that DifferentMarket is shown to answer first
        // on the Interactive page too.
        val totalOfOther = inter(TOTAL, sub = true, sku = "t")
        assertEquals(warn(IP.DifferentMarket.value), interAnswer(inter(NC, status = IP.DifferentMarket.value), true, totalOfOther))
        for (s in listOf(IU.ScheduledSale, IU.ReadyForDownUpGrade, IU.ReadyForDownUpGradeFromOtherStore,
                IU.SubscribedFromOtherStores, IU.NotSupportedCountry)) {
            // The gate statuses are checked while logged out, so they take effect before any login
            // rule.
            assertEquals(s.name, no(s.value), interAnswer(inter(NC, status = s.value), false))
        }
        assertEquals(Answer.Error, interAnswer(inter(TOTAL, sku = null), true))
        // With the default sku an InApp is present, yet the Interactive handler still answers
        // Error for the Ptv type "subs".
        assertEquals(Answer.Error, interAnswer(inter(PTV), true))
    }

    @Test
    fun interactiveWithoutTotalSubscriptionInList() {
        // An nc-item bought by an id other than the signed-in one.
        val ncOfOther = inter(NC, sub = true, sku = "n2")
        assertEquals(warn(IP.RequireLoginWhenPurchaseTotalSubs.value), interAnswer(inter(TOTAL), false))
        assertEquals(Possible, interAnswer(inter(TOTAL), true))
        // Logged in, another id's nc-item turns a plain Possible for a total into a warning.
        assertEquals(warn(IP.PurchasedNcItemByOtherPidButCanPurchase.value), interAnswer(inter(TOTAL), true, ncOfOther))
        // nc-items logged out: only its own purchase counts.
        assertEquals(no(IU.AlreadyPurchased.value), interAnswer(inter(NC, sub = true), false))
        // Logged out, another id's purchase in the list does not affect an unbought nc-item.
        assertEquals(Possible, interAnswer(inter(NC), false, ncOfOther))
        // nc-items logged in.
        assertEquals(no(IU.AlreadyPurchased.value), interAnswer(inter(NC, sub = true, cur = true), true))
        // The tapped nc-item was bought by another id, so the answer asks for a login to that id
        // rather than saying it is owned.
        assertEquals(no(IU.PurchasedNcItemByOtherPidAndRequireLogin.value), interAnswer(ncOfOther, true))
        assertEquals(warn(IP.PurchasedNcItemByOtherPidButCanPurchase.value), interAnswer(inter(NC), true, ncOfOther))
        // An nc-item bought by the current id does not produce the warning that another id's
        // purchase gives.
        assertEquals(Possible, interAnswer(inter(NC), true, inter(NC, sub = true, cur = true, sku = "n3")))
    }

    @Test
    fun interactiveWithTotalSubscriptionInList() {
        val mine = inter(TOTAL, sub = true, cur = true, sku = "t1")
        val others = inter(TOTAL, sub = true, sku = "t2")
        val dup = "duplicate_subscribe" // the server's string, the same as for Ptv
        // The subscribed total product itself.
        assertEquals(no(IU.SubscribedTotalSubsByOtherPidAndRequireLogin.value), interAnswer(mine, false))
        assertEquals(no(IU.AlreadySubscribed.value), interAnswer(mine, true))
        assertEquals(no(IU.SubscribedTotalSubsByOtherPid.value), interAnswer(others, true))
        // Another total product: another id's total blocks before the multi-subscribe warning.
        assertEquals(warn(IP.UnSubscribedSubsRequireLogin.value), interAnswer(inter(TOTAL), false, mine))
        // The duplicate status warns only when the listed total is the current id's, as the next
        // line shows; another id's total turns it into Impossible.
        assertEquals(no(IU.SubscribedTotalSubsByOtherPid.value), interAnswer(inter(TOTAL, status = dup), true, others))
        assertEquals(warn(dup), interAnswer(inter(TOTAL, status = dup), true, mine))
        assertEquals(Possible, interAnswer(inter(TOTAL), true, mine))
        // Bought nc-items.
        assertEquals(no(IU.AlreadyPurchased.value), interAnswer(inter(NC, sub = true), false, others))
        assertEquals(no(IU.AlreadyPurchased.value), interAnswer(inter(NC, sub = true, cur = true), true, others))
        assertEquals(no(IU.SubscribedTotalSubsByOtherPid.value), interAnswer(inter(NC, sub = true), true, others))
        assertEquals(no(IU.AlreadyPurchased.value), interAnswer(inter(NC, sub = true, cur = true), true, mine))
        assertEquals(no(IU.SubscribedTotalSubsByOtherPid.value), interAnswer(inter(NC, sub = true), true, mine))
        // nc-items not bought: allowed with a warning naming the total's owner, unless logged out.
        assertEquals(no(IU.SubscribedTotalSubsByOtherPidAndRequireLogin.value), interAnswer(inter(NC), false, mine))
        assertEquals(warn(IP.SubscribedTotalSubsButCanPurchase.value), interAnswer(inter(NC), true, mine))
        assertEquals(warn(IP.SubscribedTotalSubsByOtherPidButCanPurchase.value), interAnswer(inter(NC), true, others))
    }

    /**
     * The product type strings that the handlers compare against the type field.
     */
    private companion object {
        const val PTV = "subs"
        const val TOTAL = "total-subs"
        const val NC = "nc-item"
    }
}
