/*
 * Owns the app's preferences DataStore and the code that reads and writes it. Typed keys name each
 * stored value, and the two flows wrap the store's data and rebuild model objects from those keys
 * on every change. The parse and encode helpers convert between stored strings and enums or
 * element sets, returning null instead of throwing on text they do not recognise. Each persist
 * method runs one DataStore edit, so the keys it sets change together, and the JSON map readers
 * decode one snapshot taken with first().
 */
package com.dordenia.pulse.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.dordenia.pulse.model.AppColorSource
import com.dordenia.pulse.model.AppSettings
import com.dordenia.pulse.model.AutoTdpBias
import com.dordenia.pulse.model.CustomTuning
import com.dordenia.pulse.model.EfficiencyBaseline
import com.dordenia.pulse.model.KneeMemory
import com.dordenia.pulse.model.OverlayElement
import com.dordenia.pulse.model.OverlayPreset
import com.dordenia.pulse.model.PulseThemeId
import com.dordenia.pulse.model.RgbMode
import com.dordenia.pulse.model.RgbStick
import com.dordenia.pulse.model.TileInteractionBehavior
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

// DataStore preferences for persisted app settings.
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "android_tuner_settings",
    corruptionHandler = ReplaceFileCorruptionHandler { cex ->
        // Flag the corruption, log it and start over with empty preferences.
        PulseStoreHealth.corrupted = true
        PulseLog.e(
            "PulseStore",
            "android_tuner_settings corrupted — resetting to defaults",
            cex,
        )
        // Whatever this returns replaces the stored file, so after a reset every reader sees only
        // its own fallback values until new writes arrive.
        emptyPreferences()
    },
)

/**
 * The app's settings store. [settings] emits a complete [AppSettings] per change; the edits below
 * each write one group of keys in a single DataStore transaction.
 */
class SettingsStorage(context: Context) {
    // The top-level delegate yields one DataStore for the file however many SettingsStorage
    // instances exist. Going through applicationContext keeps this object from holding a
    // shorter-lived context.
    private val dataStore = context.applicationContext.settingsDataStore

    /** The store these settings live in; the same for every instance in a process. */
    internal val store: Any get() = dataStore

    /** Json for the JSON-valued keys (power model, AutoTDP caps, knees, baselines). */
    val powerModelJson = Json { ignoreUnknownKeys = true }

    // Each of these flows wraps dataStore.data directly, so every collector gets its own
    // subscription. Every edit to any key produces a new emission, even when only unrelated keys
    // changed.
    val settings: Flow<AppSettings> = SettingsAppFlow(dataStore.data, this)
    val customTuning: Flow<CustomTuning> = CustomTuningFlow(dataStore.data, this)

