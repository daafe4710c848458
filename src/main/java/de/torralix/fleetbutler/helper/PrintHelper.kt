/*
 * Turns booking, vehicle, pricing, address and user data into the text, icons and bitmaps the
 * screens show, and loads pictures into image views through Glide. Members keep no state of their
 * own; they read only the device locale, display metrics, the current clock, string resources and
 * the signed-in user held by Api. Every date helper goes through one private format that builds a
 * locale-best pattern from a skeleton, and the relative pickup and return texts are built on top
 * of those. Each image loader first asks shouldIgnoreImageLoad, so Glide is not started for a
 * null, finishing or destroyed activity. Null inputs mostly give null, an empty string or a
 * fallback label instead of throwing.
 */
package de.torralix.fleetbutler.helper

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.WindowCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.libraries.places.api.model.Place
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.models.Currency
import de.torralix.fleetbutler_sdk.models.EnumBookingNotificationSeverity
import de.torralix.fleetbutler_sdk.models.EnumCarpoolDirection
import de.torralix.fleetbutler_sdk.models.EnumCarpoolTripState
import de.torralix.fleetbutler_sdk.models.EnumCarpoolUserRole
import de.torralix.fleetbutler_sdk.models.EnumDamageKind
import de.torralix.fleetbutler_sdk.models.EnumFuelType
import de.torralix.fleetbutler_sdk.models.EnumInsuranceKind
import de.torralix.fleetbutler_sdk.models.EnumRfidSlotKind
import de.torralix.fleetbutler_sdk.models.Location
import de.torralix.fleetbutler_sdk.models.PayinSource
import de.torralix.fleetbutler_sdk.models.Pricing
import de.torralix.fleetbutler_sdk.models.PublicTeam
import de.torralix.fleetbutler_sdk.models.RfidSlot
import de.torralix.fleetbutler_sdk.models.Tariff
import java.io.File
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * How the screens write dates, amounts, vehicle and booking values, and how they load pictures.
 * Dates follow the device's locale; times are always 24-hour.
 */
object PrintHelper {

    // region Sizes

    @JvmStatic
    fun dpToPx(dp: Int): Int = Math.round(dp * Resources.getSystem().displayMetrics.density)

    /** In pixels, or in dp when inDp. */
    @JvmStatic
    fun getDisplayWidth(context: Context?, inDp: Boolean): Int {
        // Without a context the system resources are used, whose metrics describe the default
        // display and ignore any configuration of the caller. The dp value divides pixels by
        // density before rounding, e.g. 1080 px at density 2.625 is 411.43, giving 411.
        val metrics = (context?.resources ?: Resources.getSystem()).displayMetrics
        return if (inDp) Math.round(metrics.widthPixels / metrics.density) else metrics.widthPixels
    }

    /** In pixels, or in dp when inDp. */
    @JvmStatic
    fun getDisplayHeight(context: Context?, inDp: Boolean): Int {
        // Same path as the width, e.g. 2340 px at density 3.0 gives 780 dp.
        val metrics = (context?.resources ?: Resources.getSystem()).displayMetrics
        return if (inDp) Math.round(metrics.heightPixels / metrics.density) else metrics.heightPixels
    }

    /** The content is drawn behind a see-through status bar. */
    @JvmStatic
    fun setTransparentStatusBar(window: Window) {
        // This comes first because the transparent colour only reveals content once the window
        // lays out behind the system bars; with the colour alone, the window background would show
        // through instead.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
    }

    // endregion

    // region Dates

