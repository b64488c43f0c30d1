package com.dordenia.pulse.data

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import com.dordenia.pulse.model.AyaneoLightPlan
import com.dordenia.pulse.model.AyaneoLightPlan.State
import com.dordenia.pulse.model.AyaneoLightPlan.isSmallDrift
import com.dordenia.pulse.model.AyaneoLightPlan.lit
import com.dordenia.pulse.model.AyaneoLightPlan.restoreWrites
import com.dordenia.pulse.model.AyaneoLightPlan.showWrites
import com.dordenia.pulse.root.RootSupport

/**
 * Drives the Ayaneo RGB lights through the root shell.
 *
 * The user's own light settings are read and stored once before the first change, and restored
 * from that snapshot by [off].
 *
 * Idempotent: [show] no-ops while our state matches what we last wrote, re-reads the hardware at
 * most once per [RECHECK_MS], and tolerates the small drift a read introduces. The write sequences
 * come from [AyaneoLightPlan]; this class only reads, writes and stores the state.
 */
class AyaneoLights(
    private val context: Context?,
    private val prefs: SharedPreferences?,
) {
    @Volatile
    private var availableCached: Boolean? = null
    @Volatile
    private var written: State? = null
    @Volatile
    private var lastWriteMs = 0L
    @Volatile
    private var lastCheckMs = 0L

    fun available(): Boolean {
        // Only a successful read is cached; a failed read returns false now and is retried on the
        // next call.
        availableCached?.let { return it }
        val initial = read() ?: return false
        // The lights count as present when either the open flag or the colour setting exists.
        val ok = initial.open != null || initial.color != null
        availableCached = ok
        PulseLog.d("PulseRgb", "available=$ok (${initial.serialize()})")
        return ok
    }

    /** Light the lights for a profile (r,g,b) at the given brightness; snapshots once. No-op when unavailable. */
    fun show(r: Int, g: Int, b: Int, brightness: Float) {
        if (!available()) return
        captureOriginal()
        val asked = lit(r, g, b, brightness)
        // A request that differs from our last write only by small drift keeps the written state,
        // so rounding never causes a rewrite.
        val want = if (isSmallDrift(written, asked)) checkNotNull(written) else asked
        val now = System.currentTimeMillis()
        // Idle: our state already settled AND re-verified recently -> no read, no write (cheap steady state).
        if (want == written && now - lastCheckMs < RECHECK_MS) return
        val current: State? = if (want == written) {
            lastCheckMs = now
            // When the request equals our last write, hardware is re-read to catch outside
            // changes; an unreadable state skips this round and leaves lastCheckMs advanced.
            read() ?: return // can't verify a settled state -> wait, don't flash
        } else {
            written // we intend to change it: the pure diff resolves what is on hardware
        }
        val cmds = showWrites(current, want)
        if (cmds.isNotEmpty()) {
            RootSupport.runRootStatements(cmds)
            lastWriteMs = System.currentTimeMillis()
            // PREF_LAST holds our own last write so captureOriginal can tell it apart from the
            // user's lights.
            prefs?.edit()?.putString(PREF_LAST, want.serialize())?.apply()
            PulseLog.d("PulseRgb", "show ${want.color} bright=${want.bright} (${cmds.size} writes)")
        }
        // Set even when no writes were needed, so the next call can take the idle path.
        written = want
        lastCheckMs = now
    }

    /** Capture the user's lights now (best-effort) so [off] can restore them. */
    fun switchLightsOnForPick() {
        if (!available()) return
        captureOriginal()
    }

    /** Restore the user's original lights from the stored snapshot. */
    @Throws(InterruptedException::class)
    fun off() {
        if (!available()) return
        // With no stored snapshot there is nothing to restore, and the preferences and written
        // state stay as they are.
        val original = State.parse(prefs?.getString(PREF_ORIG, null)) ?: return
        val current = read()
        val (openFirst, settleWrites) = restoreWrites(current, original)
        if (openFirst.isNotEmpty()) {
            RootSupport.runRootStatements(openFirst)
            Thread.sleep(ANIM_RELEASE_GAP_MS) // pause between the two write batches
        }
        if (settleWrites.isNotEmpty()) {
            RootSupport.runRootStatements(settleWrites)
            lastWriteMs = System.currentTimeMillis()
        }
        // If the lights should end up closed but still read as open, write the close flag again.
        if (original.open != "true") {
            // Waits until ANIM_RELEASE_GAP_MS has passed since our last write; with a write 400 ms
            // ago it sleeps 1100 ms before re-reading.
            val left = ANIM_RELEASE_GAP_MS - (System.currentTimeMillis() - lastWriteMs)
            if (left > 0) Thread.sleep(left)
            if (read()?.open == "true") {
                RootSupport.runRootStatements(listOf("settings put system ayaneo/share/aya_rgb_is_open.conf 'false'"))
            }
        }
        // Clearing both keys lets the next show take a fresh snapshot of the user's lights.
        prefs?.edit()?.remove(PREF_ORIG)?.remove(PREF_LAST)?.apply()
        written = null
        PulseLog.d("PulseRgb", "off -> ${original.serialize()}")
    }

    private fun captureOriginal() {
        // Captures once only; an existing snapshot is never overwritten.
        if (prefs?.getString(PREF_ORIG, null) != null) return
        val current = read() ?: return
        // Don't snapshot our own animation by accident.
        if (current.serialize() == prefs?.getString(PREF_LAST, null)) return
        prefs?.edit()?.putString(PREF_ORIG, current.serialize())?.apply()
        PulseLog.d("PulseRgb", "captured the user's lights: ${current.serialize()}")
    }

    private fun read(): State? {
        // App-UID read first — no shell spawn on the hot path; falls back to the exact root
        // command only when the resolver is unavailable or returned no populated state.
        val cr = context?.contentResolver
        if (cr != null) {
            val inApp = runCatching {
                State(
                    Settings.System.getString(cr, "ayaneo/share/aya_rgb_is_open.conf"),
                    Settings.System.getString(cr, "ayaneo/share/aya_rgb_mode.conf"),
                    Settings.System.getString(cr, "ayaneo/share/aya_rgb_default_mode_color.conf"),
                    Settings.System.getString(cr, "ayaneo/share/aya_rgb_default_mode_bright.conf"),
                )
            }.getOrNull()
            // Results with neither the open flag nor the colour populated fall through to the root
            // read.
            if (inApp != null && (inApp.open != null || inApp.color != null)) return inApp
        }
        return State.parse(RootSupport.runRootCommand(AyaneoLightPlan.READ_COMMAND))
    }

    companion object {
        private const val TAG = "PulseRgb"
        private const val PREF_LAST = "aya_pulse_lights"
        private const val PREF_ORIG = "aya_orig_lights"
        private const val RECHECK_MS = 8_000L
        private const val ANIM_RELEASE_GAP_MS = 1_500L
    }
}