    // A key's name string is its identity in the file. Changing a name leaves the old value
    // unreachable, and storing a different type under an existing name makes typed reads of that
    // key fail.
    val themeIdKey = stringPreferencesKey("theme_id")
    val colorSourceKey = stringPreferencesKey("color_source")
    val accentColorKey = intPreferencesKey("accent_color")
    val tileTapBehaviorKey = stringPreferencesKey("tile_tap_behavior")
    val pulseEnabledKey = booleanPreferencesKey("pulse_enabled")
    val applyLastProfileOnBootKey = booleanPreferencesKey("apply_last_profile_on_boot")
    val detailedLoggingKey = booleanPreferencesKey("detailed_logging")
    val sleepProfileEnabledKey = booleanPreferencesKey("sleep_profile_enabled")
    val sleepProfileIdKey = stringPreferencesKey("sleep_profile_id")
    val quickSettingsTilePromptShownKey = booleanPreferencesKey("qs_tile_prompt_shown")
    val quickSettingsTileAddedKey = booleanPreferencesKey("qs_tile_added")
    val batteryOptPromptShownKey = booleanPreferencesKey("battery_opt_prompt_shown")
    val dualRefreshGlobalsMigratedKey = booleanPreferencesKey("dual_refresh_globals_migrated")
    val powerTargetEnabledKey = booleanPreferencesKey("power_target_enabled")
    val powerTargetPercentKey = intPreferencesKey("power_target_percent")
    val powerTargetCpuOnlyKey = booleanPreferencesKey("power_target_cpu_only")
    val gpuLockedKey = booleanPreferencesKey("gpu_locked")
    val gpuFloorPercentKey = intPreferencesKey("gpu_floor_percent")
    val cpuFloorPercentKey = intPreferencesKey("cpu_floor_percent")
    val managedFanModeKey = intPreferencesKey("managed_fan_mode")
    val activeTierKey = stringPreferencesKey("active_tier")
    val primeCoreBoostKey = booleanPreferencesKey("prime_core_boost_limited")
    val learnedPeakKey = floatPreferencesKey("learned_peak_w")
    val autoTdpDefaultKey = booleanPreferencesKey("autotdp_default")
    val autoTdpFpsTargetKey = intPreferencesKey("autotdp_fps_target")
    val autoTdpAggressiveParkKey = booleanPreferencesKey("autotdp_aggressive_park")
    val autoTdpBiasKey = stringPreferencesKey("autotdp_bias")
    // These three hold JSON text rather than typed values. The knee and baseline keys are each
    // read back by storedMap as one JSON object whose member names are the lookup keys.
    val autoTdpCapsKey = stringPreferencesKey("autotdp_caps")
    val autoTdpKneesKey = stringPreferencesKey("autotdp_knees")
    val efficiencyBaselinesKey = stringPreferencesKey("efficiency_baselines")
    val overlayEnabledKey = booleanPreferencesKey("overlay_enabled")
    val overlayProfiledOnlyKey = booleanPreferencesKey("overlay_profiled_only")
    val overlayPresetKey = stringPreferencesKey("overlay_preset")
    // Holds the comma-joined element names that encodeOverlayElements writes and
    // parseOverlayElements reads.
    val overlayElementsKey = stringPreferencesKey("overlay_elements")
    val overlayOpacityKey = intPreferencesKey("overlay_opacity")
    // Scale is stored per preset; only DETAILED and FULL have a key, matching persistOverlayScale.
    val overlayScaleDetailedKey = intPreferencesKey("overlay_scale_detailed")
    val overlayScaleFullKey = intPreferencesKey("overlay_scale_full")
    val overlayPosXKey = intPreferencesKey("overlay_pos_x")
    val overlayPosYKey = intPreferencesKey("overlay_pos_y")
    val quickAccessEnabledKey = booleanPreferencesKey("qa_enabled")
    val quickAccessShowHandleKey = booleanPreferencesKey("qa_show_handle")
    val quickAccessComboKey = stringPreferencesKey("qa_combo")
    val quickAccessPerGameScopeKey = booleanPreferencesKey("qa_per_game_scope")
    val rgbModeKey = stringPreferencesKey("rgb_mode")
    val rgbManualTargetKey = stringPreferencesKey("rgb_manual_target")
    val rgbManualLeftColorKey = intPreferencesKey("rgb_left_color")
    val rgbManualLeftBrightnessKey = floatPreferencesKey("rgb_left_brightness")
    val rgbManualRightColorKey = intPreferencesKey("rgb_right_color")
    val rgbManualRightBrightnessKey = floatPreferencesKey("rgb_right_brightness")
    val fanCurveKey = stringPreferencesKey("fan_curve")
    val fanResponseKey = intPreferencesKey("fan_response")
    val fanBiasKey = intPreferencesKey("fan_bias")
    val fanSmartKey = booleanPreferencesKey("fan_smart")
    val fanTargetTempKey = intPreferencesKey("fan_target_temp")
    // These custom_* keys are the ones CustomTuningCollector reads. They are separate from the
    // power_target_, gpu_ and cpu_ keys above, so writing one set leaves the other as it was.
    val customPtEnabledKey = booleanPreferencesKey("custom_pt_enabled")
    val customPtPercentKey = intPreferencesKey("custom_pt_percent")
    val customPtCpuOnlyKey = booleanPreferencesKey("custom_pt_cpu_only")
    val customGpuLockedKey = booleanPreferencesKey("custom_gpu_locked")
    val customGpuFloorKey = intPreferencesKey("custom_gpu_floor")
    val customCpuFloorKey = intPreferencesKey("custom_cpu_floor")
    val customPrimeBoostKey = booleanPreferencesKey("custom_prime_boost")
    val customGovernorLabelKey = stringPreferencesKey("custom_governor_label")

