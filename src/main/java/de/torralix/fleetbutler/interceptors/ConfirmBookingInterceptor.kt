/*
 * Extends OfflineMockInterceptor with two flags that can only be switched on and two mock data
 * file names kept per instance; intercept hands each request to the rest of the chain unchanged
 * and returns its real response.
 */
package de.torralix.fleetbutler.interceptors

import android.content.Context

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class ConfirmBookingInterceptor(context: Context, payInSourcesMockDataFileName: String, carPricingMockDataFileName: String) : OfflineMockInterceptor(context) {

    private var mSetPricingCouponAutoApplyToTrue: Boolean = false
    private var mSetCouponLostValueToNull: Boolean = false
    private var mPayInSourcesMockDataFileName: String = payInSourcesMockDataFileName
    private var mCarPricingMockDataFileName: String = carPricingMockDataFileName


    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(chain.request())
    }


    /**
     * Replaces the pay-in sources file name given to the constructor.
     */
    fun setPayInSourceFileName(payInSourcesMockDataFileName: String) {
        mPayInSourcesMockDataFileName = payInSourcesMockDataFileName
    }

    /**
     * There is no reset, so once set the flag stays true for this instance.
     */
    fun setPricingCouponAutoApplyToTrue()
    {
        mSetPricingCouponAutoApplyToTrue = true
    }

    /**
     * Like the coupon auto-apply flag, this only ever moves from false to true.
     */
    fun setCouponLostValueToNull()
    {
        mSetCouponLostValueToNull = true
    }
}
