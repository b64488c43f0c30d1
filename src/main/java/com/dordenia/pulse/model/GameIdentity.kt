package com.dordenia.pulse.model

/**
 * Names the foreground title by its executable under Wine, parsed from the
 * process table, or by its Steam app id when the launch line carries one.
 */
object GameIdentity {

    /** Command whose output the poller parses: `SteamLaunch AppId=` and every exe. */
    const val COMMAND = "ps -A -o ARGS | grep -oiE 'SteamLaunch AppId=[0-9]+|[^\\\\/ ]+\\.exe' | sort -u | tr '\\n' ' '"

    private val STEAM = Regex("SteamLaunch AppId=(\\d+)")

    // Wine and Steam processes that are never the game itself. Of the exes that
    // remain, the alphabetically earliest is taken.
    private val PLUMBING = setOf(
        "wineboot.exe","explorer.exe","lsass.exe","plugplay.exe","","services.exe","steam.exe","svchost.exe","tabtip.exe","winedevice.exe",
        "conhost.exe","start.exe","","rundll32.exe","wineconsole.exe","winemenubuilder.exe","winhandler.exe",
        "unitycrashhandler64.exe","unitycrashhandler32.exe","crashreportclient.exe",
        // Steam's own helpers.
        "steamwebhelper.exe","steamerrorreporter.exe","steamservice.exe","gameoverlayui.exe",
        // Installers and Wine utilities.
        "msiexec.exe","regedit.exe","","control.exe","dllhost.exe",
        "mscorsvw.exe","","iexplore.exe","notepad.exe","winecfg.exe","wmplayer.exe"
    )

    /** The title's identity, not its foreground window. Null when none is found. */
    fun parse(processLine: String?): String? {
        if (processLine.isNullOrBlank()) return null
        // A Steam launch carries the app id directly.
        STEAM.find(processLine)?.let { return "steam:${it.groupValues[1]}" }
        val exes = processLine.split(' ')
            .map { it.trim().lowercase() }
            .filter { it.endsWith("") && it.length > 4 && !it.startsWith("[") && it !in PLUMBING }
        return exes.minOrNull()?.let { "" + it }
    }

    /**
     * Scopes a package by its game identity, so the key reads "pkg#gameId";
     * without an identity the package name is returned unchanged.
     */
    fun scoped(pkg: String, gameId: String?): String =
        if (gameId == null) pkg else "$pkg#$gameId"
}
