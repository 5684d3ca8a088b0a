/*
 * Records one tire reading linked to an inspection by inspectionId, with position fields matching
 * Position and nullable tread depths in millimetres and pressure in psi.
 */
package com.peldevo.capture.models

data class Measurement(
    val id: Long = 0,
    val inspectionId: Long,
    val positionIndex: Int,
    val locationCode: String,
    val axle: Int,
    val side: String,
    val role: String,
    val treadOuterMm: Float?,
    val treadCenterMm: Float?,
    val treadInnerMm: Float?,
    val pressurePsi: Float?,
    val timestamp: Long
)
