/*
 * Builds the vendor app's Compose screen: a dark-themed scaffold with a top bar, a full-size
 * embedded web page and a pop-up tools dialog. VendorApp collects VendorViewModel state and hands
 * slices of it to each part. User actions go back either to view-model methods or to callbacks
 * from the caller for work that needs the platform, such as permission requests, file choosing,
 * geolocation, external links and update downloads. Snackbar messages are shown and then consumed.
 * The tools dialog exists only while state.toolsOpen is true, and closing it sets that flag back
 * to false.
 */
package live.agentjack.noqueueeats.vendor.ui

import android.net.Uri
import android.os.Bundle
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import live.agentjack.noqueueeats.vendor.BuildConfig
import live.agentjack.noqueueeats.vendor.R
import live.agentjack.noqueueeats.vendor.data.AppUpdateInfo
import live.agentjack.noqueueeats.vendor.web.VendorWebContent

/**
 * Background and Surface are private to this file, while Accent and TextColor are internal, so
 * other files in the same module can reuse them.
 */
private val Background = Color(0xFF171717)
private val Surface = Color(0xFF262626)
internal val Accent = Color(0xFFF5A623)
internal val TextColor = Color(0xFFFFFFFF)

@Composable
fun VendorApp(
    viewModel: VendorViewModel,
    requestAlertPermission: () -> Unit,
    openExternalUrl: (String) -> Unit,
    openSystemSettings: () -> Unit,
    openBatterySettings: () -> Unit,
    isHuaweiDevice: Boolean,
    chooseFile: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean,
    requestGeolocation: (String, GeolocationPermissions.Callback) -> Unit,
    downloadUpdate: (AppUpdateInfo) -> Unit,
    initialWebViewState: Bundle?,
    onWebViewAvailable: (WebView?) -> Unit,
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, and each
    // new state value triggers recomposition of everything that reads it.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // remember keeps one SnackbarHostState across recompositions, so a snackbar being shown is not
    // dropped when state changes.
    val snackbarHostState = remember { SnackbarHostState() }

    // The effect is keyed on the message text, so it restarts whenever the text changes and
    // cancels any snackbar still waiting for the old one. It does not re-run if an identical
    // message is set while the key is still equal.
    LaunchedEffect(state.message) {
        // A null message means there is nothing to show, so the effect does nothing.
        state.message?.let { message ->
            snackbarHostState.showSnackbar(message)
            // consumeMessage runs only after showSnackbar returns, when the snackbar is dismissed
            // or times out. If the effect is cancelled first, the message stays in state and is
            // shown again the next time the effect starts.
            viewModel.consumeMessage()
        }
    }

    // Background is used as onPrimary, so text and icons on Accent-coloured buttons are drawn
    // dark.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Accent,
            onPrimary = Background,
            secondary = Accent,
            background = Background,
            onBackground = TextColor,
            surface = Surface,
            onSurface = TextColor,
        ),
    ) {
        // The bell button opens the tools dialog when alerts are already on. Otherwise it asks the
        // caller to request the alert permission. Reload goes straight to the view model.
        // innerPadding keeps the web content below the top bar.
        Scaffold(
            topBar = {
                PartnerTopBar(
                    state = state,
                    onReload = viewModel::reload,
                    onAlertClick = {
                        if (state.alertsEnabled) viewModel.setToolsOpen(true) else requestAlertPermission()
                    },
                    onTools = { viewModel.setToolsOpen(true) },
                )
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            containerColor = Background,
        ) { innerPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .background(Background),
                contentAlignment = Alignment.TopStart,
            ) {
                // Page start, finish and error events go to the view model. External links, file
                // choosing and geolocation prompts go to callbacks from the caller.
                // initialWebViewState is the saved Bundle passed in, and onWebViewAvailable hands
                // the WebView, or null, back to the caller.
                VendorWebContent(
                    targetUrl = state.targetUrl,
                    navigationToken = state.navigationToken,
                    initialState = initialWebViewState,
                    urlPolicy = viewModel.urlPolicy,
                    modifier = Modifier.fillMaxSize(),
                    onPageStarted = viewModel::onPageStarted,
                    onPageFinished = viewModel::onPageFinished,
                    onPageError = viewModel::onPageError,
                    onExternalUrl = openExternalUrl,
                    onFileChooser = chooseFile,
                    onGeolocationPermission = requestGeolocation,
                    onWebViewAvailable = onWebViewAvailable,
                )
            }
        }

        // The dialog sits inside the theme but outside the Scaffold, so it overlays the whole
        // screen.
        if (state.toolsOpen) {
            // Turning alerts off is handled by the view model directly. Turning them on goes
            // through the caller's permission request, the same path the top-bar bell uses when
            // alerts are off.
            PartnerToolsDialog(
                state = state,
                onDismiss = { viewModel.setToolsOpen(false) },
                onToggleAlerts = {
                    if (state.alertsEnabled) viewModel.disableAlerts() else requestAlertPermission()
                },
                onSendTest = viewModel::sendTestNotification,
                onCheckUpdates = { viewModel.checkUpdates(false) },
                onDownloadUpdate = downloadUpdate,
                onOpenSettings = openSystemSettings,
                onOpenBatterySettings = openBatterySettings,
                isHuaweiDevice = isHuaweiDevice,
            )
        }
    }
}

