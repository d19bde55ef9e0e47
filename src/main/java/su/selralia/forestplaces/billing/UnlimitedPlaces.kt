/*
 * Allows a purchase only while not yet entitled: UnlimitedPlaces(false).mayPurchase() is true,
 * UnlimitedPlaces(true) gives false.
 */
package su.selralia.forestplaces.billing

data class UnlimitedPlaces(val entitled: Boolean) : Entitlement() {

    override fun mayPurchase(): Boolean {
        return !entitled
    }

}
