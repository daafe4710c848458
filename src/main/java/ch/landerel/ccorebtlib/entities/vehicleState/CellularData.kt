/*
 * Holds the car's mobile link state as plain values built from the parsed dump's cellular group.
 * Each nested enum's create copies the dump constant of the same name, so the dump's byte order
 * never reaches this type.
 */
package ch.landerel.ccorebtlib.entities.vehicleState

import ch.landerel.ccorebtlib.memdump.kaitaistructs.CappApi007

/**
 * The car's mobile link: connection, signal level (0..5), registration state and operator selection.
 */
data class CellularData(
    val connectionState: ConnectionState,
    val signalQualityLevel: Int,
    val netRegState: CellularNetRegState,
    val netRegMode: CellularNetRegMode
) {
    enum class ConnectionState {
        DISCONNECTED, CONNECTING, CONNECTED, NOT_AVAILABLE;

        companion object {
            /**
             * valueOf goes by name, so a dump constant with no same-named constant here would
             * throw IllegalArgumentException.
             */
            internal fun create(mode: CappApi007.ConnectionMode): ConnectionState = valueOf(mode.name)
        }
    }

    enum class CellularNetRegState {
        NOT_REGISTERED, REGISTERED_HOME, SEARCHING, DENIED, UNKNOWN, REGISTERED_ROAMING;

        companion object {
            internal fun create(state: CappApi007.CellularNetState): CellularNetRegState = valueOf(state.name)
        }
    }

    enum class CellularNetRegMode {
        AUTOMATIC, MANUAL, DEREGISTERED, FORMAT_ONLY, MANUAL_AUTOMATIC;

        companion object {
            internal fun create(mode: CappApi007.GsmNetRegistrationMode): CellularNetRegMode = valueOf(mode.name)
        }
    }
}
