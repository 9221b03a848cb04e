/*
 * Treats the vendor page's geolocation request as granted when fine or coarse location permission
 * is held.
 */
package live.agentjack.noqueueeats.vendor.web

fun shouldGrantVendorGeolocation(
    finePermissionGranted: Boolean,
    coarsePermissionGranted: Boolean,
): Boolean = finePermissionGranted || coarsePermissionGranted
