/*
 * Talks to CCom over HTTP with Volley: reservations and messages are fetched as JSON, and files
 * are posted as multipart uploads. Every call goes through authorized, which checks that a server
 * address is set, takes a token from storage or from /ccom/token, sends the request and parses the
 * JSON on success. A 401 clears the stored token, fetches a fresh one and repeats the call once.
 * Any other failure, an unreadable answer or a missing address ends in a null (or false)
 * completion. All calls of one handler share the request queue and the token storage.
 */
package ch.landerel.ccorebtlib.networking

import android.content.Context
import android.net.Uri
import android.util.Base64

import ch.landerel.ccorebtlib.entities.AppKey
import ch.landerel.ccorebtlib.entities.User
import ch.landerel.ccorebtlib.entities.internal.CarIdentifier
import ch.landerel.ccorebtlib.networking.responseEntities.AccessToken
import ch.landerel.ccorebtlib.networking.responseEntities.NetworkReservation
import ch.landerel.ccorebtlib.networking.responseEntities.NetworkResponseMessage
import ch.landerel.ccorebtlib.utils.Logger

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson

import org.json.JSONObject

import java.nio.file.Files
import java.nio.file.Path
import java.util.Date

/**
 * The library's client of CCom. Every call carries an access token for the app key; a token that
 * expired, here or at CCom, is renewed once and the call repeated. CCom's address is the setting
 * SERVER_URL in the library's preferences; without it nothing is sent. Answers arrive on the main
 * thread.
 */
class NetworkHandler(private val context: Context) {

    internal class ReservationEntry(val reservation: NetworkReservation, val car: CarIdentifier, val vehicleName: String?)

    /**
     * Created on first request, from the application context rather than the given one.
     */
    private val queue: RequestQueue by lazy { Volley.newRequestQueue(context.applicationContext) }
    private val tokenStorage = AccessTokenStorage()

    internal fun fetchReservations(appKey: AppKey, user: User, completion: (List<ReservationEntry>?) -> Unit) {
        // Only the path is built here; url() later puts the configured server address in front of
        // it.
        val path = Uri.parse("/ccom/reservations").buildUpon().appendQueryParameter("user_id", user.userIdString).build().toString()
        authorized(appKey, completion, { token, done -> json(Request.Method.GET, path, null, token, done) }) { json ->
            val list = json.getJSONArray("reservations")
            (0 until list.length()).map { list.getJSONObject(it) }.map {
                // A missing or empty vehicle_name becomes null. A state string that matches no
                // NetworkReservation.State constant throws, which authorized catches and turns
                // into a null list.
                ReservationEntry(
                    NetworkReservation(it.getInt("id"), NetworkReservation.State.valueOf(it.getString("state")), date(it, "begin"), date(it, "end")),
                    CarIdentifier(it.getInt("oid"), it.getInt("vid")), it.optString("vehicle_name").ifEmpty { null }
                )
            }
        }
    }

    /**
     * The messages from the lowest known id on, less the ignored ones.
     */
    internal fun fetchMessages(appKey: AppKey, lowest: KMessageId, ignored: List<KMessageId>, completion: (List<NetworkResponseMessage>?) -> Unit) {
        // For example, lowest id 40 with ignored ids 42 and 45 gives since=40 and ignored=42,45
        // (URI-encoded).
        val path = Uri.parse("/ccom/messages").buildUpon()
            .appendQueryParameter("since", lowest.identifier.toString())
            .appendQueryParameter("ignored", ignored.joinToString(",") { it.identifier.toString() }).build().toString()
        authorized(appKey, completion, { token, done -> json(Request.Method.GET, path, null, token, done) }) { json ->
            val list = json.getJSONArray("messages")
            (0 until list.length()).map { list.getJSONObject(it) }.map {
                // data and obs_initialization are Base64 without line wrapping and may be JSON
                // null, giving null arrays; Gson maps the id object onto KMessageId by field
                // names.
                NetworkResponseMessage(
                    Gson().fromJson(it.getJSONObject("id").toString(), KMessageId::class.java), it.getLong("max_age"),
                    bytes(it, "data"), bytes(it, "obs_initialization")
                )
            }
        }
    }

    /**
     * Uploads the library's log file; it is deleted once CCom has it.
     */
    fun uploadLogFile(appKey: AppKey) {
        val file = Logger.getInstance(context).logFilePreview ?: return
        // The delete runs only in the success callback, so a failed upload leaves the log file in
        // place.
        upload(file.name, file.readBytes(), appKey) { success -> if (success) file.delete() }
    }

