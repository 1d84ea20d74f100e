/*
 * Holds an alarm's on/off flag and time, off at 18:00 by default.
 */
package com.garvira.planner

data class RestockAlarm(
    val enabled: Boolean = false,
    val hour: Int = 18,
    val minute: Int = 0
) {
    /**
     * Pads each part to two digits, so hour 7 and minute 5 give 07:05.
     */
    val timeText: String
        get() = String.format("%02d:%02d", hour, minute)
}
