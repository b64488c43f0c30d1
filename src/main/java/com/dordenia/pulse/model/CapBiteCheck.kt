package com.dordenia.pulse.model

object CapBiteCheck {
    const val SLACK_PCT = 15          // how far above the intent the read-back may sit before it counts as a stomp
    const val INTENT_MAX = 90         // only intents up to this percent are checked

    data class Result(val stomp: Boolean, val evidence: String, val readbackPercent: String)

    fun evaluate(policies: List<PolicyCap>): Result {
        val readback = policies.joinToString(",") { "${it.id}:${actualPercent(it)}" }
        // First non-exempt, readable policy whose actual max sits well above the intended percent.
        val stomped = policies.firstOrNull {
            !it.exempt && it.actualMaxKhz > 0 && it.intentPercent <= INTENT_MAX &&
                actualPercent(it) >= it.intentPercent + SLACK_PCT
        }
        val stomp = stomped != null
        val evidence = stomped?.let { "${it.id}:want${it.intentPercent},got${actualPercent(it)}" } ?: ""
        return Result(stomp, evidence, readback)
    }

    private fun actualPercent(p: PolicyCap): Int =
        if (p.selectableMaxKhz > 0 && p.actualMaxKhz > 0) p.actualMaxKhz * 100 / p.selectableMaxKhz else -1
}
