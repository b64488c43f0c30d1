/*
 * Converts the profile store's lists and maps to and from JSON strings, using one Json instance
 * and one serializer per shape. Every parse runs through decode, which gives null for a null,
 * blank or unreadable string; the caller then turns that into an empty list or map.
 */
package com.dordenia.pulse.data

import com.dordenia.pulse.model.PerformanceProfile
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * JSON forms of the profile store's values. Readers are lenient: a missing or unreadable value
 * reads as empty, so one bad key never stops the store from loading.
 */
object ProfileStorageCodec {
    /**
     * Ignoring unknown keys lets profiles saved with fields that PerformanceProfile no longer has
     * still decode.
     */
    val json = Json { ignoreUnknownKeys = true }

    private val profilesSerializer = ListSerializer(PerformanceProfile.serializer())
    /**
     * Int keys are written as JSON object keys in string form, so a map of 3 to 1200 encodes as
     * {"3":1200}.
     */
    private val intMapSerializer = MapSerializer(Int.serializer(), Int.serializer())
    private val stringListSerializer = ListSerializer(String.serializer())

    fun parseProfiles(raw: String?): List<PerformanceProfile> = decode(raw, profilesSerializer) ?: emptyList()

    fun parseIntMap(raw: String?): Map<Int, Int> = decode(raw, intMapSerializer) ?: emptyMap()

    fun parseStringList(raw: String?): List<String> = decode(raw, stringListSerializer) ?: emptyList()

    fun encodeProfiles(profiles: List<PerformanceProfile>): String = json.encodeToString(profilesSerializer, profiles)

    fun encodeIntMap(values: Map<Int, Int>): String = json.encodeToString(intMapSerializer, values)

    fun encodeStringList(values: List<String>): String = json.encodeToString(stringListSerializer, values)

    private fun <T> decode(raw: String?, serializer: kotlinx.serialization.KSerializer<T>): T? =
        raw?.takeIf { it.isNotBlank() }?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }
}
