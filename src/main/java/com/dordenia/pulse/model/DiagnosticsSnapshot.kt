/*
 * Packs runtime state into a data class whose serialized form is built by reusing the generated
 * toString output.
 */
package com.dordenia.pulse.model

/**
 * Structured snapshot of runtime state for the diagnostic pack. [serialize] turns it into a single line of
 * space-separated `field=value` tokens.
 */
data class DiagnosticsSnapshot(
    val pkg: String,
    val neutral: Boolean,
    val mode: String,
    val autoOn: Boolean,
    val tgt: Int,
    val fps: Float,
    val jank: Int,
    val act: String,
    val bn: String,
    val parked: Boolean,
    val walled: Boolean,
    val stalled: Int,
    val caps: String,
    val capRead: String,
    val cT: Int,
    val gT: Int,
    val drawW: Float,
    val cpuB: Int,
    val cpuPk: Int,
    val gpuB: Int,
    val gpuMhz: Int,
    val gcap: Int,
    val fanMode: Int,
    val fanManaged: Boolean,
    val fanCustom: Boolean,
    val fanDuty: Int,
    val rrReq: Int,
    val rrApplied: Int,
    val dualPanel: Boolean,
    val combo: Boolean,
    val rgb: String,
    val screenOn: Boolean,
    val storeOk: Boolean,
) {
    /**
     * Keys are the property names in constructor order, so renaming or reordering a property
     * changes the output. Spaces inside a value become underscores, so mode="eco plus" yields
     * mode=eco_plus.
     */
    fun serialize(): String = toString()
        .substringAfter('(').substringBeforeLast(')')
        .split(", ").joinToString(" ") { it.replace(' ', '_') }
}
