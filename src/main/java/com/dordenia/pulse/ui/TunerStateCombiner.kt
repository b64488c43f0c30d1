package com.dordenia.pulse.ui

import com.dordenia.pulse.model.ProfileStateResolver
import com.dordenia.pulse.model.TunerState

/**
 * Merges the repository's latest [TunerState] with local edits plus the UI-layer
 * status message and error, then runs profile state resolution.
 */
class TunerStateCombiner {
    /**
     * Local edits win over repository values on key clashes, since map plus keeps the right-hand
     * entry. The UI message and error always replace the repository's own.
     */
    operator fun invoke(
        repoState: TunerState,
        localEdits: Map<Int, Int>,
        message: String?,
        error: String?
    ): TunerState = ProfileStateResolver.resolve(
        repoState.copy(message = message, error = error),
        repoState.currentValues + localEdits
    )
}
