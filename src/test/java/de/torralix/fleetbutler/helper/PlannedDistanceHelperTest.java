package de.torralix.fleetbutler.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The search keeps the planned distance in km, shows the label at its index and parses a chosen
 * label back into km: both ways must meet, and a distance not offered has no index.
 */
public class PlannedDistanceHelperTest {

    @Test
    public void labelsAndIndicesMatch() {
        CharSequence[] labels = PlannedDistanceHelper.getPlannedDistanceStringValues();
        for (int i = 0; i < labels.length; i++) {
            int km = Integer.parseInt(labels[i].toString().replace(" km", ""));
            assertEquals(i, PlannedDistanceHelper.getIndexOfPlannedDistanceValue(km));
        }
        assertEquals("250 km", labels[PlannedDistanceHelper.getIndexOfPlannedDistanceValue(250)].toString());
        assertEquals(-1, PlannedDistanceHelper.getIndexOfPlannedDistanceValue(123));
    }
}
