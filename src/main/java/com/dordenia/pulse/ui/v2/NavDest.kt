/*
 * Navigation destinations in declaration order, each carrying its display label.
 */
package com.dordenia.pulse.ui.v2

enum class NavDest(val label: String) { TUNE("Tune"), GAMES("Games"), SETTINGS("Settings"), DEVICE("Device") }
