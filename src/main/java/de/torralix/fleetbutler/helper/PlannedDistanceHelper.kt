package de.torralix.fleetbutler.helper

/**
 * The planned distances the search offers. The labels are "<km> km", which SearchOptionsActivity
 * parses back into a number.
 */
object PlannedDistanceHelper {

    private val PLANNED_DISTANCES_KM = intArrayOf(50, 100, 150, 200, 250, 300, 400, 500, 750, 1000)

    /**
     * Position of the value in the list, or -1 if it is not one of the offered distances.
     */
    @JvmStatic
    fun getIndexOfPlannedDistanceValue(plannedDistance: Int): Int = PLANNED_DISTANCES_KM.indexOf(plannedDistance)

    @JvmStatic
    fun getPlannedDistanceStringValues(): Array<CharSequence> = Array(PLANNED_DISTANCES_KM.size) { "${PLANNED_DISTANCES_KM[it]} km" }
}
