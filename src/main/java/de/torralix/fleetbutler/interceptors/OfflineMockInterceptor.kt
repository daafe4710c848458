/*
 * Base class for the mock interceptors: it forwards requests untouched, and buildResponse lets
 * subclasses answer with a canned JSON string instead of calling the network.
 */
package de.torralix.fleetbutler.interceptors

import android.content.Context

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

open class OfflineMockInterceptor(protected val mContext: Context) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        return chain.proceed(chain.request())
    }

    /**
     * The response is bound to the chain's current request, reports HTTP/2 and defaults to code
     * 200; the whole body string is also put in the status message, so a large body gives a large
     * message.
     */
    fun buildResponse(responseString: String, chain: Interceptor.Chain, responseCode: Int = 200): Response {
        return Response.Builder()
                .body(responseString.toByteArray().toResponseBody(MEDIA_JSON))
                .request(chain.request())
                .protocol(Protocol.HTTP_2)
                .code(responseCode)
                .message(responseString)
                .addHeader("content-type", "application/json")
                .build()
    }

    companion object {
        /**
         * Shared by every subclass through the companion; toMediaTypeOrNull yields null only for
         * an unparseable type string.
         */
        val MEDIA_JSON: MediaType? = "application/json".toMediaTypeOrNull()
    }
}
