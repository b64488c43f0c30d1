package com.dordenia.pulse.model

/**
 * Gate for a fast [direct] reader that is only trusted once it has agreed with the [root] reader. The
 * first direct value is cross-checked against root; once trusted, the agreement is re-checked every
 * [recheckEvery]th call. If the direct reader throws or ever disagrees, the gate is permanently denied and
 * every call goes to [root]. [onChange] reports state transitions with a reason.
 *
 * @param recheckEvery confirm the direct reader against root every Nth call once trusted.
 */
class DirectReadGate(
    private val recheckEvery: Int = 60,
    private val onChange: (State, String) -> Unit = { _, _ -> },
) {
    enum class State { UNTRIED, TRUSTED, DENIED }

    @Volatile
    var state: State = State.UNTRIED
        private set
    private var uses = 0

    @Synchronized
    fun <T> read(direct: (() -> T)?, root: () -> T): T {
        // Once denied, the direct reader is never called again by this gate.
        if (direct == null || state == State.DENIED) return root()
        val d = try { direct() } catch (t: Throwable) { deny("threw ${t.javaClass.simpleName}"); return root() }
        // The counter only advances on calls that reach this line after trust, so with the default
        // 60 every 60th trusted read pays for a root read too.
        val verify = state == State.UNTRIED || (++uses % recheckEvery == 0)
        if (!verify) return d
        val r = root()
        // On a mismatch the root value is returned, so the caller never sees a disputed direct
        // value.
        if (d != r) { deny("mismatch direct=$d root=$r"); return r }
        if (state == State.UNTRIED) { state = State.TRUSTED; onChange(state, "matched root ($d)") }
        return d
    }

    private fun deny(why: String) { state = State.DENIED; onChange(state, why) }
}
