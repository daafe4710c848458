/*
 * Checks how PrintHelper formats times, dates, durations, km pricing, fuel level and addresses
 * under the German locale. Also checks that the damage kind names line up with the kinds picked by
 * index.
 */
package de.torralix.fleetbutler.helper

import android.content.Context
import org.robolectric.RuntimeEnvironment
import de.torralix.fleetbutler_sdk.models.EnumFuelType
import de.torralix.fleetbutler_sdk.models.Location
import de.torralix.fleetbutler_sdk.models.Pricing
import de.torralix.fleetbutler_sdk.special_models.BaseModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

/**
 * The texts the booking, map and damage screens show.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PrintHelperTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Captured when the instance is made, before the test switches the locale, so restoreLocale
     * can put the process-wide default back for later tests.
     */
    private val defaultLocale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(defaultLocale)

    @Test
    fun formatsOfDatesPricesAndAddresses() {
        Locale.setDefault(Locale.GERMANY)
        val from = GregorianCalendar(2026, Calendar.DECEMBER, 17, 14, 5)
        assertEquals("14:05", PrintHelper.getTimeString(from))
        assertEquals("17.12.2026", PrintHelper.formatDate(from))
        assertEquals("17.12.", PrintHelper.getVeryShortDateString(from))
        assertNull(PrintHelper.getDateString(null))
        // The clone keeps from unchanged. 24 × 60 + 150 = 1590 minutes, which is 1 day, 2 hours
        // and 30 minutes.
        val until = (from.clone() as Calendar).apply { add(Calendar.MINUTE, 24 * 60 + 150) }
        assertEquals("1 d 2 h 30 min", PrintHelper.getTimeDifferenceString(context, from, until))

        val pricing = BaseModel.getObjectMapper().readValue("{\"to_pay_per_km\": {\"cents\": 25, \"formatted\": \"0,25 €\"},"
                + " \"details\": [{\"count\": 2, \"km_included_per_unit\": 50}, {\"count\": 1}]}", Pricing::class.java)
        // 2 units × 50 km included = 100. The second detail has no km_included_per_unit and adds
        // nothing.
        assertEquals(100, PrintHelper.getIncludedKm(pricing))
        assertEquals("0,25 € per km, 100 km included", PrintHelper.getPricingKmInfoString(context, pricing))
        pricing.toPayPerKm.cents = 0
        // With zero cents per km there is no km text at all.
        assertNull(PrintHelper.getPricingKmInfoString(context, pricing))
        assertEquals("80 %", PrintHelper.fuelLevel(context, 80, EnumFuelType.DIESEL, false))

        val location = Location().apply { street = "Hauptstraße"; streetNumber = "5"; town = "Berlin" }
        assertEquals("Hauptstraße 5, Berlin", PrintHelper.getAddressString(location))
        assertNull(PrintHelper.getAddressLine2(" ", null))
    }

    @Test
    fun damageKindNamesMatchTheKindPickedByIndex() {
        val names = PrintHelper.getAllDamageKindNames(context)
        for (index in names.indices) {
            // The names must stay in the order of the indices that getDamageKindEnum maps, or a
            // picked name would show another kind.
            assertEquals(names[index], PrintHelper.damageKind(context, PrintHelper.getDamageKindEnum(index)))
        }
    }
}
