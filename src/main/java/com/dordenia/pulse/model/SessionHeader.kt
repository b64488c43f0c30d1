package com.dordenia.pulse.model

/**
 * What environment a session file was recorded in.
 */
data class SessionHeader(
    val versionName: String,
    val versionCode: Int,
    val model: String,
    val soc: String,
    val sdk: Int,
    val pserver: Boolean,
    val dualPanel: Boolean,
    val customFan: Boolean,
    val comboEnabled: Boolean,
) {
    /**
     * `ver= vc= model= soc= sdk= pserver= dualPanel= customFan= combo=` — space-separated,
     * `false` spelled out, blank values as `-`.
     */
    fun serialize(): String =
        listOf(
            "ver=${versionName.clean()}",
            "vc=$versionCode",
            "model=${model.clean()}",
            "soc=${soc.clean()}",
            "sdk=$sdk",
            "pserver=$pserver",
            "dualPanel=$dualPanel",
            "customFan=$customFan",
            "combo=$comboEnabled",
        ).joinToString(" ")

    /** Blank values become `-`; spaces become `_` so the line stays space-delimited. */
    private fun String.clean(): String = trim().ifBlank { "-" }.replace(' ', '_')

    /**
     * FIELD_COUNT must match the nine key=value pairs built in serialize; adding a field means
     * updating both.
     */
    companion object {
        const val TAG = "PulseSession"

        /** Number of fields in the serialized line. */
        const val FIELD_COUNT = 9
    }
}
