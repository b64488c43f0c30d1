package com.dordenia.pulse.data

import com.dordenia.pulse.model.PerAppConfig
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonPrimitive

/**
 * The lenient array codec for the per-app config JSON blob. Entries are decoded
 * one by one, so a single config that no longer decodes is set aside instead of
 * taking every other app's config down with it the way a whole-array decode
 * would.
 *
 * Outcomes:
 * - null or blank input → empty, with no unreadable text;
 * - text that is not a JSON array → empty, with the raw text handed back as-is
 *   in [Decoded.unreadable] so the caller can keep it;
 * - otherwise → the decoded configs plus the elements that failed to decode.
 */
object PerAppConfigCodec {

    class Decoded(
        val configs: List<PerAppConfig>,
        /** Elements that failed to decode, carried over unchanged on the next save. */
        val kept: List<JsonElement>,
        /** The original text, iff it could not be parsed as a JSON array. */
        val unreadable: String?,
    )

    fun decode(json: Json, raw: String?): Decoded {
        if (raw.isNullOrBlank()) return Decoded(emptyList(), emptyList(), null)
        /**
         * A parse failure and valid JSON that is not an array both land here, so an object or
         * scalar blob is handed back raw rather than read as empty.
         */
        val elements = runCatching { json.parseToJsonElement(raw) as? JsonArray }.getOrNull()
            ?: return Decoded(emptyList(), emptyList(), raw)
        val configs = ArrayList<PerAppConfig>()
        val kept = ArrayList<JsonElement>()
        for (element in elements) {
            // Each element is decoded alone; a failure only moves that element into kept, so the
            // others still load and the failed one keeps its original JSON.
            runCatching { json.decodeFromJsonElement<PerAppConfig>(element) }
                .onSuccess { configs.add(it) }
                .onFailure { kept.add(element) }
        }
        return Decoded(configs, kept, unreadable = null)
    }

    /**
     * Re-serializes [configs] followed by every element of [kept] whose package is
     * not in [replacedPackages].
     */
    fun encode(
        json: Json,
        configs: List<PerAppConfig>,
        kept: List<JsonElement>,
        replacedPackages: Set<String> = emptySet(),
    ): String {
        // A kept element whose package now has a decoded config is dropped so the package does not
        // appear twice; one with no readable packageName always survives, since null is never in
        // the set.
        val carried = kept
            .filter { packageOf(it) !in replacedPackages }
        // Decoded configs come first and kept elements follow, so a round trip can reorder the
        // array.
        val elements = configs.map { json.encodeToJsonElement(it) } + carried
        return json.encodeToString(JsonArray.serializer(), JsonArray(elements))
    }

    /** The element's `packageName` string, or `null` when it is missing or unreadable. */
    fun packageOf(element: kotlinx.serialization.json.JsonElement): String? =
        runCatching { (element as? JsonObject)?.get("packageName")?.jsonPrimitive?.contentOrNull }
            .getOrNull()
}
