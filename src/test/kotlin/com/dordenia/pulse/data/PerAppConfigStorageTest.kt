/*
 * Checks PerAppConfigStorage through its public calls and, for malformed rows, through the raw
 * JSON stored under configsKey. The private helpers reach the storage's DataStore by reflection,
 * so a test can plant or read the stored text without going through decoding.
 */
package com.dordenia.pulse.data

import com.dordenia.pulse.DeviceStandIn
import com.dordenia.pulse.model.PerAppConfig
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import org.robolectric.util.ReflectionHelpers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Per-game configs: stored and read back; an entry that no longer decodes is skipped and kept. */
@RunWith(RobolectricTestRunner::class)
class PerAppConfigStorageTest {
    /**
     * A getter that builds a new storage on each use, so each test keeps one in s.
     */
    private val storage get() = PerAppConfigStorage(RuntimeEnvironment.getApplication())

    @Before fun setUp() = DeviceStandIn.reset()

    @Test
    fun configsAreStoredReplacedAndRemoved() = runBlocking {
        val s = storage
        s.upsert(PerAppConfig("com.game.a", binding = PerAppConfig.AUTO_TDP, fpsTarget = 60))
        s.upsert(PerAppConfig("com.game.b", refreshRateHz = 90))
        // Upserting game A again replaces its entry and moves it after game B, as the expected
        // list shows.
        s.upsert(PerAppConfig("com.game.a", binding = PerAppConfig.AUTO_OFF))
        assertEquals(
            listOf(PerAppConfig("com.game.b", refreshRateHz = 90), PerAppConfig("com.game.a", binding = PerAppConfig.AUTO_OFF)),
            s.configs.first(),
        )
        s.remove("com.game.b")
        assertEquals(listOf("com.game.a"), s.configs.first().map { it.packageName })
        s.setEnabled(true)
        assertTrue(s.enabled.first())
    }

    @Test
    fun anEntryThatFailsToDecodeIsSkippedAndCarriedOver() = runBlocking {
        val s = storage
        s.upsert(PerAppConfig("com.game.a"))
        // Write a row the current class cannot decode, next to a good one.
        s.rewriteRaw("""[{"packageName":"com.game.a"},{"packageName":"com.old","fpsTarget":"sixty"}]""")
        assertEquals(listOf(PerAppConfig("com.game.a")), s.configs.first())
        s.upsert(PerAppConfig("com.game.c"))
        // The undecodable row outlives the next write: upsert keeps it in the raw text while
        // configs leaves it out.
        assertTrue(s.raw()!!.contains("com.old"))
        assertEquals(listOf("com.game.a", "com.game.c"), s.configs.first().map { it.packageName })
    }

    private suspend fun PerAppConfigStorage.rewriteRaw(json: String) = editRaw { it[configsKey] = json }

    private suspend fun PerAppConfigStorage.raw(): String? {
        var out: String? = null
        // Reads inside an edit because only editRaw exposes the raw preferences; the block changes
        // nothing.
        editRaw { out = it[configsKey] }
        return out
    }

    private suspend fun PerAppConfigStorage.editRaw(block: (MutablePreferences) -> Unit) {
        // Looks up the private dataStore field by name, so renaming it breaks these helpers.
        ReflectionHelpers.getField<DataStore<Preferences>>(this, "dataStore").edit { block(it) }
    }
}
