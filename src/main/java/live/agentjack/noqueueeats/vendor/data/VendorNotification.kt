/*
 * Plain immutable record of one notification; event, orderId and readAt may be null.
 */
package live.agentjack.noqueueeats.vendor.data

data class VendorNotification(
    val id: String,
    val title: String,
    val body: String,
    val event: String?,
    val orderId: String?,
    val targetPath: String,
    val readAt: String?,
    val createdAt: String,
)
