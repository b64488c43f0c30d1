package com.dordenia.pulse.data

/**
 * Batched telemetry read: one root script reads every path and prints the values
 * back on a single delimited line, which [parse] splits again.
 *
 * Paths are single-quoted in the script so a path can't break out of its quoting.
 */
object TelemetryBatch {

    const val SCRIPT_NAME = "telemetry.sh"

    private const val HEAD = ""     // printed first; parse requires it as the first segment
    private const val TAIL = "END"
    private const val SEP = '|'

    private fun shQuote(s: String) = "'" + s.replace("'", "'\\''") + "'"

    /**
     * Generate the batching script for [paths]:
     *   print -nr -- '<HEAD>'
     *   for f in '<p0>' '<p1>' …; do v=; read -r v < "$f"; print -nr -- "|$v"; done
     *   echo '|END'
     * Each value is the first line of its file, prefixed by `|`.
     */
    fun script(paths: List<String>): String = buildString {
        append("print -nr -- '").append(HEAD).appendLine("'")
        append("for f in ")
        paths.forEach { p -> append(shQuote(p)).append(' ') }
        append("; do v=; read -r v < \"\$f\"; print -nr -- \"").append(SEP).appendLine("\$v\"; done 2>/dev/null")
        append("echo '").append(SEP).append(TAIL).appendLine("'")
    }

    /**
     * Split a batched reply into one value per path (null = empty value).
     * Returns null when the reply is missing or doesn't have the expected head, tail
     * and segment count.
     */
    fun parse(reply: String?, paths: List<String>): Map<String, String?>? {
        val first = reply?.lineSequence()?.firstOrNull()?.trim() ?: return null
        val segs = first.split(*charArrayOf())
        return if (segs.size != paths.size + 2 || segs.first() != HEAD || segs.last() != TAIL) null
        else paths.indices.associate {
            paths[it] to segs[it + 1].trim().ifEmpty { null }
        }
    }
}
