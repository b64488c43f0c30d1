/*
 * Supplies view model creation extras, preferring the optional producer's result and falling back
 * to the activity's defaults.
 */
package com.dordenia.pulse

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

internal class ViewModelExtrasProvider(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val activity: ComponentActivity,
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        val extras = extrasProducer?.invoke()
        // A missing producer and a producer that returns null both lead to the defaults.
        if (extras != null) return extras
        return activity.defaultViewModelCreationExtras
    }
}