    private fun format(skeleton: String, date: Date?): String? {
        // A null date stops here, so every public date helper returns null for a null calendar or
        // date.
        if (date == null) return null
        val locale = Locale.getDefault()
        // getBestDateTimePattern orders and separates the skeleton's fields for the locale, e.g.
        // "ddMMyyyy" becomes "MM/dd/yyyy" in US English and "dd.MM.yyyy" in German. A new
        // SimpleDateFormat is built on each call, so no instance of that non-thread-safe class is
        // shared between callers.
        return SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(locale, skeleton), locale).format(date)
    }

    /** e.g. "Thu, 12/17/2026". */
    @JvmStatic fun getDateString(calendar: Calendar?): String? = format("EEEddMMyyyy", calendar?.time)

    /** e.g. "14:05". */
    @JvmStatic fun getTimeString(calendar: Calendar?): String? = format("HHmm", calendar?.time)

    /** e.g. "12/17/26". */
    @JvmStatic fun getShortDateString(calendar: Calendar?): String? = format("ddMMyy", calendar?.time)

    /** e.g. "12/17". */
    @JvmStatic fun getVeryShortDateString(calendar: Calendar?): String? = format("ddMM", calendar?.time)

    /** e.g. "12/17, 14:05". */
    @JvmStatic fun getShortDateTimeString(calendar: Calendar?): String? = format("ddMMHHmm", calendar?.time)

    /** e.g. "Thu, 12/17/2026, 14:05". */
    @JvmStatic fun getDateTimeString(calendar: Calendar?): String? = format("EEEddMMyyyyHHmm", calendar?.time)

    /** e.g. "Thursday, December 17, 2026, 14:05". */
    @JvmStatic fun getLongDateTimeString(calendar: Calendar?): String? = format("EEEEddMMMMyyyyHHmm", calendar?.time)

    /** e.g. "12/17/2026". */
    @JvmStatic fun formatDate(calendar: Calendar?): String? = format("ddMMyyyy", calendar?.time)

    /**
     * Overload for callers holding a Date instead of a Calendar; it gives the same text.
     */
    @JvmStatic fun formatDate(date: Date?): String? = format("ddMMyyyy", date)

    /** "Today, 14:05", "Tomorrow, 14:05" or "12/20, 14:05". */
    private fun getRelativeDateTimeString(context: Context, calendar: Calendar): String {
        // Today and tomorrow come from the clock at each call. Adding one DAY_OF_YEAR rolls into
        // the next year, so on 31 December tomorrow is 1 January, which is why isSameDay compares
        // the year too.
        val today = Calendar.getInstance()
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
        val day = when {
            isSameDay(calendar, today) -> context.getString(R.string.print_today)
            isSameDay(calendar, tomorrow) -> context.getString(R.string.print_tomorrow)
            else -> getVeryShortDateString(calendar)
        }
        // E.g. a calendar for tomorrow at 09:30 gives the print_tomorrow text, then ", 09:30"; a
        // day three days ahead gives its short month and day instead.
        return "$day, ${getTimeString(calendar)}"
    }

    /**
     * Fields are read in each calendar's own time zone, so two calendars in different zones can
     * differ here for the same instant.
     */
    private fun isSameDay(a: Calendar, b: Calendar) =
        a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)

    /**
     * A null calendar gives null rather than a label with an empty date; otherwise the relative
     * text is placed into the print_pickup_date resource.
     */
    @JvmStatic
    fun getPickupDateString(context: Context, calendar: Calendar?): String? =
        calendar?.let { context.getString(R.string.print_pickup_date, getRelativeDateTimeString(context, it)) }

    /**
     * Same as the pickup text, but with the print_return_date resource.
     */
    @JvmStatic
    fun getReturnDateString(context: Context, calendar: Calendar?): String? =
        calendar?.let { context.getString(R.string.print_return_date, getRelativeDateTimeString(context, it)) }

    /** e.g. "1 d 2 h 30 min"; the parts that are zero are left out, "0 min" for no time. */
    @JvmStatic
    fun getTimeDifferenceString(context: Context, from: Calendar?, until: Calendar?): String? {
        // Either bound missing gives null, not "0 min".
        if (from == null || until == null) return null
        // toMinutes drops leftover seconds, and an until before from is clamped to zero instead of
        // giving negative parts.
        val minutes = TimeUnit.MILLISECONDS.toMinutes(until.timeInMillis - from.timeInMillis).coerceAtLeast(0)
        val parts = ArrayList<String>()
        // 1440 minutes make a day. Example 1590 minutes: 1590 ≥ 1440 adds 1 day, 1590 % 1440 = 150
        // adds 150 / 60 = 2 hours, 1590 % 60 = 30 adds 30 minutes.
        if (minutes >= 1440) parts.add(context.getString(R.string.print_duration_days, minutes / 1440))
        if (minutes % 1440 >= 60) parts.add(context.getString(R.string.print_duration_hours, minutes % 1440 / 60))
        // Minutes are added when non-zero, or when nothing else was added, so exactly 1440 gives
        // only the day part and 0 gives the minutes part with 0.
        if (minutes % 60 > 0 || parts.isEmpty()) parts.add(context.getString(R.string.print_duration_minutes, minutes % 60))
        return parts.joinToString(" ")
    }

    /**
     * The time follows the same 24-hour format as getTimeString.
     */
    @JvmStatic
    fun getLastReloadTimeString(context: Context, calendar: Calendar): String =
        context.getString(R.string.print_last_reload_time, getTimeString(calendar))

    // endregion

    // region Images

    /** Nothing may be loaded for a missing or closing screen. */
    @JvmStatic
    fun shouldIgnoreImageLoad(context: Context?): Boolean =
        context == null || (context is Activity && (context.isFinishing || context.isDestroyed))

    @JvmStatic
    fun picture(context: Context?, url: String?, imageView: ImageView?, @DrawableRes placeholder: Int, circle: Boolean) {
        // shouldIgnoreImageLoad returns true for a null context, so the !! on the next line does
        // not throw.
        if (shouldIgnoreImageLoad(context) || imageView == null) return
        var request = Glide.with(context!!).load(url)
        // A placeholder of 0 means none; otherwise the same drawable shows while loading and when
        // the load fails.
        if (placeholder != 0) request = request.placeholder(placeholder).error(placeholder)
        if (circle) request = request.circleCrop()
        request.into(imageView)
    }

    @JvmStatic
    fun squarePicture(context: Context?, file: File, imageView: ImageView?, width: Int) {
        if (shouldIgnoreImageLoad(context) || imageView == null) return
        // override decodes at a width by width square and centerCrop fills that square, cutting
        // off whatever sticks out.
        Glide.with(context!!).load(file).override(width, width).centerCrop().into(imageView)
    }

    /** The progress bar shows until the picture is there or failed. */
    @JvmStatic
    fun squarePicture(context: Context?, url: String?, imageView: ImageView?, width: Int, progress: ProgressBar?, centerCrop: Boolean) {
        if (shouldIgnoreImageLoad(context) || imageView == null) return
        // Shown before the request starts, so the bar is visible even when Glide answers at once
        // from its cache.
        progress?.visibility = View.VISIBLE
        var request = Glide.with(context!!).load(url).override(width, width)
        if (centerCrop) request = request.centerCrop()
        request.listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                progress?.visibility = View.GONE
                // Returning false lets Glide go on and put the error drawable or the picture into
                // the target; true would mean the listener took over and the image view would stay
                // unchanged.
                return false
            }

            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                progress?.visibility = View.GONE
                return false
            }
        }).into(imageView)
    }

    @JvmStatic
    fun localPicture(context: Context?, @DrawableRes drawable: Int, imageView: ImageView?) {
        if (shouldIgnoreImageLoad(context) || imageView == null) return
        Glide.with(context!!).load(drawable).into(imageView)
    }

    @JvmStatic
    fun getBitmapDescriptorFromVector(context: Context, @DrawableRes drawableId: Int): BitmapDescriptor {
        // The !! throws if the id names no drawable. Sizes are raised to at least 1 because a
        // drawable without an intrinsic size reports -1, and createBitmap throws for sizes below
        // 1.
        val drawable = ContextCompat.getDrawable(context, drawableId)!!
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth.coerceAtLeast(1), drawable.intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // Bounds must be set before drawing, or the drawable draws into empty bounds and the
        // bitmap stays blank.
        drawable.setBounds(0, 0, bitmap.width, bitmap.height)
        drawable.draw(Canvas(bitmap))
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    /** Draws a view that is not on screen, e.g. a marker layout, at its wrapped size. */
    @JvmStatic
    fun getMarkerBitmapFromView(view: View): Bitmap {
        // The view has no parent, so it is measured with UNSPECIFIED to take the size its content
        // asks for, then laid out so its children have positions before it is drawn.
        val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(unspecified, unspecified)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        // An empty view measures 0 by 0; the floor of 1 keeps createBitmap from throwing.
        val bitmap = Bitmap.createBitmap(view.measuredWidth.coerceAtLeast(1), view.measuredHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    // endregion

    // region Vehicle

    /** e.g. "80 %", "-" when unknown; withTitle puts the fuel or charge title in front. */
    @JvmStatic
    fun fuelLevel(context: Context, level: Int?, fuelType: EnumFuelType?, withTitle: Boolean): String {
        // The level is the argument of a format resource, e.g. 80 gives the resource's text for
        // 80; null gives "-".
        val value = if (level == null) "-" else context.getString(R.string.print_fuel_level, level)
        return if (withTitle) "${getFuelStatusTitle(context, fuelType)}: $value" else value
    }

    @JvmStatic
    fun fuelType(context: Context, fuelType: EnumFuelType?): String = when (fuelType) {
        EnumFuelType.ELECTRIC -> context.getString(R.string.print_fuel_type_electric)
        EnumFuelType.PETROL -> context.getString(R.string.print_fuel_type_petrol)
        EnumFuelType.DIESEL -> context.getString(R.string.print_fuel_type_diesel)
        null -> ""
    }

    /** A plug while charging, the charge level for electric vehicles, a pump otherwise; muted in lists. */
    @JvmStatic
    fun getFuelTypeDrawable(context: Context, fuelType: EnumFuelType?, muted: Boolean, isCharging: Boolean): Drawable? {
        if (fuelType == null) return null
        // The combustion check comes first, so isCharging matters only for electric vehicles.
        val id = when {
            fuelType != EnumFuelType.ELECTRIC -> R.drawable.ic_fuel_combustion
            isCharging -> R.drawable.ic_baseline_power_24
            else -> R.drawable.ic_charge_level_full
        }
        // mutate gives this drawable its own state, so tinting it does not recolour other
        // drawables loaded from the same resource.
        val drawable = ContextCompat.getDrawable(context, id)?.mutate() ?: return null
        if (muted) DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.colorTextLight))
        return drawable
    }

    @JvmStatic
    fun setIncludedFuelCardIcon(context: Context, fuelType: EnumFuelType?, imageView: ImageView, muted: Boolean) {
        imageView.setImageResource(R.drawable.ic_payment_card)
        imageView.contentDescription = context.getString(if (fuelType == EnumFuelType.ELECTRIC) R.string.print_card_charging else R.string.print_card_fuel)
        // Clearing covers the case where the same image view was tinted by an earlier muted call.
        if (muted) imageView.setColorFilter(ContextCompat.getColor(context, R.color.colorTextLight)) else imageView.clearColorFilter()
    }

    @JvmStatic
    fun getFuelStatusTitle(context: Context, fuelType: EnumFuelType?): String =
        context.getString(if (fuelType == EnumFuelType.ELECTRIC) R.string.print_charge_status_title else R.string.print_fuel_status_title)

    @JvmStatic
    fun getFuelStatusInfoButtonTitle(context: Context, fuelType: EnumFuelType?): String =
        context.getString(if (fuelType == EnumFuelType.ELECTRIC) R.string.print_charging_info_button else R.string.booking_refuel_info_button)

    @JvmStatic
    fun getRefuelTitle(context: Context, fuelType: EnumFuelType?): String =
        context.getString(if (fuelType == EnumFuelType.ELECTRIC) R.string.print_charge_button else R.string.print_refuel_button)

    /**
     * A null fuel value is passed as 0 to the format resource.
     */
    @JvmStatic
    fun getFuelReturnRequirementText(context: Context, fuelType: EnumFuelType?, fuel: Int?): String =
        context.getString(if (fuelType == EnumFuelType.ELECTRIC) R.string.print_charge_return_requirement else R.string.print_fuel_return_requirement, fuel ?: 0)

    /** e.g. "1,234 km", whole kilometres. */
    @JvmStatic
    fun mileage(context: Context, km: Float): String =
        context.getString(R.string.print_mileage, NumberFormat.getIntegerInstance().format(Math.round(km)))

    /**
     * A null slot or a kind other than fuel or charging card gives the generic card name.
     */
    @JvmStatic
    fun cardName(context: Context, slot: RfidSlot?): String = context.getString(when (slot?.kind) {
        EnumRfidSlotKind.FUEL_CARD -> R.string.print_card_fuel
        EnumRfidSlotKind.CHARGING_CARD -> R.string.print_card_charging
        else -> R.string.print_card_other
    })

    // endregion

    // region Pricing

    /** Kilometres the price includes: each pricing line's included km times its count. */
    @JvmStatic
    fun getIncludedKm(pricing: Pricing?): Int =
        pricing?.details?.sumOf { (it.kmIncludedPerUnit ?: 0) * (it.count ?: 1) } ?: 0

    /** e.g. "0,25 € per km, 100 km included"; null when kilometres cost nothing. */
    @JvmStatic
    fun getPricingKmInfoString(context: Context?, pricing: Pricing?): String? {
        val perKm = pricing?.toPayPerKm
        // Null cents count as zero, so a missing or free per-km price gives null, as does a
        // missing context or missing formatted text.
        if (context == null || perKm?.formatted == null || (perKm.cents ?: 0) == 0) return null
        // Each pricing line gives included km per unit times its count; a null km counts as 0, a
        // null count as 1. E.g. lines of 100 km × 1 and 50 km × 2 give 200.
        val included = getIncludedKm(pricing)
        // The included kilometres appear only when there are more than zero.
        return if (included > 0) context.getString(R.string.print_price_per_km_with_included, perKm.formatted, included)
        else context.getString(R.string.print_price_per_km, perKm.formatted)
    }

    /** The base fee and each slot's price, e.g. "5,00 € · 2,00 € / hour". */
    @JvmStatic
    fun getBookableExtraTariff(tariff: Tariff?): String {
        // A null tariff gives an empty string, not null.
        if (tariff == null) return ""
        val parts = ArrayList<String>()
        // The base fee comes first, then the slots in their order. Slots without a formatted price
        // are skipped, and slots without a title show only the price.
        tariff.baseFee?.formatted?.let { parts.add(it) }
        tariff.tariffSlots?.forEach { slot ->
            slot.toPayPerUnit?.formatted?.let { parts.add(if (slot.title.isNullOrEmpty()) it else "$it / ${slot.title}") }
        }
        // With no parts the result is an empty string.
        return parts.joinToString(" · ")
    }

    @JvmStatic
    fun getSignupFeesString(context: Context, signupFee: Currency?, subscriptionCosts: Currency?): String {
        // A fee with zero or null cents counts as absent, so a zero amount is never printed. The
        // four branches below cover both present, fee only, subscription only and neither.
        val fee = signupFee?.takeIf { (it.cents ?: 0) > 0 }?.formatted
        val subscription = subscriptionCosts?.takeIf { (it.cents ?: 0) > 0 }?.formatted
        return when {
            fee != null && subscription != null -> context.getString(R.string.print_signup_fees, fee, subscription)
            fee != null -> context.getString(R.string.print_signup_fee_only, fee)
            subscription != null -> context.getString(R.string.print_subscription_only, subscription)
            else -> context.getString(R.string.print_no_signup_fees)
        }
    }

    // endregion

    // region Addresses

    private fun join(first: String?, second: String?): String? =
        listOfNotNull(first?.trim(), second?.trim()).filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { null }

    /** "Main Street 5". */
    @JvmStatic fun getAddressLine1(street: String?, number: String?): String? = join(street, number)

    /** "10115 Berlin". */
    @JvmStatic fun getAddressLine2(zipcode: String?, town: String?): String? = join(zipcode, town)

    /** "Main Street 5, 10115 Berlin", or what of it is known. */
    @JvmStatic
    fun getAddressString(location: Location?): String =
        listOfNotNull(getAddressLine1(location?.street, location?.streetNumber), getAddressLine2(location?.zipcode, location?.town)).joinToString(", ")

    /** The place's address, else its name. */
    @JvmStatic
    fun locationStringFromPlace(place: Place?): String? = place?.address?.takeIf { it.isNotEmpty() } ?: place?.name

    // endregion

    // region Names of values

    @JvmStatic
    fun damageKind(context: Context, kind: EnumDamageKind?): String? = when (kind) {
        // Every kind has its own label and null gives null, so getAllDamageKindNames can take the
        // result as non-null.
        EnumDamageKind.SCRATCH -> context.getString(R.string.print_damage_kind_scratch)
        EnumDamageKind.DENT -> context.getString(R.string.print_damage_kind_dent)
        EnumDamageKind.CRACK -> context.getString(R.string.print_damage_kind_crack)
        EnumDamageKind.OTHER -> context.getString(R.string.print_damage_kind_other)
        null -> null
    }

    /** In the order of EnumDamageKind, so an index picks the kind through getDamageKindEnum. */
    @JvmStatic
    fun getAllDamageKindNames(context: Context): List<String> = EnumDamageKind.values().map { damageKind(context, it)!! }

    /**
     * The index must be in range of EnumDamageKind.values(), or this throws
     * ArrayIndexOutOfBoundsException; indices from getAllDamageKindNames always are.
     */
    @JvmStatic
    fun getDamageKindEnum(index: Int): EnumDamageKind = EnumDamageKind.values()[index]

    @JvmStatic
    fun insuranceKind(context: Context, kind: EnumInsuranceKind?): String = when (kind) {
        EnumInsuranceKind.LIABILITY -> context.getString(R.string.print_insurance_liability)
        EnumInsuranceKind.PARTIALLY_COMPREHENSIVE -> context.getString(R.string.print_insurance_partially_comprehensive)
        EnumInsuranceKind.FULLY_COMPREHENSIVE -> context.getString(R.string.print_insurance_fully_comprehensive)
        EnumInsuranceKind.ROAD_SIDE_ASSISTANCE -> context.getString(R.string.print_insurance_road_side_assistance)
        null -> ""
    }

    /** No insurance kind has an icon of its own. */
    @JvmStatic
    fun getInsuranceKindDrawable(context: Context, kind: EnumInsuranceKind?): Drawable? = null

    /**
     * The text is chosen by the insurance's kind alone; a null kind gives null.
     */
    @JvmStatic
    fun insuranceDescription(context: Context, insurance: CarHelper.ComparableInsurance): String? = when (insurance.kind) {
        EnumInsuranceKind.LIABILITY -> context.getString(R.string.print_insurance_liability_description)
        EnumInsuranceKind.PARTIALLY_COMPREHENSIVE -> context.getString(R.string.print_insurance_partially_comprehensive_description)
        EnumInsuranceKind.FULLY_COMPREHENSIVE -> context.getString(R.string.print_insurance_fully_comprehensive_description)
        EnumInsuranceKind.ROAD_SIDE_ASSISTANCE -> context.getString(R.string.print_insurance_road_side_assistance_description)
        null -> null
    }

    @JvmStatic
    fun carpoolDirection(context: Context, direction: EnumCarpoolDirection?): String = when (direction) {
        EnumCarpoolDirection.TO_WORK_TRIP -> context.getString(R.string.print_carpool_direction_to_work)
        EnumCarpoolDirection.RETURN_TRIP -> context.getString(R.string.carpool_options_return_journey_title)
        null -> ""
    }

    /**
     * With a null context every state gives null.
     */
    @JvmStatic
    fun carpoolTripState(context: Context?, state: EnumCarpoolTripState?): String? = when (state) {
        EnumCarpoolTripState.PLANNED -> context?.getString(R.string.print_carpool_trip_planned)
        EnumCarpoolTripState.CANCELLED -> context?.getString(R.string.print_carpool_trip_cancelled)
        EnumCarpoolTripState.FINISHED -> context?.getString(R.string.print_carpool_trip_finished)
        null -> null
    }

    @JvmStatic
    fun carpoolUserRole(context: Context, role: EnumCarpoolUserRole?): String = when (role) {
        EnumCarpoolUserRole.DRIVER -> context.getString(R.string.print_carpool_role_driver)
        EnumCarpoolUserRole.GUEST -> context.getString(R.string.print_carpool_role_guest)
        EnumCarpoolUserRole.MEMBER -> context.getString(R.string.print_carpool_role_member)
        EnumCarpoolUserRole.MEMBER_SINGLE_TRIP -> context.getString(R.string.carpool_user_role_member_single_trip)
        // Both pending roles share one label, so single-trip and regular requests look the same
        // here.
        EnumCarpoolUserRole.PENDING, EnumCarpoolUserRole.PENDING_SINGLE_TRIP -> context.getString(R.string.print_carpool_role_pending)
        EnumCarpoolUserRole.REJECTED -> context.getString(R.string.print_carpool_role_rejected)
        null -> ""
    }

    /**
     * The when has no else, so adding a login method stops compilation until it is handled here,
     * in loginMethodIcon and in loginMethodBackgroundColorHex.
     */
    @JvmStatic
    fun loginMethod(context: Context, type: LoginMethodsHelper.EnumLoginMethod): String = when (type) {
        LoginMethodsHelper.EnumLoginMethod.EMAIL -> context.getString(R.string.print_login_method_email)
        LoginMethodsHelper.EnumLoginMethod.CARLOG -> context.getString(R.string.print_login_method_carlog)
    }

    @JvmStatic
    @DrawableRes
    fun loginMethodIcon(type: LoginMethodsHelper.EnumLoginMethod): Int = when (type) {
        LoginMethodsHelper.EnumLoginMethod.EMAIL -> R.drawable.ic_email_24dp
        LoginMethodsHelper.EnumLoginMethod.CARLOG -> R.drawable.ic_vehicle
    }

    /**
     * A hex colour string is returned for the caller to parse, not a resolved colour int.
     */
    @JvmStatic
    fun loginMethodBackgroundColorHex(type: LoginMethodsHelper.EnumLoginMethod): String = when (type) {
        LoginMethodsHelper.EnumLoginMethod.EMAIL -> "#FFFFFF"
        LoginMethodsHelper.EnumLoginMethod.CARLOG -> "#1B3A5C"
    }

    @JvmStatic
    fun getBookingNotificationDrawable(context: Context, severity: EnumBookingNotificationSeverity?): Drawable? =
        ContextCompat.getDrawable(context, when (severity) {
            // A null severity, like any other than error or warning, falls through to the gray
            // icon.
            EnumBookingNotificationSeverity.ERROR -> R.drawable.ic_warning_24dp
            EnumBookingNotificationSeverity.WARNING -> R.drawable.ic_warning_outline_yellow_24dp
            else -> R.drawable.ic_warning_outline_gray_24dp
        })

    /** The source's own title, else the name of its kind. */
    @JvmStatic
    fun getPayinSourceTitle(context: Context?, source: PayinSource): String? {
        // A non-empty title wins. Otherwise kinds "card" and "sepa_debit" get translated names,
        // which are null without a context, and any other kind is shown as the raw kind string, or
        // null when that is missing.
        if (!source.title.isNullOrEmpty()) return source.title
        return when (source.kind) {
            "card" -> context?.getString(R.string.print_payin_source_card)
            "sepa_debit" -> context?.getString(R.string.print_payin_source_sepa_debit)
            else -> source.kind
        }
    }

    /**
     * This is the owner name stored on the source, as it stands.
     */
    @JvmStatic
    fun getPayinSourceOwner(context: Context?, source: PayinSource): String? = source.ownerName

    /**
     * Every kind except "sepa_debit", including null, gets the card icon.
     */
    @JvmStatic
    @DrawableRes
    fun getPayinSourceTypeIcon(source: PayinSource): Int =
        if (source.kind == "sepa_debit") R.drawable.ic_business_black_24dp else R.drawable.ic_payment_card

    /**
     * A null list gives an empty list, and a missing name becomes an empty string, so the
     * positions still line up with the teams.
     */
    @JvmStatic
    fun getAllPublicTeamNames(context: Context, teams: List<PublicTeam>?): List<String> = teams.orEmpty().map { it.name ?: "" }

    // endregion

    // region Other

    /** Keeps a short phrase such as "✓ Air conditioning" on one line. */
    @JvmStatic
    fun replaceSpaceWithNonBreakableSpace(text: String): String = text.replace(' ', '\u00A0')

    /**
     * remaining chooses the plural form and is also the number put into the text; a null context
     * gives an empty string.
     */
    @JvmStatic
    fun getRemainingIncorrectPinAttemptsString(context: Context?, remaining: Int): String =
        context?.resources?.getQuantityString(R.plurals.print_remaining_pin_attempts, remaining, remaining) ?: ""

    /** The signed-in user's email with the local part hidden, e.g. "j***@example.com". */
    @JvmStatic
    fun getSafeUserEmailAddressText(): String? {
        // Null when no user is signed in or the user has no email.
        val email = Api.getInstance().currentUser?.email ?: return null
        val at = email.indexOf('@')
        return if (at <= 0) email else email[0] + "***" + email.substring(at)
    }

    /** "First Last" of the signed-in user. */
    @JvmStatic
    val userFullName: String?
        get() = Api.getInstance().currentUser?.let { join(it.firstName, it.lastName) }

    // endregion
}
