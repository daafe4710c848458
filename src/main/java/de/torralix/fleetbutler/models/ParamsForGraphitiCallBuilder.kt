/*
 * Builds query parameters in bracketed Graphiti/JSON:API style, each setter writing one key into a
 * shared map and returning the builder for chaining. A repeated key overwrites the earlier value,
 * so the last call wins. export hands out the live map rather than a copy, so later setter calls
 * also change a map already exported.
 */
package de.torralix.fleetbutler.models

import android.text.TextUtils

import de.torralix.fleetbutler.helper.CalendarHelper

import java.util.Calendar
import java.util.Locale

class ParamsForGraphitiCallBuilder {
    private val mParams: HashMap<String, Any> = HashMap()

    /**
     * Joins the values with commas, e.g. ("cars", ["name","seats"]) gives fields[cars] =
     * "name,seats"; a null name becomes "fields[null]".
     */
    fun setFields(fieldName: String?, values: List<String>): ParamsForGraphitiCallBuilder {
        val valuesString = TextUtils.join(",", values)
        mParams[String.format(Locale.getDefault(), "fields[%s]", fieldName)] = valuesString
        return this
    }

    fun setParams(paramName: String?, paramProperty: String?, value: Any): ParamsForGraphitiCallBuilder {
        // With an empty or null property the pattern is "%s", so the surplus argument is ignored
        // and the key is just paramName.
        val replacementString = if (TextUtils.isEmpty(paramProperty)) "%s" else "%s[%s]"
        mParams[String.format(Locale.getDefault(), replacementString, paramName, paramProperty)] = value
        return this
    }

    fun setExtraFields(fieldName: String?, values: List<String>): ParamsForGraphitiCallBuilder {
        val valuesString = TextUtils.join(",", values)
        mParams[String.format(Locale.getDefault(), "extra_fields[%s]", fieldName)] = valuesString
        return this
    }

    /**
     * Without a property, ("status", null, "open") gives filter[status]; with one, ("start",
     * "gte", cal) gives filter[start][gte] holding the calendar's ISO 8601 string.
     */
    fun setFilter(fieldName: String?, propertyName: String?, value: Any): ParamsForGraphitiCallBuilder {
        var replacementString = "filter[%s]"
        if (!TextUtils.isEmpty(propertyName)) replacementString = "filter[%s][%s]"
        if (value is Calendar) {
            mParams[String.format(Locale.getDefault(), replacementString, fieldName, propertyName)] = CalendarHelper.getISO8601String(value)
        } else if (value is List<*>) {
            mParams[String.format(Locale.getDefault(), replacementString, fieldName, propertyName)] = TextUtils.join(",", value)
        } else
        {
            mParams[String.format(Locale.getDefault(), replacementString, fieldName, propertyName)] = value
        }
        return this
    }

    fun setInclude(values: List<String>): ParamsForGraphitiCallBuilder {
        val valuesString = TextUtils.join(",", values)
        mParams["include"] = valuesString
        return this
    }

    fun setPage(fieldName: String?, value: Any): ParamsForGraphitiCallBuilder {
        mParams[String.format(Locale.getDefault(), "page[%s]", fieldName)] = value
        return this
    }

    fun setSort(sortByFieldName: String, isDescending: Boolean): ParamsForGraphitiCallBuilder {
        // A leading minus marks descending order, e.g. ("created_at", true) gives "-created_at".
        mParams["sort"] = if (isDescending) "-" + sortByFieldName else sortByFieldName
        return this
    }

    fun export(): HashMap<String, Any> {
        return mParams
    }

    override fun toString(): String {
        return "Parameters for graphitiCall (" + mParams.size + " values set)"
    }
}
