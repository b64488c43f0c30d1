/*
 * Holds a fixed, ordered list pairing each maker name with its tested device models.
 */
package com.dordenia.pulse.model

/** The tested devices, grouped by maker. */
object TestedDevices {
    /**
     * A list of pairs rather than a map, so makers keep their written order.
     */
    val byMaker: List<Pair<String, List<String>>> = listOf(
        "AYN" to listOf("Odin 3", "Odin 3 Portal", "Thor"),
        "Retroid" to listOf("Pocket 6", "Pocket Nova"),
        "AYANEO" to listOf("Pocket FIT Elite (Experimental)"),
    )
}
