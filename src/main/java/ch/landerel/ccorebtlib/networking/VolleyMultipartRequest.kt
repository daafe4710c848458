/*
 * A Volley request that sends a multipart/form-data body and parses the reply as a JSONObject.
 * getBody first writes each getParams entry as a text part. It then writes each entry from the
 * overridable getByteData as a binary file part, and finally writes the closing boundary. All
 * parts use a boundary fixed when the instance is created, and getBodyContentType advertises that
 * same boundary. parseNetworkResponse turns an empty body into an empty JSON object and otherwise
 * decodes the body with the charset named in the headers. deliverResponse hands the result to the
 * listener.
 */
package ch.landerel.ccorebtlib.networking

import com.android.volley.AuthFailureError
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

import kotlin.math.min

import org.json.JSONException
import org.json.JSONObject

open class VolleyMultipartRequest(
    method: Int, url: String, private val listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) :
    Request<JSONObject>(method, url, errorListener) {
    private val boundaryPrefix: String = "--"
    private val lineEnd = String.format("\r\n")
    /**
     * The boundary is built once per instance from the current time, so the body and the
     * content-type header agree. Part content must not contain this exact text, or the receiver
     * would split the part at that point.
     */
    private val boundary: String = "*****" + System.currentTimeMillis() + "*****"
    /**
     * Writes each text field through writeParam, in the map's iteration order.
     */
    private fun writeParams(
        dataOutputStream: DataOutputStream,
        params: MutableMap<String, String>,
        encoding: String
    ) {
        try {
            for ((key, value) in params) {
                writeParam(dataOutputStream, key, value)
            }
        } catch (e: UnsupportedEncodingException) {
            throw RuntimeException("Encoding not supported: $encoding", e)
        }
    }

    @Throws(IOException::class)
    private fun writeByteData(
        dataOutputStream: DataOutputStream, byteData: MutableMap<String, VolleyMultipartRequest.DataPart
                >
    ) {
        // Each file part is written as a boundary line, a Content-Disposition with the field name
        // and file name, an optional Content-Type, the transfer encoding, a blank line, the raw
        // bytes, and then a CRLF.
        for ((key, dataFile) in byteData) {
            dataOutputStream.writeBytes(boundaryPrefix + boundary + lineEnd)
            dataOutputStream.writeBytes(
                String.format(
                    "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"%s", key,
                    dataFile.fileName, lineEnd
                )
            )
            // A null or blank type leaves out the Content-Type line entirely.
            if (dataFile.type != null && !dataFile.type.isBlank()) {
                dataOutputStream.writeBytes(
                    String.format(
                        "Content-Type: %s%s",
                        dataFile.type, lineEnd
                    )
                )
            }
            dataOutputStream.writeBytes(
                String.format(
                    "Content-Transfer-Encoding: binary%s",
                    lineEnd
                )
            )
            dataOutputStream.writeBytes(lineEnd)
            val fileInputStream = ByteArrayInputStream(dataFile.content)
            var currentByteArraySize = fileInputStream.available()
            // Copies the content in chunks of at most 1 MiB, so a 2.5 MiB payload is written as 1
            // MiB, 1 MiB, then 0.5 MiB. Once nothing is available, a read of length 0 returns 0
            // and the loop ends. Empty content therefore writes no bytes between the headers and
            // the trailing CRLF.
            currentByteArraySize = min(currentByteArraySize, 1024 * 1024)
            val buffer = ByteArray(currentByteArraySize)
            var bytesAvailable = fileInputStream.read(buffer, 0, currentByteArraySize)
            while (bytesAvailable > 0) {
                dataOutputStream.write(buffer, 0, currentByteArraySize)
                currentByteArraySize = fileInputStream.available()
                currentByteArraySize = min(currentByteArraySize, 1024 * 1024)
                bytesAvailable = fileInputStream.read(buffer, 0, currentByteArraySize)
            }
            dataOutputStream.writeBytes(lineEnd)
        }
    }

    /**
     * Subclasses override this to supply file parts. The default null means the body carries only
     * text fields.
     */
    @Throws(AuthFailureError::class)
    open fun getByteData(): MutableMap<String, DataPart>? {
        return null
    }

    @Throws(AuthFailureError::class)
    override fun getBody(): ByteArray? {
        val outputStream = ByteArrayOutputStream()
        val dataOutputStream = DataOutputStream(outputStream)
        try {
            // getParams is Volley's hook for form fields. When it returns null or an empty map, no
            // text parts are written.
            val params = getParams()
            if (params != null && params.isNotEmpty()) {
                val encoding = paramsEncoding
                params.let {
                    writeParams(
                        dataOutputStream, it, encoding
                    )
                }
            }
            var data = getByteData()
            if (!data.isNullOrEmpty()) {
                writeByteData(dataOutputStream, data)
            }
            // The closing delimiter is the boundary followed by two dashes. It is written even
            // when no parts were added.
            dataOutputStream.writeBytes(boundaryPrefix + boundary + boundaryPrefix + lineEnd)
            return outputStream.toByteArray()
        } catch (exception: IOException) {
            // After an IOException is logged, the method returns null rather than a partial body.
            exception.printStackTrace()
        }
        return null
    }

    override fun getBodyContentType(): String {
        // This boundary must be identical to the one written in getBody. Both read the same
        // instance field.
        return "multipart/form-data;boundary=$boundary"
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
        return try {
            // A null body is treated as empty. It yields an empty JSON object, and the cache
            // headers are still parsed.
            val data = response.data ?: ByteArray(0)
            if (data.isEmpty()) {
                Response.success(
                    JSONObject("{}"),
                    HttpHeaderParser.parseCacheHeaders(response)
                )
            } else {
                var responseData = response.data ?: ByteArray(0)
                // parseCharset falls back to Volley's default charset when the headers name none.
                var responseCharSet =
                    Charset.forName(HttpHeaderParser.parseCharset(response.headers))
                var jsonResponse = String(responseData, responseCharSet)
                Response.success(
                    JSONObject(jsonResponse),
                    HttpHeaderParser.parseCacheHeaders(response)
                )
            }
        } catch (exception: UnsupportedEncodingException) {
            Response.error(ParseError(exception))
        } catch (je: JSONException) {
            Response.error(ParseError(je))
        }
    }

    @Throws(IOException::class)
    private fun writeParam(
        dataOutputStream: DataOutputStream,
        fieldName: String,
        fieldValue: String
    ) {
        dataOutputStream.writeBytes(boundaryPrefix + boundary + lineEnd)
        dataOutputStream.writeBytes(
            String.format(
                "Content-Disposition: form-data; name=\"%s\"%s",
                fieldName, lineEnd
            )
        )
        dataOutputStream.writeBytes(lineEnd)
        dataOutputStream.writeBytes(fieldValue + lineEnd)
    }

    /**
     * fileName goes into the Content-Disposition header. Because this is a data class holding an
     * array, equality compares content by reference.
     */
    data class DataPart(val fileName: String, val content: ByteArray, val type: String? = null)

    /**
     * Volley passes the JSONObject produced by parseNetworkResponse here, and it goes straight to
     * the listener.
     */
    override fun deliverResponse(response: JSONObject) {
        listener.onResponse(response)
    }
}
