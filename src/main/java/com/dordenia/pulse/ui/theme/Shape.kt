/*
 * Picks a Material Shapes scale for the style's card form; within each branch corner sizes never
 * shrink from extraSmall to extraLarge. Because the when is used as an expression, it has to cover
 * every CardForm value, so a new form needs its own branch here.
 */
package com.dordenia.pulse.ui.theme

import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

/** Material shape scale for the style's card form. */
fun pulseShapes(s: PulseStyle): Shapes = when (s.cardForm) {
    // ROUNDED and VOID share one scale, so a medium card in either form gets a 14.dp radius on all
    // four corners.
    CardForm.ROUNDED, CardForm.VOID -> Shapes(
        extraSmall = RoundedCornerShape(6.dp),
        small = RoundedCornerShape(10.dp),
        medium = RoundedCornerShape(14.dp),
        large = RoundedCornerShape(18.dp),
        extraLarge = RoundedCornerShape(24.dp),
    )
    // Cut only the top-start and bottom-end corners.
    CardForm.CHAMFER -> Shapes(
        extraSmall = CutCornerShape(topStart = 4.dp, bottomEnd = 4.dp),
        small = CutCornerShape(topStart = 6.dp, bottomEnd = 6.dp),
        medium = CutCornerShape(topStart = 10.dp, bottomEnd = 10.dp),
        large = CutCornerShape(topStart = 14.dp, bottomEnd = 14.dp),
        extraLarge = CutCornerShape(topStart = 18.dp, bottomEnd = 18.dp),
    )
    // SQUARE and EMBER share the tightest radii: 2.dp for extraSmall and small, rising only to
    // 6.dp at extraLarge.
    CardForm.SQUARE, CardForm.EMBER -> Shapes(
        extraSmall = RoundedCornerShape(2.dp),
        small = RoundedCornerShape(2.dp),
        medium = RoundedCornerShape(4.dp),
        large = RoundedCornerShape(4.dp),
        extraLarge = RoundedCornerShape(6.dp),
    )
    // GLASS uses 6.dp for both medium and large, so those two sizes look the same.
    CardForm.GLASS -> Shapes(
        extraSmall = RoundedCornerShape(4.dp),
        small = RoundedCornerShape(5.dp),
        medium = RoundedCornerShape(6.dp),
        large = RoundedCornerShape(6.dp),
        extraLarge = RoundedCornerShape(10.dp),
    )
}
