/*
 * Loads per-vehicle FAQ entries from the bundled faq.json asset and replaces their item and step
 * texts with string resources whose names are built from the entry's model and each label.
 * getVehicleFAQ picks the entry whose model equals the car's lowercased manufacturer and model
 * names, and getFAQItem then finds an item in it by label. Each getVehicleFAQ call rereads and
 * reparses the asset, and the lookups that take a context return null when it is null.
 */
package de.torralix.fleetbutler.helper

import android.content.Context

import com.fasterxml.jackson.databind.ObjectMapper

import de.torralix.fleetbutler.models.FAQItem
import de.torralix.fleetbutler.models.VehicleFAQ
import de.torralix.fleetbutler_sdk.models.Car

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Locale

class FAQHelper {

    companion object {

        /**
         * Returns null for a null context, an unreadable or malformed asset (Jackson parse errors
         * are IOExceptions too), or a JSON null. Lines are joined without separators, which keeps
         * the JSON valid because its strings cannot hold raw line breaks.
         */
        private fun getAllVehicleFAQ(context: Context?): List<VehicleFAQ>? {
            var jsonData: String?

            if (context != null) {
                try {
                    //load from json
                    val builder = StringBuilder()
                    val inputStream: InputStream
                    inputStream = context.assets.open("faq.json")

                    val input = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                    var line: String?
                    do {
                        line = input.readLine()
                        if (line != null)
                            builder.append(line)
                    } while (line != null)
                    input.close()
                    jsonData = builder.toString()
                    val mapper = ObjectMapper()
                    val type = mapper.typeFactory.constructCollectionType(List::class.java, VehicleFAQ::class.java)
                    val faqList: List<VehicleFAQ>? = mapper.readValue(jsonData, type)
                    // The cast gives a list whose slots can be replaced in the loop below.
                    val returnList = faqList as ArrayList<VehicleFAQ>? ?: return null

                    //Get localized strings
                    for (i in returnList.indices) {
                        val vehicleFAQ = returnList[i]
                        // The localizer edits and returns the same object, so this reassignment
                        // keeps the entry in place.
                        returnList[i] = getLocalizedVehicleFAQ(context, vehicleFAQ)
                    }
                    return returnList
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return null
        }

        /**
         * Resource names follow faq_<model>_<label>_<suffix>. For example, model "abc_tour" and
         * item label "brake" look up faq_abc_tour_brake_title and
         * faq_abc_tour_brake_description_text, and steps use their own label with _title and
         * _info_text. A name with no resource yields id 0, so the JSON text is kept, and a null
         * model inserts the text "null".
         */
        private fun getLocalizedVehicleFAQ(context: Context?, vehicleFAQ: VehicleFAQ): VehicleFAQ {
            if (context != null) {
                if (vehicleFAQ.faqItems != null) {
                    for (faqItem in vehicleFAQ.faqItems!!) {
                        var resId = context.resources.getIdentifier("faq_" + vehicleFAQ.model?.toLowerCase(Locale.getDefault()) + "_" + faqItem.label + "_title", "string", context.packageName)
                        if (resId > 0) {
                            faqItem.title = context.getString(resId)
                        }
                        resId = context.resources.getIdentifier("faq_" + vehicleFAQ.model?.toLowerCase(Locale.getDefault()) + "_" + faqItem.label + "_description_text", "string", context.packageName)
                        if (resId > 0) {
                            faqItem.description = context.getString(resId)
                        }
                        if (faqItem.faqSteps != null) {
                            for (faqStep in faqItem.faqSteps!!) {
                                resId = context.resources.getIdentifier("faq_" + vehicleFAQ.model?.toLowerCase(Locale.getDefault()) + "_" + faqStep.label + "_title", "string", context.packageName)
                                if (resId > 0) {
                                    faqStep.title = context.getString(resId)
                                }
                                resId = context.resources.getIdentifier("faq_" + vehicleFAQ.model?.toLowerCase(Locale.getDefault()) + "_" + faqStep.label + "_info_text", "string", context.packageName)
                                if (resId > 0) {
                                    faqStep.info = context.getString(resId)
                                }
                            }

                        }
                    }
                }
            }
            return vehicleFAQ
        }

        @JvmStatic
        fun getFAQCategoryName(context: Context?, categoryLabel: String?): String? {
            if (context != null) {
                // Category "Battery" looks up faq_category_battery_label; a missing resource or a
                // null context gives null.
                val resId = context.resources.getIdentifier("faq_category_" + categoryLabel?.toLowerCase(Locale.getDefault()) + "_label", "string", context.packageName)
                if (resId > 0) {
                    return context.getString(resId)
                }
            }
            return null
        }

        @JvmStatic
        fun getVehicleFAQ(context: Context?, car: Car?): VehicleFAQ? {
            if (context != null) {
                // Manufacturer "Abc" and model "Tour 2" give "abc_tour 2", and a missing part
                // becomes the text "null", e.g. "null_null" for a null car. Matching below is
                // exact and case-sensitive, so JSON model values must already be lowercase to
                // match.
                val carIdentifierString = car?.carModel?.carManufacturer?.name?.toLowerCase(Locale.getDefault()) + "_" + car?.carModel?.name?.toLowerCase(Locale.getDefault())
                val vehicleFAQList = getAllVehicleFAQ(context)
                vehicleFAQList?.forEach { vehicleFAQ ->
                    if (vehicleFAQ.model != null && vehicleFAQ.model.equals(carIdentifierString)) {
                        // This returns from getVehicleFAQ out of the lambda, so the first matching
                        // entry wins.
                        return vehicleFAQ
                    }
                }
            }
            return null
        }

        /**
         * Matches the label exactly and case-sensitively and returns the first hit; a null FAQ or
         * item list gives null.
         */
        @JvmStatic
        fun getFAQItem(vehicleFAQ: VehicleFAQ?, faqItemLabel: String): FAQItem? {
            if (vehicleFAQ != null && vehicleFAQ.faqItems != null) {
                for (faqItem in vehicleFAQ.faqItems!!) {
                    if (faqItem.label != null && faqItem.label == faqItemLabel)
                        return faqItem
                }
            }
            return null
        }
    }


}
