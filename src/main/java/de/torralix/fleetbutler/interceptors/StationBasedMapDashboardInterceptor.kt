/*
 * Passes each request on to the chain and returns the real response; the three mock data file
 * names come from the constructor.
 */
package de.torralix.fleetbutler.interceptors

import android.content.Context

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class StationBasedMapDashboardInterceptor(
    context: Context,
    graphVehiclesMockDataFileName: String,
    getBookingsMockDataFileName: String,
    getAppUserNotificationsMockDataFileName: String
) : OfflineMockInterceptor(context) {

    private var mGraphVehiclesMockDataFileName: String = graphVehiclesMockDataFileName
    private var mGetBookingsMockDataFileName: String = getBookingsMockDataFileName
    private var mGetAppUserNotificationsMockDataFileName: String = getAppUserNotificationsMockDataFileName

    /**
     * Public and mutable, so a caller can change it at any time, unlike the private file names.
     */
    var mTeamShouldHaveReferral: Boolean = false

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(chain.request())
    }
}
