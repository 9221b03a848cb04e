/*
 * Pairs the notifications to alert on with the seen-id set to store next.
 */
package live.agentjack.noqueueeats.vendor.alerts

import live.agentjack.noqueueeats.vendor.data.VendorNotification

data class NotificationLedgerResult(
    val newNotifications: List<VendorNotification>,
    val seenIds: Set<String>,
)
