/*
 * Holds the vendor screen's state in one StateFlow of VendorUiState, which WebView page callbacks,
 * navigation requests, alert toggles and API calls update. When a page finishes loading, a profile
 * request decides whether the vendor counts as signed in; if so and alerts are enabled, the
 * foreground alert service is started. The alert fields in the state are copies of
 * AlertPreferences values, so they only change when refreshAlertState copies them again. Each
 * user-facing text goes into the single message slot and stays there until consumeMessage clears
 * it.
 */
package live.agentjack.noqueueeats.vendor.ui

import android.app.Application
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import live.agentjack.noqueueeats.vendor.BuildConfig
import live.agentjack.noqueueeats.vendor.alerts.AlertPreferences
import live.agentjack.noqueueeats.vendor.alerts.VendorAlertService
import live.agentjack.noqueueeats.vendor.data.VendorApiClient
import live.agentjack.noqueueeats.vendor.web.VendorUrlPolicy

class VendorViewModel(application: Application) : AndroidViewModel(application) {
    private val api = VendorApiClient.create()
    private val alertPreferences = AlertPreferences(application)
    val urlPolicy = VendorUrlPolicy(BuildConfig.BASE_URL)

    /**
     * The initial state reads the stored alert preferences once, at construction, and targets the
     * "/vendor" page.
     */
    private val _state = MutableStateFlow(
        VendorUiState(
            targetUrl = urlPolicy.vendorUrl("/vendor"),
            alertsEnabled = alertPreferences.enabled,
            monitorRunning = alertPreferences.running,
            monitorStatus = alertPreferences.lastStatus
        )
    )
    val state: StateFlow<VendorUiState> = _state.asStateFlow()

    init {
        // This startup check is silent: it can store updateInfo but never posts a message.
        checkUpdates(silent = true)
    }

    fun onPageStarted(url: String) {
        _state.update { it.copy(pageLoading = true, currentUrl = url) }
    }

    fun onPageFinished(url: String) {
        _state.update { it.copy(pageLoading = false, currentUrl = url) }
        viewModelScope.launch {
            // Sign-in is inferred from whether the profile call throws, so any failure, network
            // errors included, marks the vendor as signed out.
            val authenticated = runCatching { api.profile() }.isSuccess
            _state.update { it.copy(authenticated = authenticated) }
            // The service is started only when both conditions hold; the refresh that follows
            // copies the preference values into the state.
            if (authenticated && alertPreferences.enabled) startAlertService()
            refreshAlertState()
        }
    }

    fun onPageError(message: String) {
        _state.update { it.copy(pageLoading = false, message = message) }
    }

    fun navigate(path: String) {
        // Incrementing navigationToken makes each request a distinct state even when targetUrl is
        // unchanged; navigating to "/vendor" twice yields tokens 1 and then 2.
        _state.update {
            it.copy(
                targetUrl = urlPolicy.vendorUrl(path),
                navigationToken = it.navigationToken + 1,
                pageLoading = true
            )
        }
    }

    fun reload() {
        // The current URL is reused only if the policy treats it as internal; a null or external
        // URL falls back to "/vendor".
        val target = _state.value.currentUrl?.takeIf(urlPolicy::isInternal)
            ?: urlPolicy.vendorUrl("/vendor")
        _state.update {
            it.copy(targetUrl = target, navigationToken = it.navigationToken + 1, pageLoading = true)
        }
    }

    fun enableAlerts() {
        alertPreferences.enabled = true
        // The ledger is reset before the service is started.
        alertPreferences.resetLedger()
        startAlertService()
        refreshAlertState()
        message("Order alerts are on.")
    }

    fun disableAlerts() {
        alertPreferences.enabled = false
        // The service is stopped with the same intent that is built to start it.
        getApplication<Application>().stopService(VendorAlertService.startIntent(getApplication()))
        refreshAlertState()
        message("Order alerts are off.")
    }

    fun sendTestNotification() {
        // Both guards return before sendingTest is set, so a refused request never leaves that
        // flag on.
        if (!_state.value.authenticated) {
            message("Sign in before sending a test alert.")
            return
        }
        if (!alertPreferences.enabled) {
            message("Turn on order alerts first.")
            return
        }
        _state.update { it.copy(sendingTest = true) }
        viewModelScope.launch {
            val result = runCatching { api.sendTestNotification() }
            result.onSuccess {
                message("Test alert queued. It should arrive within 20 seconds.")
            }.onFailure {
                message(apiMessage(it))
            }
            // The flag is cleared after either outcome.
            _state.update { it.copy(sendingTest = false) }
        }
    }

    fun markNotificationRead(notificationId: String?) {
        if (notificationId.isNullOrBlank()) return
        // A null or blank id skips the call, and request failures are ignored.
        viewModelScope.launch { runCatching { api.markNotificationsRead(listOf(notificationId)) } }
    }

    fun checkUpdates(silent: Boolean = false) {
        _state.update { it.copy(checkingUpdate = true) }
        viewModelScope.launch {
            runCatching { api.appUpdateInfo() }.onSuccess { info ->
                _state.update { it.copy(updateInfo = info) }
                // Only a version code above the installed one counts as an update. Silent checks
                // never post a message, whether the check succeeds or fails.
                if (!silent && info.versionCode <= BuildConfig.VERSION_CODE) {
                    message("No update is available.")
                }
            }.onFailure {
                if (!silent) message(apiMessage(it))
            }
            // checkingUpdate is cleared whether the request succeeded or failed.
            _state.update { it.copy(checkingUpdate = false) }
        }
    }

    fun setToolsOpen(open: Boolean) {
        // Refreshing first means the tools panel opens with the current preference values.
        refreshAlertState()
        _state.update { it.copy(toolsOpen = open) }
    }

    fun refreshAlertState() {
        _state.update {
            it.copy(
                alertsEnabled = alertPreferences.enabled,
                monitorRunning = alertPreferences.running,
                monitorStatus = alertPreferences.lastStatus
            )
        }
    }

    /**
     * Gives callers outside the class access to the private message slot.
     */
    fun reportError(message: String) = this.message(message)

    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }

    fun markUpdateDownloadStarted() {
        message("Update download started.")
    }

    private fun startAlertService() {
        ContextCompat.startForegroundService(
            getApplication(),
            VendorAlertService.startIntent(getApplication())
        )
    }

    private fun message(value: String) {
        _state.update { it.copy(message = value) }
    }

    /**
     * Throwables without a message get a generic fallback text.
     */
    private fun apiMessage(error: Throwable): String =
        error.message ?: "Vendor request failed."
}
