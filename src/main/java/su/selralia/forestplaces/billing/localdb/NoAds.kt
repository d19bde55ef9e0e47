package su.selralia.forestplaces.billing.localdb

import su.selralia.forestplaces.billing.Entitlement

/**
 * The removal of ads; entitled once it is bought.
 */
data class NoAds(val entitled: Boolean) : Entitlement() {

    override fun mayPurchase(): Boolean {
        // Purchasable only while not yet entitled.
        return !entitled
    }

}