    // Each parser compares the stored text with the enum's constant names exactly and
    // case-sensitively. Any text that is not a current constant name gives null, so the caller can
    // choose its own fallback.
    fun parseThemeId(raw: String): PulseThemeId? = PulseThemeId.entries.find { it.name == raw }
    fun parseColorSource(raw: String): AppColorSource? = AppColorSource.entries.find { it.name == raw }
    fun parseBehavior(raw: String): TileInteractionBehavior? = TileInteractionBehavior.entries.find { it.name == raw }
    fun parseAutoTdpBias(raw: String): AutoTdpBias? = AutoTdpBias.entries.find { it.name == raw }
    fun parseOverlayPreset(raw: String): OverlayPreset? = OverlayPreset.entries.find { it.name == raw }
    fun parseRgbMode(raw: String): RgbMode? = RgbMode.entries.find { it.name == raw }
    fun parseRgbStick(raw: String): RgbStick? = RgbStick.entries.find { it.name == raw }

    /** Comma-joined element names; an empty string is an empty set, an unknown name spoils it. */
    fun parseOverlayElements(raw: String): Set<OverlayElement>? =
        if (raw.isBlank()) emptySet()
        else raw.split(',').map { n -> OverlayElement.entries.find { it.name == n.trim() } ?: return null }.toSet()

    // Output follows enum declaration order, not set iteration order, so equal sets always encode
    // to the same string. An empty set encodes as "", which parseOverlayElements reads back as an
    // empty set.
    fun encodeOverlayElements(elements: Set<OverlayElement>): String =
        OverlayElement.entries.filter { it in elements }.joinToString(",") { it.name }

    /** Writes one key; a null value removes it. */
    suspend fun <T> put(key: Preferences.Key<T>, value: T?) {
        // Each call is its own transaction, so writing several keys through separate put calls
        // lets a reader see some of them changed before the rest.
        dataStore.edit { if (value == null) it.remove(key) else it[key] = value }
    }

    suspend fun persistQuickSettingsTileAdded(added: Boolean) = put(quickSettingsTileAddedKey, added)

    suspend fun persistOverlayPosition(x: Int, y: Int) {
        // Both coordinates go in one edit, so a reader never sees a new x paired with an old y.
        dataStore.edit {
            it[overlayPosXKey] = x
            it[overlayPosYKey] = y
        }
    }

    /** The preset, and the preset's own elements in place of any stored list. */
    suspend fun persistOverlayPreset(preset: OverlayPreset) {
        // Writing the elements together with the preset overwrites any custom element list that
        // was stored, and both change atomically.
        dataStore.edit {
            it[overlayPresetKey] = preset.name
            it[overlayElementsKey] = encodeOverlayElements(preset.elements)
        }
    }

    suspend fun persistOverlayScale(preset: OverlayPreset, percent: Int) {
        dataStore.edit {
            // COMPACT has no scale key, so that branch writes nothing, though the edit still runs
            // as an empty transaction.
            when (preset) {
                OverlayPreset.DETAILED -> it.persistOverlayScale(overlayScaleDetailedKey, percent)
                OverlayPreset.FULL -> it.persistOverlayScale(overlayScaleFullKey, percent)
                OverlayPreset.COMPACT -> Unit
            }
        }
    }

