/*
 * Sorts fetched notifications into new ones, returned oldest first, and builds the seen-id set to
 * store for the next call.
 */
package live.agentjack.noqueueeats.vendor.alerts

import java.time.Instant
import live.agentjack.noqueueeats.vendor.data.VendorNotification

object NotificationLedger {
    private const val MAX_SEEN_IDS = 300
    private const val INITIAL_ALERT_WINDOW_MS = 2 * 60 * 1_000L

    fun record(
        notifications: List<VendorNotification>,
        previouslySeen: Set<String>,
        initialized: Boolean,
        nowMillis: Long,
    ): NotificationLedgerResult {
        // With nowMillis 1,000,000 the cutoff is 880,000; a notification whose createdAt fails to
        // parse counts as 0 and is skipped on a first run.
        val oldestInitialAlert = nowMillis - INITIAL_ALERT_WINDOW_MS
        // Before the ledger is initialized, only recently created notifications are alerted.
        val newNotifications = notifications
            .filter { it.id !in previouslySeen }
            .filter { initialized || it.createdAtMillis() >= oldestInitialAlert }
        // Current ids come first, then older seen ids until the cap is reached.
        val seen = LinkedHashSet<String>()
        notifications.forEach { seen += it.id }
        // The cap limits only carried-over ids; every current id is kept, so more than 300 current
        // ids yield a larger set.
        previouslySeen.forEach { id ->
            if (seen.size < MAX_SEEN_IDS) seen += id
        }
        return NotificationLedgerResult(
            newNotifications = newNotifications.sortedBy { it.createdAtMillis() },
            seenIds = seen,
        )
    }

    private fun VendorNotification.createdAtMillis(): Long =
        runCatching { Instant.parse(createdAt).toEpochMilli() }.getOrDefault(0L)
}
