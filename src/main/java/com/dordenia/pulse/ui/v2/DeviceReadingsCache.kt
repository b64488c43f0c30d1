package com.dordenia.pulse.ui.v2

import com.dordenia.pulse.model.DeviceSpecs

// Cache of the device's fixed specs, shared between threads.
internal object DeviceReadingsCache {
    /**
     * Volatile makes a value written on one thread visible to readers on others; null means not
     * yet loaded.
     */
    @Volatile var fixed: DeviceSpecs.Fixed? = null
}