/**
 * Draws the app mark, title and sign-in subtitle, then the reload, alert and tools buttons.
 * Beneath them is a 2dp strip that shows a progress bar while a page loads.
 */
@Composable
private fun PartnerTopBar(
    state: VendorUiState,
    onReload: () -> Unit,
    onAlertClick: () -> Unit,
    onTools: () -> Unit,
) {
    // Only the top and horizontal safe-drawing insets are applied. The Surface background then
    // fills behind the status bar while the row's content stays clear of it.
    Column(
        modifier = Modifier
            .background(Surface)
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 58.dp)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription marks the mark image as decorative for accessibility
            // services.
            Image(
                painter = painterResource(R.drawable.ic_vendor_app_mark),
                contentDescription = null,
                modifier = Modifier.size(34.dp),
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column all the width the fixed-size icons leave. Long
            // titles are cut to one line with an ellipsis instead of pushing the buttons off
            // screen.
            Column(Modifier.weight(1f)) {
                Text(
                    "NoQueueEats Partner",
                    color = TextColor,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The subtitle switches on state.authenticated, so it changes as soon as the view
                // model reports a signed-in session.
                Text(
                    if (state.authenticated) "Vendor workspace" else "Secure vendor sign-in",
                    color = TextColor.copy(alpha = 0.62f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            IconButton(onClick = onReload) {
                Icon(Icons.Default.Refresh, contentDescription = "Reload vendor dashboard")
            }
            // The icon, tint and description all follow alertsEnabled. When alerts are off, the
            // description names the action the tap takes.
            IconButton(onClick = onAlertClick) {
                Icon(
                    if (state.alertsEnabled) Icons.Default.Notifications else Icons.Default.NotificationsOff,
                    contentDescription = if (state.alertsEnabled) "Order alerts on" else "Turn on order alerts",
                    tint = if (state.alertsEnabled) Accent else TextColor,
                )
            }
            IconButton(onClick = onTools) {
                Icon(Icons.Default.Settings, contentDescription = "Alert health and updates")
            }
        }
        // Both branches are 2dp tall, so the bar's height does not jump when pageLoading toggles.
        if (state.pageLoading) {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp),
                color = Accent,
                trackColor = Surface,
            )
        } else {
            Spacer(Modifier.fillMaxWidth().height(2.dp).background(Surface))
        }
    }
}

/**
 * Shows alert status and controls, the installed version, update checking and download, and links
 * to system and battery settings. Each button only calls the callback passed in, so any state
 * change comes back through the view model.
 */
@Composable
private fun PartnerToolsDialog(
    state: VendorUiState,
    onDismiss: () -> Unit,
    onToggleAlerts: () -> Unit,
    onSendTest: () -> Unit,
    onCheckUpdates: () -> Unit,
    onDownloadUpdate: (AppUpdateInfo) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenBatterySettings: () -> Unit,
    isHuaweiDevice: Boolean,
) {
    // Only offer updates newer than the installed build.
    val updateInfo = state.updateInfo?.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
    // The only button is Close, which does the same as dismissing the dialog. Width is capped at
    // 560dp, and the body scrolls because it can be taller than a tablet held in landscape.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Close") }
        },
        modifier = Modifier.widthIn(max = 560.dp),
        title = { Text("Partner tools") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    if (state.alertsEnabled) "Order alerts are on" else "Order alerts are off",
                    color = if (state.alertsEnabled) Accent else TextColor,
                    fontWeight = FontWeight.Bold,
                )
                // monitorStatus is shown exactly as the view model supplies it.
                Text(
                    state.monitorStatus,
                    color = TextColor.copy(alpha = 0.72f),
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    "Native monitoring works without Google Play Services and keeps checking while the app is closed.",
                    color = TextColor.copy(alpha = 0.72f),
                    style = MaterialTheme.typography.bodySmall,
                )
                Button(
                    onClick = onToggleAlerts,
                    colors = ButtonDefaults.buttonColors(containerColor = Accent, contentColor = Background),
                ) {
                    Text(if (state.alertsEnabled) "Turn alerts off" else "Turn alerts on")
                }
                // A test can only be sent while alerts are on and no earlier test is in flight.
                // While sendingTest is true, a small spinner sits before the label.
                OutlinedButton(
                    onClick = onSendTest,
                    enabled = state.alertsEnabled && !state.sendingTest,
                ) {
                    if (state.sendingTest) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                    }
                    Text("Send test alert")
                }
                // This VERSION_CODE is the one used in the filter above. For example, with 14
                // installed, an updateInfo with versionCode 15 shows the download section, while
                // versionCode 14 leaves updateInfo null and shows Check updates.
                Text(
                    "Installed ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
                    color = TextColor.copy(alpha = 0.72f),
                    style = MaterialTheme.typography.bodySmall,
                )
                // When a newer build is known, the check button is replaced by a download button,
                // so no re-check is possible until updateInfo drops to a build no newer than the
                // installed one.
                if (updateInfo != null) {
                    Text(
                        "Update ${updateInfo.versionName} is available.",
                        color = Accent,
                        fontWeight = FontWeight.Bold,
                    )
                    // Release notes are optional, and no text is added when they are null.
                    updateInfo.releaseNotes?.let {
                        Text(it, color = TextColor.copy(alpha = 0.72f), style = MaterialTheme.typography.bodySmall)
                    }
                    // The lambda passes the filtered updateInfo, so only a build newer than the
                    // installed one can reach the caller's download callback.
                    Button(onClick = { onDownloadUpdate(updateInfo) }) { Text("Download update") }
                } else {
                    // The button is disabled while checkingUpdate is true, so repeated taps cannot
                    // start another check from here.
                    OutlinedButton(onClick = onCheckUpdates, enabled = !state.checkingUpdate) {
                        Text(if (state.checkingUpdate) "Checking..." else "Check updates")
                    }
                }
                TextButton(onClick = onOpenSettings) { Text("Open Android app settings") }
                // The advice text depends on isHuaweiDevice, which the caller supplies. The Huawei
                // text names that system's own battery and launch menus.
                Text(
                    if (isHuaweiDevice) {
                        "Huawei tablet setup: in Battery > App launch, manage NoQueueEats Partner manually and allow auto-launch, secondary launch, and background activity."
                    } else {
                        "If this tablet pauses alerts, allow NoQueueEats Partner to run in the background and exclude it from battery optimisation."
                    },
                    color = TextColor.copy(alpha = 0.72f),
                    style = MaterialTheme.typography.bodySmall,
                )
                // This opens whatever battery screen the caller's openBatterySettings chooses,
                // separate from the app settings link above.
                TextButton(onClick = onOpenBatterySettings) { Text("Open battery settings") }
            }
        },
        containerColor = Surface,
        titleContentColor = TextColor,
        textContentColor = TextColor,
    )
}
