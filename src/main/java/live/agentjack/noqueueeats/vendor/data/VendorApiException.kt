/*
 * Signals a failed HTTP reply, keeping its status code and error message.
 */
package live.agentjack.noqueueeats.vendor.data

class VendorApiException(
    val statusCode: Int,
    override val message: String,
) : Exception(message)