    suspend fun persistCustomTuning(tuning: CustomTuning) {
        // The edit lambda has no receiver, so this is still the SettingsStorage that the edit
        // object uses to reach its keys. The MutablePreferences arrives as it.
        dataStore.edit { PersistCustomTuningEdit(this, tuning).invoke(it) }
    }

    suspend fun persistTuningState(
        powerTargetEnabled: Boolean,
        powerTargetPercent: Int,
        powerTargetCpuOnly: Boolean,
        gpuLocked: Boolean,
        gpuFloorPercent: Int,
        cpuFloorPercent: Int,
        activeTierLabel: String,
        primeCoreBoostLimited: Boolean,
    ) {
        dataStore.edit {
            // All eight values are handed to one extension call inside a single edit, so they are
            // committed together or not at all.
            it.persistTuningState(
                this, powerTargetEnabled, powerTargetPercent, powerTargetCpuOnly, gpuLocked,
                gpuFloorPercent, cpuFloorPercent, activeTierLabel, primeCoreBoostLimited,
            )
        }
    }

    suspend fun persistQuickAccessCombo(combo: String?) {
        dataStore.edit { it.persistQuickAccessCombo(combo, this) }
    }

    suspend fun persistRgbManualStick(stick: RgbStick, color: Int, brightness: Float) {
        dataStore.edit { it.persistRgbManualStick(stick, this, color, brightness) }
    }

    suspend fun persistSleepProfileId(profileId: String?) {
        dataStore.edit { it.persistSleepProfileId(profileId, this) }
    }

    suspend fun persistManagedFanMode(mode: Int?) {
        // Like persistCustomTuning, the edit object is built inside the transaction and receives
        // the MutablePreferences only when invoked.
        dataStore.edit { PersistManagedFanModeEdit(mode, this).invoke(it) }
    }

    // Inside coroutineScope, this refers to the scope, so the storage must be named as
    // this@SettingsStorage. The scope itself is passed on to the edit object. coroutineScope
    // returns only after the edit and any children started in that scope finish, and it rethrows a
    // child's failure.
    suspend fun persistAutoTdpCaps(pkg: String, caps: Map<Int, Int>) = coroutineScope {
        dataStore.edit { PersistAutoTdpCapsEdit(this@SettingsStorage, pkg, caps, this@coroutineScope).invoke(it) }
    }

    suspend fun persistEfficiencyBaseline(key: String, baseline: EfficiencyBaseline) = coroutineScope {
        dataStore.edit { PersistEfficiencyBaselineEdit(this@SettingsStorage, key, baseline, this@coroutineScope).invoke(it) }
    }

    suspend fun persistKneeMemory(key: String, memory: KneeMemory) = coroutineScope {
        dataStore.edit { PersistKneeMemoryEdit(this@SettingsStorage, key, memory, this@coroutineScope).invoke(it) }
    }

    /** The knee memory stored under [key], as [persistKneeMemory] wrote it. */
    suspend fun kneeMemory(key: String): KneeMemory? = storedMap(autoTdpKneesKey, KneeMemory.serializer())[key]

    /** The efficiency baseline stored under [key], as [persistEfficiencyBaseline] wrote it. */
    suspend fun efficiencyBaseline(key: String): EfficiencyBaseline? =
        storedMap(efficiencyBaselinesKey, EfficiencyBaseline.serializer())[key]

    // first() takes the current snapshot and then stops collecting, so repeated lookups each read
    // the store again. A missing key or text that fails to decode as a String-keyed object gives
    // an empty map. One malformed value therefore makes every key lookup miss, not just one.
    private suspend fun <T> storedMap(key: Preferences.Key<String>, serializer: KSerializer<T>): Map<String, T> =
        dataStore.data.first()[key]?.let { raw ->
            runCatching { powerModelJson.decodeFromString(MapSerializer(String.serializer(), serializer), raw) }.getOrNull()
        }.orEmpty()
}
