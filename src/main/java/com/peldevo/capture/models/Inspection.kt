/*
 * Holds one vehicle inspection, keyed by truck number, with a start time and nullable completion
 * and sync times; vehicle type defaults to "trailer".
 */
package com.peldevo.capture.models

data class Inspection(
    val id: Long = 0,
    val truckNumber: String,
    val operator: String?,
    val techId: Int?,
    val vehicleType: String = "trailer",
    val startedAt: Long,
    val completedAt: Long?,
    val syncedAt: Long?
)