    fun uploadFile(path: Path, appKey: AppKey, completion: (Boolean) -> Unit) {
        val content = try {
            Files.readAllBytes(path)
        } catch (e: Exception) {
            // An unreadable path reports failure at once, without contacting CCom.
            return completion(false)
        }
        upload(path.fileName.toString(), content, appKey, completion)
    }

    private fun upload(name: String, content: ByteArray, appKey: AppKey, completion: (Boolean) -> Unit) {
        // The JSON answer is passed through unparsed, because only whether it arrived matters;
        // completion gets true for any successful response.
        authorized<JSONObject>(appKey, { completion(it != null) }, { token, done ->
            object : VolleyMultipartRequest(Request.Method.POST, url("/ccom/logfiles") ?: "", Response.Listener { done(it, null) },
                Response.ErrorListener { done(null, it) }) {
                override fun getHeaders(): MutableMap<String, String> = mutableMapOf("Authorization" to "Bearer $token")
                override fun getByteData(): MutableMap<String, DataPart> = mutableMapOf("file" to DataPart(name, content, "text/plain"))
            }
        }) { it }
    }

    /**
     * Runs a call with a token; on 401 the token is renewed and the call made once more.
     */
    private fun <T> authorized(
        appKey: AppKey,
        completion: (T?) -> Unit,
        call: (String, (JSONObject?, VolleyError?) -> Unit) -> Request<*>,
        renewed: Boolean = false,
        parse: (JSONObject) -> T
    ) {
        // This is checked before any token request, so with no address neither the token endpoint
        // nor the call itself is contacted.
        if (url("") == null) {
            Logger.getInstance(context).warn("NetworkHandler", "No CCom address set, nothing is sent.")
            return completion(null)
        }
        accessToken(appKey, renewed) { token ->
            if (token == null) return@accessToken completion(null)
            queue.add(call(token) { json, error ->
                when {
                    json != null -> completion(try {
                        parse(json)
                    } catch (e: Exception) {
                        Logger.getInstance(context).error("NetworkHandler", "Unreadable answer of CCom: $e")
                        null
                    })
                    // The renewed flag limits the retry to one round: a second 401 falls into the
                    // failure branch.
                    error?.networkResponse?.statusCode == 401 && !renewed -> authorized(appKey, completion, call, true, parse)
                    else -> {
                        Logger.getInstance(context).error("NetworkHandler", "CCom call failed: $error")
                        completion(null)
                    }
                }
            })
        }
    }

    private fun accessToken(appKey: AppKey, renew: Boolean, completion: (String?) -> Unit) {
        // When no stored token is returned, or on renewal, the old token is removed and a new one
        // is requested without an Authorization header.
        if (!renew) tokenStorage.getAccessToken(appKey, context)?.let { return completion(it.accessToken) }
        tokenStorage.removeAccessToken(context)
        queue.add(json(Request.Method.POST, "/ccom/token", JSONObject().put("app_key", appKey.appKey), null) { json, error ->
            val token = json?.let { AccessToken(it.getString("access_token"), Date(it.getLong("expires_at"))) }
            if (token == null) {
                Logger.getInstance(context).error("NetworkHandler", "CCom refused an access token: $error")
            } else {
                tokenStorage.saveAccessToken(token, appKey, context)
            }
            completion(token?.accessToken)
        })
    }

    private fun json(method: Int, path: String, body: JSONObject?, token: String?, done: (JSONObject?, VolleyError?) -> Unit): Request<*> =
        object : JsonObjectRequest(method, url(path) ?: "", body, Response.Listener { done(it, null) }, Response.ErrorListener { done(null, it) }) {
            override fun getHeaders(): MutableMap<String, String> =
                if (token == null) mutableMapOf() else mutableMapOf("Authorization" to "Bearer $token")
        }

    private fun url(path: String): String? =
        context.getSharedPreferences("CAppLib", Context.MODE_PRIVATE).getString(SERVER_URL, null)?.trimEnd('/')?.plus(path)

    /**
     * Dates are epoch milliseconds; a JSON null or a missing field gives null.
     */
    private fun date(json: JSONObject, name: String): Date? = if (json.isNull(name)) null else Date(json.getLong(name))

    private fun bytes(json: JSONObject, name: String): ByteArray? =
        if (json.isNull(name)) null else Base64.decode(json.getString(name), Base64.NO_WRAP)

    companion object {
        /**
         * Preference (in "CAppLib") with CCom's address, e.g. "http://127.0.0.1:8123".
         */
        const val SERVER_URL = "CAppLib.ccom.url"
    }
}
