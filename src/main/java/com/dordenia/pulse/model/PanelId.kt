package com.dordenia.pulse.model

import kotlin.text.Regex

/**
 * Best-effort panel identity derived from on-device heuristics: EDID blobs,
 * panel names and name lists. Every field is nullable and anything that is
 * not recognised stays blank.
 */
object PanelId {

    data class Edid(val widthPx: Int, val heightPx: Int, val name: String?)

    // Descriptors begin at byte 54 and are laid out 18 bytes apart.
    private val DESCRIPTORS = listOf(54, 72, 90, 108)

    // panel-name token -> panel maker
    private val MAKERS = mapOf(
        "lgd" to "LG Display", "jdi" to "JDI", "sharp" to "Sharp", "samsung" to "Samsung",
        "boe" to "BOE", "auo" to "AU Optronics", "csot" to "TCL CSOT", "tianma" to "Tianma",
        "visionox" to "Visionox", "edo" to "EverDisplay", "innolux" to "Innolux", "truly" to "Truly")
    // chip token prefix -> silicon maker
    private val CHIP_MAKERS = listOf(
        "icna" to "Chipone", "icnl" to "Chipone", "ch137" to "ChipWealth", "nt3" to "Novatek",
        "hx8" to "Himax", "ili" to "ILITEK", "s6e" to "Samsung", "rm6" to "Raydium",
        "ft8" to "FocalTech")
    // a token shaped like an IC part code: leading letters, a digit, then more
    private val CHIP = Regex("^[a-z]{1,5}[0-9][0-9a-z]{2,6}$")

    /** Parse an EDID hex blob, or null if absent/invalid. The pixel size is
     *  taken from the first descriptor that is not a text descriptor. */
    fun edid(hex: String?): Edid? {
        hex ?: return null
        val h = hex.trim().lowercase()
        /**
         * 256 hex characters is the 128-byte base block, which must open with the fixed 8-byte
         * EDID header.
         */
        if (h.length < 256 || !h.startsWith("00ffffffffffff00")) return null
        if (h.any { it !in '0'..'9' && it !in 'a'..'f' }) return null
        /**
         * Only the 128-byte base block is decoded; longer input is accepted and anything past 256
         * hex characters is ignored.
         */
        val b = IntArray(128) { h.substring(it * 2, it * 2 + 2).toInt(16) }
        var w = 0; var hh = 0
        // 0xFC is the display name text, 0xFE the other text descriptor
        var nameFc: String? = null
        var nameFe: String? = null
        for (o in DESCRIPTORS) {
            // A descriptor starting with two zero bytes is a display descriptor rather than a
            // detailed timing, and the byte at +3 gives its tag.
            if (b[o] == 0 && b[o + 1] == 0) {
                if (b[o + 3] != 0xFC && b[o + 3] != 0xFE) continue
                // a 13-byte text slot from +5, ended by a newline or NUL
                val text = (o + 5 until o + 18).map { b[it] }
                    .takeWhile { it != 0x0A && it != 0 }
                    .map { if (it in 32..126) it.toChar() else ' ' }
                    .joinToString("").trim()
                if (text.isEmpty()) continue
                when (b[o + 3]) {
                    0xFC -> if (nameFc == null) nameFc = text
                    else -> if (nameFe == null) nameFe = text
                }
            } else if (w == 0) {
                // The low 8 bits sit at +2 and the high 4 bits in the top nibble of +4. For
                // example, 0x80 with 0x70 gives 0x780 = 1920.
                w = b[o + 2] or ((b[o + 4] shr 4) shl 8)
                // The vertical size uses +5 and the top nibble of +7, so 0x38 with 0x40 gives
                // 0x438 = 1080.
                hh = b[o + 5] or ((b[o + 7] shr 4) shl 8)
            }
        }
        // the display name wins over the other text
        return Edid(w, hh, nameFc ?: nameFe)
    }

    /**
     * Pick the EDID whose pixel size matches the screen in either orientation,
     * or null when none does.
     */
    fun forScreen(edids: List<Edid>, widthPx: Int, heightPx: Int): Edid? =
        edids.find {
            (it.widthPx == widthPx && it.heightPx == heightPx) ||
                (it.widthPx == heightPx && it.heightPx == widthPx)
        }

    /**
     * Resolve the full panel name from [matches], a `;`-separated list of
     * `name=value` entries.
     *
     * With at most one distinct name, that name (or [short]) answers. Otherwise
     * only entries whose value is one of [defaults] count, and a single distinct
     * name among them wins; anything ambiguous falls back to [short].
     */
    fun fullName(short: String, matches: String?, defaults: List<String>): String {
        val found = (matches ?: "").split(';').mapNotNull { line ->
            val name = line.substringBeforeLast('=', "").trim()
            // Entries with no '=' or an empty name are dropped. The name is split at the last '=',
            // so a name may itself contain '='.
            if (name.isEmpty()) null else name to line.substringAfterLast('=').trim()
        }
        val extending = found.map { it.first }.distinct()
        // With no entries this returns short, and with one distinct name it returns that name
        // whatever its value.
        if (extending.size <= 1) return extending.firstOrNull() ?: short
        val wanted = defaults.filter { it.isNotBlank() }
        val real = found.filter { it.second in wanted }.map { it.first }.distinct()
        // If no entry or more than one distinct name has a wanted value, the name is ambiguous and
        // short is used.
        return real.singleOrNull() ?: short
    }

    data class Panel(
        val type: String?,      // OLED / AMOLED / LCD
        val chip: String?,      // display-driver IC, e.g. RM692E9
        val chipMaker: String?, // chip manufacturer
        val maker: String?,     // panel manufacturer
        val model: String? = null, // model code
    )

    /**
     * Pull panel facts out of a panel name. Returns null only when nothing at
     * all is recognisable.
     */
    fun describe(name: String?): Panel? {
        name ?: return null
        val low = name.lowercase()
        val tokens = low.split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }
        val type = when {
            // This is checked first, so a name carrying both "amoled" and "oled" tokens reports
            // AMOLED.
            tokens.any { it.startsWith("amol") } -> "AMOLED"
            tokens.any { it == "oled" } -> "OLED"
            tokens.any { it == "lcd" || it == "tft" } -> "LCD"
            else -> null
        }
        // a recognisable chip token, preferring one naming its silicon maker;
        // otherwise a chip-shaped token holding a run of three digits
        var chip = tokens.firstOrNull { t ->
            CHIP.matches(t) && CHIP_MAKERS.any { t.startsWith(it.first) }
        } ?: tokens.firstOrNull { CHIP.matches(it) && Regex("[0-9]{3}").containsMatchIn(it) }
        /**
         * The chip maker comes only from the prefix list. A chip picked by the three-digit
         * fallback can leave it null.
         */
        val chipMaker = chip?.let { c -> CHIP_MAKERS.find { c.startsWith(it.first) }?.second }
        val maker = tokens.firstNotNullOfOrNull { MAKERS[it] }
        // with no chip or maker, a first token mixing letters and digits is taken as the model
        val model = tokens.firstOrNull()?.takeIf { m ->
            chip == null && maker == null && m.any { it.isDigit() } && m.any { it.isLetter() }
        }
        /**
         * A model can only be set when chip and maker are both null, so this reduces to a null
         * type as well.
         */
        if (type == null && chip == null && maker == null && model == null) return null
        return Panel(
            type = type,
            chip = chip?.uppercase(),
            chipMaker = chipMaker,
            maker = maker,
            model = model?.uppercase(),
        )
    }
}
