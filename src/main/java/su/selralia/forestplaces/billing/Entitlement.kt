/*
 * Base type whose subclasses decide whether a purchase is allowed; each instance's mutable id
 * starts at 1.
 */
package su.selralia.forestplaces.billing

abstract class Entitlement {
    abstract fun mayPurchase(): Boolean

    var id = 1
}
