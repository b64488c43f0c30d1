package com.dordenia.pulse.model

/** Where a passive in-game banner sits, with the alignment so a fixed pixel
 *  width grows in the right direction instead of off a screen edge. */
object BannerPlacement {

    enum class Anchor { START, CENTRE, END }

    /** A placed spot. [x] is the left edge, [y] the top edge, in screen px. */
    data class Spot(val x: Int, val y: Int, val anchor: Anchor = Anchor.CENTRE)

    data class Box(val left: Int, val top: Int, val right: Int, val bottom: Int)

    /**
     * @param screenW full landscape screen width in px
     * @param bannerW the banner's width in px
     * @param bannerH the banner's height in px
     * @param gap     margin from [screenW]/[osd] in px
     * @param osd     the in-game panel's bounds in the same coordinates; the
     *                banner is kept clear of it
     */
    fun place(
        screenW: Int,
        bannerW: Int,
        bannerH: Int,
        gap: Int,
        osd: Box?,
    ): Spot {
        val centreX = ((screenW - bannerW) / 2).coerceAtLeast(0)
        val top = Spot(centreX, gap, Anchor.CENTRE)
        if (osd == null) return top

        val keepOut = Box(
            osd.left - gap,
            osd.top - gap,
            osd.right + gap,
            osd.bottom + gap,
        )
        val banner = Box(centreX, gap, centreX + bannerW, gap + bannerH)
        if (!overlaps(banner, keepOut)) return top

        // The panel covers the top-centre. Put the banner level with the panel's
        // top on whichever side the panel isn't on, mirroring the panel's edge
        // margin; if that doesn't fit, drop it below the panel.
        val y = osd.top.coerceAtLeast(gap)
        val panelOnLeft = (osd.left + osd.right) / 2 < screenW / 2
        if (panelOnLeft) {
            val x = (screenW - osd.left.coerceAtLeast(gap) - bannerW)
            if (x >= keepOut.right) return Spot(x, y, Anchor.END)
        } else {
            val x = (screenW - osd.right).coerceAtLeast(gap)
            if (x + bannerW <= keepOut.left) return Spot(x, y, Anchor.START)
        }
        return Spot(centreX, osd.bottom + gap, Anchor.CENTRE)
    }

    private fun overlaps(a: Box, b: Box): Boolean =
        a.left < b.right && b.left < a.right && a.top < b.bottom && b.top < a.bottom
}
