/*
 * Holds each piece of fixed SettingsScreen UI as a composable lambda stored in a val of one
 * object, so each lambda is created once and the same instance is handed out on every use. Most
 * are single Text labels with a RowScope receiver, for slots whose content is laid out in a row;
 * the title, warning and icon take no receiver. The about block draws its brand rows from
 * TestedDevices.byMaker.
 */
package com.dordenia.pulse.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dordenia.pulse.model.TestedDevices

/** Composable lambdas of SettingsScreen, held here as singletons. */
internal object ComposableSingletonsSettingsScreen {
    /**
     * The RowScope receiver is unused by the Text itself, but it lets this value be passed
     * directly to any slot typed RowScope.() -> Unit.
     */
    internal val shareLabel: @Composable RowScope.() -> Unit =
        { Text("Share") }

    internal val setUpGamesLabel: @Composable RowScope.() -> Unit =
        { Text("Set up games") }

    internal val setShortcutLabel: @Composable RowScope.() -> Unit =
        { Text("Set shortcut") }

    internal val clearLabel: @Composable RowScope.() -> Unit =
        { Text("Clear") }

    internal val importLabel: @Composable RowScope.() -> Unit =
        { Text("Import") }

    internal val exportLabel: @Composable RowScope.() -> Unit =
        { Text("Export") }

    internal val deleteAllLabel: @Composable RowScope.() -> Unit =
        { Text("Delete all") }

    /**
     * Uses a ColumnScope receiver, so it must be placed in a column slot, where each Text stacks
     * vertically in the order written.
     */
    internal val aboutContent: @Composable ColumnScope.() -> Unit = {
        Text("P.U.L.S.E.", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
        Text("Performance Utility for Load and System Efficiency", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(
            "No-root performance tuning for AYN, Retroid and AYANEO handhelds.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Per-brand breakdown from TestedDevices.byMaker, then the version line.
        Text(
            "Tested on",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(top = 6.dp),
        )
        TestedDevices.byMaker.forEach { (maker, devices) ->
            Row(verticalAlignment = Alignment.Top) {
                // The 72dp minimum width lines up the device lists of short brand names in one
                // column; with one line and no soft wrap, a longer name widens this cell instead
                // of wrapping.
                Text(
                    maker,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.widthIn(min = 72.dp),
                    maxLines = 1,
                    softWrap = false,
                )
                // weight(1f) gives this Text the row width left after the brand cell, so long
                // lists wrap here; devices A and B render as "A · B".
                Text(
                    devices.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        Text(
            "Version 2.0.4 (build 317)",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * This has the same label as deleteAllLabel but is a separate instance, so editing one label
     * leaves the other unchanged.
     */
    internal val confirmDeleteAllLabel: @Composable RowScope.() -> Unit =
        { Text("Delete all") }

    internal val cancelLabel: @Composable RowScope.() -> Unit =
        { Text("Cancel") }

    /**
     * Has no receiver, unlike the labels, so it fits slots typed () -> Unit.
     */
    internal val deleteAllTitle: @Composable () -> Unit =
        { Text("Delete all saved setups?") }

    internal val deleteAllWarning: @Composable () -> Unit =
        { Text("Every setup you've saved is deleted for good. Export them first if you want to keep them.") }

    /**
     * The null content description leaves the icon without a spoken label for accessibility
     * services; it is drawn at 16dp.
     */
    internal val checkIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Check, null, modifier = Modifier.size(16.dp))
    }
}
