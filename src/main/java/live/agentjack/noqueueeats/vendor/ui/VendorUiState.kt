/*
 * Holds one immutable snapshot of the vendor screen's state; only targetUrl is required, and the
 * defaults describe a fresh start with the page loading, the user unauthenticated and the monitor
 * idle.
 */
package live.agentjack.noqueueeats.vendor.ui

import live.agentjack.noqueueeats.vendor.data.AppUpdateInfo

/**
 * Being a data class, it is updated through copy(), so every field left unnamed keeps its current
 * value.
 */
data class VendorUiState(
    val targetUrl: String,
    val navigationToken: Long = 0L,
    val currentUrl: String? = null,
    val pageLoading: Boolean = true,
    val authenticated: Boolean = false,
    val alertsEnabled: Boolean = false,
    val monitorRunning: Boolean = false,
    val monitorStatus: String = "Not started",
    val toolsOpen: Boolean = false,
    val checkingUpdate: Boolean = false,
    val sendingTest: Boolean = false,
    val updateInfo: AppUpdateInfo? = null,
    val message: String? = null,
)
