package com.dordenia.pulse.ui

import android.content.pm.PackageManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dordenia.pulse.model.PerAppConfig
import com.dordenia.pulse.model.PowerTier
import com.dordenia.pulse.model.ProfileSource
import com.dordenia.pulse.ui.theme.LocalPulseStyle
import com.dordenia.pulse.ui.v2.PCard
import com.dordenia.pulse.ui.v2.PSegmented
import com.dordenia.pulse.ui.v2.PadTextField
import com.dordenia.pulse.ui.v2.ScreenTitle
import com.dordenia.pulse.ui.v2.Seg
import com.dordenia.pulse.ui.v2.bodyStyle
import com.dordenia.pulse.ui.v2.metaStyle
import com.dordenia.pulse.ui.v2.padScroll
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Games page: the per-app profiles switch and switch notices, then the installed games, each
 * with its bound setup (following the global mode when unbound) and FPS target.
 */
@Composable
fun GamesScreen(
    vm: TunerViewModel,
    fpsTargets: List<Int>,
    onPerAppProfilesEnabled: (Boolean) -> Unit,
    onPerAppSwitchNotices: (Boolean) -> Unit,
    onGrantUsageAccess: (() -> Unit)? = null,
) {
    val s = LocalPulseStyle.current
    val pm = LocalContext.current.packageManager
    val enabled by vm.perAppEnabled.collectAsStateWithLifecycle(false)
    val notices by vm.perAppSwitchNotices.collectAsStateWithLifecycle(false)
    val configs by vm.perAppConfigs.collectAsStateWithLifecycle(emptyList())
    val state by vm.state.collectAsStateWithLifecycle()
    val installedCount = rememberInstalledGames(configs)
    // Empty until the installed apps have been read on IO.
    val apps by produceState(emptyList<InstalledApp>()) {
        value = withContext(Dispatchers.IO) { launchableApps(pm) }
    }
    // Saveable, so the filter text and the open card survive a configuration change.
    var filter by rememberSaveable { mutableStateOf("") }
    // Only one card is open at a time; tapping the open one again closes it.
    var open by rememberSaveable { mutableStateOf<String?>(null) }
    val scroll = rememberScrollState()
    Column(
        Modifier.fillMaxSize().padScroll(scroll).verticalScroll(scroll).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenTitle("Games", "$installedCount of ${configs.size} set up")
        onGrantUsageAccess?.let { PermissionRow("Allow usage access, so PULSE sees the game in front", it) }
        PCard(Modifier.fillMaxWidth()) {
            Column {
                SwitchRow("Per-game profiles", enabled, onPerAppProfilesEnabled)
                SwitchRow("Switch notices", notices, onPerAppSwitchNotices)
            }
        }
        PadTextField(filter, { filter = it }, Modifier.fillMaxWidth(), placeholder = { Text("Find a game") })
        // A blank filter shows every app; otherwise the label must contain it, ignoring case.
        apps.filter { filter.isBlank() || it.label.contains(filter, ignoreCase = true) }.forEach { app ->
            val config = configs.firstOrNull { it.packageName == app.packageName }
            PCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(
                        Modifier.fillMaxWidth().clickable(role = Role.Button) { open = app.packageName.takeIf { it != open } },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(app.label, style = bodyStyle(15.sp), modifier = Modifier.weight(1f))
                        // Should two setups share an id, the later one's name wins.
                        Text(bindingLabel(config?.binding, state.profiles.associate { it.id to it.name }), style = metaStyle(12.sp, s.accentBright))
                    }
                    if (open == app.packageName) {
                        // The order fixes the segment index: Global, AutoTDP, Stock, the tiers,
                        // then the user's setups.
                        val bindings = listOf<String?>(null, PerAppConfig.AUTO_TDP, PerAppConfig.AUTO_OFF) +
                            PowerTier.entries.map { PerAppConfig.tierBinding(it) } +
                            // Bundled setups are the tiers' own clocks, already offered above.
                            state.profiles.filter { it.source == ProfileSource.USER }.map { it.id }
                        val names = state.profiles.associate { it.id to it.name }
                        PSegmented(
                            bindings.map { Seg(bindingLabel(it, names)) },
                            bindings.indexOf(config?.binding),
                            { vm.setPerAppBinding(app.packageName, bindings[it]) },
                            fill = true, compact = true,
                        )
                        // The FPS row shows only when targets exist; its first segment, null,
                        // means no cap.
                        if (fpsTargets.isNotEmpty()) {
                            val targets = listOf<Int?>(null) + fpsTargets
                            PSegmented(
                                targets.map { Seg(it?.let(PerAppConfig::fpsTargetLabel) ?: "No cap") },
                                targets.indexOf(config?.fpsTarget),
                                { vm.setPerAppFpsTarget(app.packageName, targets[it]) },
                                fill = true, compact = true,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** What a binding shows as: the global mode when unbound. */
private fun bindingLabel(binding: String?, profileNames: Map<String, String>): String = when {
    // AutoTDP and Stock are checked before the tier lookup. An id matching no tier or setup shows
    // as the raw binding.
    binding == null -> "Global"
    PerAppConfig.isAutoTdp(binding) -> "AutoTDP"
    PerAppConfig.isAutoOff(binding) -> "Stock"
    else -> PerAppConfig.tierFromBinding(binding)?.label ?: profileNames[binding] ?: binding
}

/** Every app with a launcher entry ([InstalledGames.listed]), by label. */
private fun launchableApps(pm: PackageManager): List<InstalledApp> =
    InstalledGames.listed(pm)
        .map { pkg -> InstalledApp(pkg, runCatching { pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString() }.getOrDefault(pkg), null) }
        .sortedBy { it.label.lowercase() }
