/*
 * Checks SettingsStorage from both ends: values written through put and its persist helpers, then
 * read back as one AppSettings from settings. It also covers stored values that do not decode,
 * which fall back to defaults. A store file that cannot be parsed also reads as defaults and sets
 * PulseStoreHealth.corrupted.
 */
package com.dordenia.pulse.data

import com.dordenia.pulse.DeviceStandIn
import com.dordenia.pulse.model.AppSettings
import com.dordenia.pulse.model.CustomTuning
import com.dordenia.pulse.model.OverlayElement
import com.dordenia.pulse.model.OverlayPreset
import com.dordenia.pulse.model.PulseThemeId
import com.dordenia.pulse.model.RgbStick
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Settings go through DataStore and come back as AppSettings; a broken store is reset and flagged. */
@RunWith(RobolectricTestRunner::class)
class SettingsStorageTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = DeviceStandIn.reset()

    @Test
    fun anEmptyStoreReadsAsTheDefaults() = runBlocking {
        assertEquals(AppSettings(), SettingsStorage(context).settings.first())
    }

    @Test
    fun editsRoundTripIntoAppSettings() = runBlocking {
        val storage = SettingsStorage(context)
        storage.put(storage.themeIdKey, PulseThemeId.CRIMSON.name)
        storage.persistOverlayPreset(OverlayPreset.DETAILED)
        // 500 is clamped and reads back as 160.
        storage.persistOverlayScale(OverlayPreset.FULL, 500)
        // Only the left stick's colour is set; the right keeps its default.
        storage.persistRgbManualStick(RgbStick.LEFT, 0xFF00FF00.toInt(), 0.5f)
        // A blank combo is stored as none and reads back null.
        storage.persistQuickAccessCombo("  ")
        // Of these arguments the test checks the "Balanced" label, the CPU floor of 30 and three
        // flags that read back true.
        storage.persistTuningState(true, 70, false, true, 0, 30, "Balanced", true)
        storage.persistCustomTuning(CustomTuning(gpuFloorPercent = 40, governorLabel = "Performance"))
        storage.persistCustomTuning(CustomTuning(gpuFloorPercent = 20))

        val s = storage.settings.first()
        assertEquals(PulseThemeId.CRIMSON, s.themeId)
        assertEquals(OverlayPreset.DETAILED, s.overlayPreset)
        // Choosing a preset also sets the shown elements to that preset's list.
        assertEquals(OverlayPreset.DETAILED.elements, s.overlayElements)
        assertEquals(160, s.overlayScaleFull)
        assertEquals(0xFF00FF00.toInt(), s.rgbManualLeftColorArgb)
        assertEquals(AppSettings().rgbManualRightColorArgb, s.rgbManualRightColorArgb)
        assertEquals(null, s.quickAccessCombo)
        assertEquals("Balanced", s.activeTierLabel)
        assertTrue(s.primeCoreBoostLimited && s.gpuLocked && s.powerTargetEnabled)
        assertEquals(30, s.cpuFloorPercent)
        // A null governor label removes the earlier one.
        assertEquals(CustomTuning(gpuFloorPercent = 20), storage.customTuning.first())
    }

    @Test
    fun unreadableValuesFallBackAndAnEmptyElementListStaysEmpty() = runBlocking {
        val storage = SettingsStorage(context)
        storage.put(storage.themeIdKey, "NO_SUCH_THEME")
        storage.put(storage.overlayElementsKey, "FPS,BOGUS")
        storage.put(storage.overlayPresetKey, OverlayPreset.FULL.name)
        // An unknown theme name reads as SIGNAL, and an element list holding an unknown name reads
        // as the FULL preset's elements.
        assertEquals(PulseThemeId.SIGNAL, storage.settings.first().themeId)
        assertEquals(OverlayPreset.FULL.elements, storage.settings.first().overlayElements)
        // An empty string stays an empty set rather than falling back to the preset's list.
        storage.put(storage.overlayElementsKey, "")
        assertEquals(emptySet<OverlayElement>(), storage.settings.first().overlayElements)
    }

    @Test
    fun aCorruptStoreIsResetAndFlagged() = runBlocking {
        // The flag is global and an earlier test may have set it, so it is cleared first.
        PulseStoreHealth.corrupted = false
        // Puts bytes that do not parse into the store's file before any SettingsStorage opens it.
        File(context.filesDir, "datastore/android_tuner_settings.preferences_pb").apply {
            parentFile!!.mkdirs()
            writeBytes(byteArrayOf(0x7f, 0x01, 0x02, 0x03, 0x04))
        }
        assertFalse(PulseStoreHealth.corrupted)
        assertEquals(AppSettings(), SettingsStorage(context).settings.first())
        // Reading the unparsable store gave the defaults and set the flag.
        assertTrue(PulseStoreHealth.corrupted)
    }
}
