/*
 * Holds an integer value and a text label, compared by both.
 */
package com.dordenia.pulse.data

data class FanMode(val value: Int, val label: String)
