package ch.landerel.ccorebtlib.entities.vehicleState

/**
 * Both tank/battery levels (null when the car has no such source) and the board voltage in volts.
 */
data class FuelChargeData(
    val fuelChargeLevel1: FuelChargeLevel?,
    val fuelChargeLevel2: FuelChargeLevel?,
    val supplyVoltage: Double
)
