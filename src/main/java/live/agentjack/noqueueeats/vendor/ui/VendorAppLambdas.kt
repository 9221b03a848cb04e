/*
 * Top-level composable lambdas for button labels, icons and a title text; each is one shared
 * instance, so passing it as a slot does not create a new lambda on every recomposition.
 */
package live.agentjack.noqueueeats.vendor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches the content slot of Material3 buttons such as TextButton.
 */
internal val backgroundSettingsText: @Composable RowScope.() -> Unit = {
    Text("Background activity settings", color = Accent)
}

internal val closeText: @Composable RowScope.() -> Unit = {
    Text("Close", color = Accent)
}

/**
 * Takes no receiver, fitting slots such as IconButton content; accessibility services read its
 * content description.
 */
internal val refreshIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, contentDescription = "Reload", tint = TextColor)
}

internal val moreIcon: @Composable () -> Unit = {
    Icon(Icons.Default.MoreVert, contentDescription = "Partner app tools", tint = TextColor)
}

internal val partnerAppText: @Composable () -> Unit = {
    Text("Partner app")
}

internal val downloadVerifiedText: @Composable RowScope.() -> Unit = {
    Text("Download verified update")
}

internal val androidSettingsText: @Composable RowScope.() -> Unit = {
    Text("Android app settings", color = Accent)
}
