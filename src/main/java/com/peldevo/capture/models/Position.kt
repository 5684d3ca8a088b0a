/*
 * Describes one tire slot: its walk-order index, axle, side, role, location code and display
 * title, as built by Positions.getPositions.
 */
package com.peldevo.capture.models

data class Position(
    val index: Int,
    val axle: Int,
    val side: String,
    val role: String,
    val location: String,
    val title: String
)
