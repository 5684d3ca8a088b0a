/*
 * The two vehicle kinds, each with its own tire-position list.
 */
package com.peldevo.capture.models

enum class VehicleType { TRUCK, TRAILER }
