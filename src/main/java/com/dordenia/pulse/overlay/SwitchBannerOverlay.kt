package com.dordenia.pulse.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordenia.pulse.model.SwitchBanner
import com.dordenia.pulse.ui.theme.LocalPulseStyle
import com.dordenia.pulse.ui.v2.AppMark
import com.dordenia.pulse.ui.v2.PCard
import com.dordenia.pulse.ui.v2.bodyStyle
import com.dordenia.pulse.ui.v2.emberRim
import com.dordenia.pulse.ui.v2.metaStyle

/**
 * The on-screen receipt for the cycle hotkey: a compact card showing the
 * switch's title and detail next to the app mark.
 */
@Composable
fun SwitchBannerCard(
    banner: SwitchBanner,
    modifier: Modifier = Modifier,
) {
    // Every visual choice below reads from the current skin style, so the card restyles with the
    // active skin rather than holding fixed colors.
    val s = LocalPulseStyle.current
    // A standalone card with an opaque fill and the skin's edge treatment.
    PCard(
        // Width follows the content within a floor and a cap: the floor keeps a
        // short banner from looking like a stray chip, the cap keeps a long
        // detail from flooding.
        modifier = modifier
            .width(IntrinsicSize.Max)
            .widthIn(min = 300.dp, max = 360.dp)
            .testTag("switch-banner")
            .then(
                if (s.eclipse) Modifier.eclipseEdge(s.cardRadius, false)
                else if (s.crimson) Modifier.emberRim(s.cardRadius)
                else Modifier
            )
            .background(s.screenBottom.copy(alpha = 1f), s.cardShape),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
    ) {
        // The mark and text are centered vertically so the 34dp mark stays aligned with the two
        // text lines whatever their combined height.
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppMark(size = 34.dp)
            Spacer(Modifier.width(12.dp))
            // The 2dp gap keeps title and detail reading as one unit; both lines are capped at one
            // line each, so the card height stays fixed.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The title is clipped to one line with an ellipsis so a long title truncates
                // inside the 360dp cap instead of wrapping.
                Text(
                    text = banner.title,
                    style = bodyStyle(15.sp, s.ink, FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The detail uses the dim ink under the eclipse skin and the bright accent
                // otherwise, so it stays subordinate to the title.
                Text(
                    text = banner.detail,
                    style = metaStyle(12.5.sp, if (s.eclipse) s.inkDim else s.accentBright),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
