/*
 * Applies the state's current per-policy values through the repository, tagging them with the
 * matching profile, or with the manual id when none matches. On success it clears pending edits,
 * sets a transient applied or verification-failure message, then reapplies the GPU lock, records
 * the selected profile and reports its name. On failure only the transient error is set, and the
 * follow-up steps are skipped.
 */
package com.dordenia.pulse.ui

import com.dordenia.pulse.model.FloorPlan
import com.dordenia.pulse.model.ProfileStateResolver
import com.dordenia.pulse.model.TunerState

/** Body of TunerViewModel.applyCurrent. */
internal suspend fun applyCurrentValues(
    state: TunerState,
    model: TunerViewModel,
    onApplied: (String) -> Unit,
) {
    val matchingProfile = ProfileStateResolver.preferredProfileForCurrentValues(state)
    // The per-policy apply cap is cleared only when the values match the stock profile.
    model.repository.applyValues(
        policies = state.policies,
        values = state.currentValues,
        clearPerPolicyApplyCap = matchingProfile?.id == ProfileStateResolver.STOCK_ID,
        appliedDisplayProfileId = matchingProfile?.id ?: ProfileStateResolver.MANUAL_ID,
        // The current values match no known profile.
        previousProfileUnresolved = matchingProfile == null,
        // Keep the current GPU side controls as they are.
        gpuPlan = FloorPlan.Apply.Hold(
            FloorPlan.Held.of(model.currentSideControls()),
        ),
    ).onSuccess { outcome ->
        // Pending slider edits are dropped once the values are applied.
        model.edits.value = emptyMap()
        model.transientMessage.value = if (outcome.verificationPassed) {
            model.buildAppliedMessage(matchingProfile, outcome.commandOutput)
        } else {
            model.buildVerificationFailureMessage(state, outcome.actualValues, outcome.commandOutput)
        }
        model.transientError.value = null
    }.onFailure { e ->
        model.transientError.value = e.message ?: "Failed to apply limits"
    }.getOrNull()?.let {
        model.reapplyGpuLock()
        // Stock is recorded as no selected profile, so null is passed instead of its id.
        model.repository.selectProfile(matchingProfile?.id?.takeIf { it != ProfileStateResolver.STOCK_ID })
        onApplied(matchingProfile?.name ?: "Manual")
    }
}
