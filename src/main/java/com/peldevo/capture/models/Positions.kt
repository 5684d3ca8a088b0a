package com.peldevo.capture.models

object Positions {

    // Standard axle configurations
    private val STANDARD_TRAILER_CONFIG = mapOf(
        1 to "single",
        2 to "dual",
        3 to "dual",
        4 to "single"
    )

    private val TRUCK_CONFIG = mapOf(
        1 to "single",
        2 to "dual",
        3 to "dual"
    )

    // Location code mapping: (side, role) -> code
    private val LOCATION_CODES = mapOf(
        Pair("left", "single") to "lf",
        Pair("right", "single") to "rf",
        Pair("left", "outer") to "lr",
        Pair("left", "inner") to "lri",
        Pair("right", "outer") to "rr",
        Pair("right", "inner") to "rri"
    )

    /**
     * Get list of all tire positions for an inspection
     * @param vehicleType Type of vehicle (truck or trailer)
     * @return List of Position objects with index, axle, side, role, location code and title
     */
    fun getPositions(vehicleType: VehicleType): List<Position> {
        // The when has no else branch, so adding a VehicleType value fails to compile until it is
        // given a config.
        val axleConfig = when (vehicleType) {
            VehicleType.TRUCK -> TRUCK_CONFIG
            VehicleType.TRAILER -> STANDARD_TRAILER_CONFIG
        }

        // An empty config gives 1 here, but the loops then find no entry and the list stays empty.
        val maxAxle = axleConfig.keys.maxOrNull() ?: 1
        val positions = mutableListOf<Position>()
        var index = 0

        // Walk from left to right (axle 1 -> N, then N -> 1 for right side)
        // Left side: axles 1 to N
        for (axle in 1..maxAxle) {
            // Axle numbers missing from the map are skipped, so gaps in the config leave no
            // positions and no index is spent.
            val tireType = axleConfig[axle] ?: continue

            if (tireType == "single") {
                // Single tire on left side
                val location = LOCATION_CODES[Pair("left", "single")]!!
                // Index is taken before increment, so positions are numbered from 0 with no gaps.
                positions.add(
                    Position(
                        index = index++,
                        axle = axle,
                        side = "left",
                        role = "single",
                        location = location,
                        title = "Axle_${axle}_Left"
                    )
                )
            } else {
                // Dual tires on left side: outer first, then inner
                for (role in listOf("outer", "inner")) {
                    // Both sides list outer before inner, so on a dual axle the outer tire always
                    // gets the lower index.
                    val location = LOCATION_CODES[Pair("left", role)]!!
                    positions.add(
                        Position(
                            index = index++,
                            axle = axle,
                            side = "left",
                            role = role,
                            location = location,
                            title = "Axle_${axle}_Left_${role.capitalize()}"
                        )
                    )
                }
            }
        }

        // Right side: axles N to 1 (mirror of left)
        for (axle in maxAxle downTo 1) {
            // The right side walks axles in reverse, so indices run around the vehicle: trailer
            // gives 12 positions, left 0-5 and right 6-11, with axle 1 right single last.
            val tireType = axleConfig[axle] ?: continue

            if (tireType == "single") {
                // Single tire on right side
                val location = LOCATION_CODES[Pair("right", "single")]!!
                positions.add(
                    Position(
                        index = index++,
                        axle = axle,
                        side = "right",
                        role = "single",
                        location = location,
                        title = "Axle_${axle}_Right"
                    )
                )
            } else {
                // Dual tires on right side: outer first, then inner
                for (role in listOf("outer", "inner")) {
                    val location = LOCATION_CODES[Pair("right", role)]!!
                    positions.add(
                        Position(
                            index = index++,
                            axle = axle,
                            side = "right",
                            role = role,
                            location = location,
                            title = "Axle_${axle}_Right_${role.capitalize()}"
                        )
                    )
                }
            }
        }

        return positions
    }

    /**
     * Get all tire positions for standard trailer configuration
     */
    val ALL: List<Position> by lazy {
        // Built once on first use; every other call here rebuilds the list.
        getPositions(VehicleType.TRAILER)
    }

    /**
     * Get position count for a vehicle type
     */
    fun count(vehicleType: VehicleType = VehicleType.TRAILER): Int {
        // Truck gives 1+2+2 per side, so 10; trailer gives 12.
        return getPositions(vehicleType).size
    }

    /**
     * Get position by index for a vehicle type
     */
    fun getByIndex(index: Int, vehicleType: VehicleType = VehicleType.TRAILER): Position? {
        // An out-of-range or negative index returns null rather than throwing.
        return getPositions(vehicleType).getOrNull(index)
    }
}
