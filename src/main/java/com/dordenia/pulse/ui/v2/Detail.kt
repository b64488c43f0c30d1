/*
 * Groups the title, text and source strings; as a data class, it compares by value.
 */
package com.dordenia.pulse.ui.v2

private data class Detail(val title: String, val text: String, val source: String)
