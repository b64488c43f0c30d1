/*
 * Six card form styles, as a fixed set of named constants.
 */
package com.dordenia.pulse.ui.theme

enum class CardForm {
    ROUNDED,
    CHAMFER,
    SQUARE,
    GLASS,
    VOID,
    EMBER
}
