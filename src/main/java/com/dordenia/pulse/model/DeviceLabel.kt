package com.dordenia.pulse.model

/** Device label helpers (readable model name, SoC codename to its marketing name). */
object DeviceLabel {
    /** SoC codename to marketing name. */
    private val socNames = mapOf(
        "SM8750" to "Snapdragon 8 Elite",
        "SM8750P" to "Snapdragon 8 Elite",
        "SM8650" to "Snapdragon 8 Gen 3",
        "SM8550" to "Snapdragon 8 Gen 2",
        "QCS8550" to "Snapdragon 8 Gen 2",
        "CQ8725S" to "Dragonwing Q8",
    )

    /** Trimmed model name with a space inserted between letters and a following digit. */
    fun modelName(model: String?): String? {
        val m = model?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Inserts a space where a letter meets a digit, so "Pixel8" becomes "Pixel 8".
        return m.replace(Regex("(?<=[A-Za-z])(?=\\d)"), " ")
    }

    /**
     * SoC marketing name from the codename. Falls back to the raw codename when the table
     * has no entry.
     */
    fun socName(socModel: String?): String? {
        // The literal "unknown" counts as no value, so it is never shown as a codename.
        val soc = socModel?.trim()?.takeIf { it.isNotEmpty() && it != "unknown" } ?: return null
        // The lookup is uppercased, but the fallback keeps the original casing, so "sm8450" is
        // returned as "sm8450".
        return socNames[soc.uppercase()] ?: soc
    }

    /** Model and SoC names joined into one line; null when neither is known. */
    fun line(model: String?, socModel: String?): String? =
        listOfNotNull(modelName(model), socName(socModel)).joinToString(" · ")
            .takeIf { it.isNotEmpty() }
}
