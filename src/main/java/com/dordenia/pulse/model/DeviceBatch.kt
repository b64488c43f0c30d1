package com.dordenia.pulse.model

/**
 * One batched shell script for device-specific reads, with every value returned on a
 * single separator-delimited line. Paths may be glob patterns; the first candidate that
 * exists supplies the value. Pure string building and parsing.
 */
object DeviceBatch {
    /** A read for one entry: the first candidate path with a value wins. */
    sealed class Entry {
        /** First existing file whose first line is the value. */
        data class File(val path: String) : Entry()

        /** `getprop <name>`. */
        data class Prop(val name: String) : Entry()

        /** First existing file, its first 128 bytes as hex. */
        data class Hex(val path: String) : Entry()

        /**
         * Map-building read: for each matching file whose first line starts with `prefix`,
         * the value gains `name=hexphandle;` (4 bytes of the sibling `phandle` file).
         */
        data class Match(val path: String, val prefix: String) : Entry()
    }

    /**
     * The separator must never occur in a value; otherwise the field count check rejects the
     * reply.
     */
    private const val SEP = "|#|"
    private const val HEAD = "DB"
    private const val TAIL = "END"

    // Allowlists keep shell metacharacters out of the generated script.
    private val SAFE_PATH = Regex("^/[A-Za-z0-9_./*:,-]+$")
    /**
     * Property names are passed unquoted to getprop, so spaces are excluded here.
     */
    private val SAFE_PROP = Regex("^[A-Za-z0-9_.-]+$")
    // Match prefixes land inside a single-quoted sh literal.
    private val SAFE_TEXT = Regex("^[A-Za-z0-9_. -]+$")

    fun isSafe(e: Entry): Boolean = when (e) {
        is Entry.File -> safePath(e.path)
        is Entry.Prop -> SAFE_PROP.matches(e.name)
        is Entry.Hex -> safePath(e.path)
        is Entry.Match -> safePath(e.path) && SAFE_TEXT.matches(e.prefix)
    }

    // Rejects parent-directory traversal anywhere in the path.
    private fun safePath(path: String) = SAFE_PATH.matches(path) && ".." !in path

    /**
     * Build one sh script reading every entry, each value after its own separator.
     * Null when empty or when any entry fails the allowlist (nothing is emitted then).
     */
    fun script(entries: List<Entry>): String? {
        // One unsafe entry voids the whole script, because its fields would otherwise shift out of
        // line with the entries.
        if (entries.isEmpty() || !entries.all(::isSafe)) return null
        val sb = StringBuilder()
        // Head marker first and tail marker last, so parse() can reject a truncated reply.
        sb.append("print -nr -- '").append(HEAD).append("'\n")
        for (e in entries) {
            // Each branch resets v first, so a failed read yields an empty field instead of the
            // previous entry's value.
            when (e) {
                is Entry.File -> sb.append("v=; for f in ").append(e.path)
                    .append("; do read -r v < \"\$f\"; break; done 2>/dev/null").append('\n')
                is Entry.Prop -> sb.append("v=\$(getprop ").append(e.name)
                    .append(" 2>/dev/null)").append('\n')
                is Entry.Hex -> sb.append("v=; for f in ").append(e.path)
                    .append("; do v=\$(od -An -v -tx1 -N128 \"\$f\" | tr -d ' \\n'); break; done 2>/dev/null").append('\n')
                is Entry.Match -> sb.append("v=; for f in ").append(e.path)
                    .append("; do n=; read -r n < \"\$f\"; case \"\$n\" in '")
                    .append(e.prefix)
                    .append("'*) v=\"\$v\$n=\$(od -An -v -tx1 -N4 \"\${f%/*}/phandle\" | tr -d ' \\n');\";; esac; done 2>/dev/null")
                    .append('\n')
            }
            // Every entry emits exactly one separator plus its value, even when the read failed,
            // so field positions stay aligned.
            sb.append("print -nr -- \"").append(SEP).append("\$v\"").append('\n')
        }
        // The tail comes after the last separator, which gives parse() count + 2 parts.
        sb.append("echo '").append(SEP).append(TAIL).append('\'').append('\n')
        return sb.toString()
    }

    /**
     * Split the reply back into one value per entry, in order; empty means a missing read.
     * Null when the markers or the field count don't match, so a truncated reply can't be
     * mistaken for a full one with values shifted into the wrong fields.
     */
    fun parse(reply: String?, count: Int): List<String?>? {
        if (reply == null) return null
        // Only the first line belongs to the batch.
        val line = reply.lineSequence().firstOrNull()?.trim() ?: return null
        // A reply for two entries looks like "DB|#|a|#||#|END", which splits into four parts:
        // head, two values, tail.
        val parts = line.split(SEP)
        // A field count other than count + 2 means a value is missing or carries the separator, so
        // the whole reply is rejected.
        if (parts.size != count + 2 || parts.first() != HEAD || parts.last() != TAIL) return null
        // Drops head and tail; an empty field such as the second one above becomes null.
        return parts.subList(1, count + 1).map { it.trim().ifEmpty { null } }
    }
}
