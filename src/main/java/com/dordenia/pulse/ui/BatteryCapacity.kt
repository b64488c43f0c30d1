package com.dordenia.pulse.ui

import com.dordenia.pulse.data.BatteryReader

/** The device battery's energy capacity in Wh, as read by [BatteryReader]. */
fun readBatteryCapacityWh(): Float? = BatteryReader.capacityWh()
