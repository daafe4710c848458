/*
 * Talks to the fleet backend over OkHttp through one lazily created instance. Its token, user and
 * team fields mirror private SharedPreferences, and its client and main-thread handler come from
 * init, which must run before the first call. Each endpoint method picks an HTTP method, a path
 * under api/v1 and a result class; send then places the builder's values in the query or a JSON
 * body, request adds the session headers, and execute enqueues the call. execute turns the answer
 * into a parsed result or a Callback.Error, and deliver hands it over. GraphitiApi reuses url,
 * request and execute for api/graphiti paths but parses with a shared Gson.
 */
package de.torralix.fleetbutler_sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.json.JSONException;
import org.json.JSONObject;

import de.torralix.fleetbutler.BuildConfig;
import de.torralix.fleetbutler_sdk.models.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static de.torralix.fleetbutler_sdk.special_models.BaseModel.getObjectMapper;

/**
 * The client of the fleet backend. REST calls go to {scheme}://{domain}/api/v1 with JSON bodies,
 * Graphiti calls (see GraphitiApi) to {scheme}://{domain}/api/graphiti. The token, the current user
 * and the selected team are kept in SharedPreferences, so a restarted app stays signed in. Every
 * result reaches its Callback on the main thread: success or failure, then finished.
 */
public class Api {

    private static final String TAG = "Api";
    /**
     * Name of the preferences file that holds the three session keys below; getPreferences always
     * opens it through the application context.
     */
    private static final String PREFERENCES = "fleetbutler_sdk";
    private static final String KEY_AUTHORIZATION = "authorization";
    private static final String KEY_CURRENT_USER = "current_user";
    private static final String KEY_SELECTED_TEAM = "selected_team";
    /**
     * Content type of every JSON body that send builds for POST and PATCH.
     */
    private static final MediaType MEDIA_JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Created on the first getInstance call and never replaced, so all callers share one session,
     * one address and one HTTP client.
     */
    private static Api sInstance;

    /**
     * Built by init. execute dereferences it, so init must run before any endpoint method is
     * called.
     */
    private OkHttpClient mClient;
    /**
     * Created in init on the main looper; deliver posts every result through it.
     */
    private Handler mMainHandler;
    private String mBackendScheme;
    private String mBackendDomain;
    /**
     * Optional header value; while null, request adds no User-Agent header of its own.
     */
    private String mUserAgent;
    private String mDeviceFingerprint;
    /**
     * Session token, loaded in init and replaced by setAuthorization. request sends it as a Bearer
     * header whenever it is not null.
     */
    private String mAuthorization;
    private User mCurrentUser;
    /**
     * While this team and its id are set, request sends the id as X-Team-Id on every call.
     */
    private Team mSelectedTeam;

    /**
     * Synchronized, so two threads that call this at the same moment still get the same single
     * instance.
     */
    public static synchronized Api getInstance() {
        if (sInstance == null) {
            sInstance = new Api();
        }
        return sInstance;
    }

    /**
     * Loads the stored session and builds the HTTP client. There is one backend address only
     * (BuildConfig.MAIN_API_ENDPOINT, or the one set with setBackend before), so
     * useProductionBackend selects nothing else. The interceptors may be null.
     */
    public void init(Context context, boolean useProductionBackend, Interceptor interceptor, Interceptor networkInterceptor) {
        // Restores the token, user and team that setAuthorization and setSelectedTeam saved, so a
        // restarted process continues the same session.
        SharedPreferences preferences = getPreferences(context);
        mAuthorization = preferences.getString(KEY_AUTHORIZATION, null);
        mCurrentUser = User.fromJSON(preferences.getString(KEY_CURRENT_USER, null));
        mSelectedTeam = Team.fromJSON(preferences.getString(KEY_SELECTED_TEAM, null));
        if (mBackendDomain == null) {
            Uri endpoint = Uri.parse(BuildConfig.MAIN_API_ENDPOINT);
            setBackend(endpoint.getScheme(), endpoint.getEncodedAuthority());
        }
        // A new client is built on each init, so a second init replaces the interceptors of the
        // first.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (interceptor != null) {
            builder.addInterceptor(interceptor);
        }
        if (networkInterceptor != null) {
            builder.addNetworkInterceptor(networkInterceptor);
        }
        mClient = builder.build();
        // OkHttp answers on its own worker threads; this handler is how deliver gets back to the
        // main thread.
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Points the client at another backend, e.g. ("http", "127.0.0.1:8123"). Kept by a later init.
     */
    public void setBackend(String scheme, String domain) {
        // Nothing is checked here. url later passes scheme + "://" + domain to HttpUrl.get, which
        // throws for an unusable pair when the first call is built.
        mBackendScheme = scheme;
        mBackendDomain = domain;
    }

    public String getBackendScheme() {
        return mBackendScheme;
    }

    public String getBackendDomain() {
        return mBackendDomain;
    }

    /**
     * Applies only to requests built after this call, because request reads the field each time it
     * builds one.
     */
    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    /**
     * Sent as X-Device-Fingerprint on every request built while this value is not null.
     */
    public void setDeviceFingerprint(String deviceFingerprint) {
        mDeviceFingerprint = deviceFingerprint;
    }

    /**
     * The token of the session, sent as "Authorization: Bearer <token>".
     */
    public String getAuthorization() {
        return mAuthorization;
    }

    /**
     * Stores the token with its user; a null token ends the session.
     */
    public void setAuthorization(Context context, String authorization, User user) {
        // The fields change at once, so a call built right after this already carries the new
        // token, even before apply has written the preferences in the background.
        mAuthorization = authorization;
        mCurrentUser = user;
        // Putting a null string removes the key, so after a sign-out the next init restores no
        // token and no user.
        getPreferences(context).edit()
                .putString(KEY_AUTHORIZATION, authorization)
                .putString(KEY_CURRENT_USER, user != null ? user.toJSON() : null)
                .apply();
    }

    public User getCurrentUser() {
        return mCurrentUser;
    }

    public Team getSelectedTeam() {
        return mSelectedTeam;
    }

    /**
     * Persists the team the user works in; team-scoped lists are asked for with its id.
     */
    public void setSelectedTeam(Context context, Team team) {
        // From now on, request reads this field and sends the team id as X-Team-Id.
        mSelectedTeam = team;
        getPreferences(context).edit().putString(KEY_SELECTED_TEAM, team != null ? team.toJSON() : null).apply();
    }

    // region Account

    /**
     * On success the token and the user are stored, so later calls carry the token.
     */
    public void signIn(final Context context, ParamsForSignInBuilder params, Callback<SignInResponse> callback) {
        // StoringCallback saves the token and user before the caller's success runs, so a call the
        // caller starts from success is already authorized.
        send("POST", rest("auth", "sign_in"), params, SignInResponse.class, new StoringCallback<SignInResponse>(callback) {
            @Override
            void store(SignInResponse result) {
                setAuthorization(context, result.token, result.user);
            }
        });
    }

    /**
     * On success the session ends here too: token, user and team are dropped.
     */
    public void signOut(final Context context, Callback<EmptyHash> callback) {
        // DELETE with no builder, so send adds nothing to the query and no body is sent.
        send("DELETE", rest("auth", "sign_out"), null, EmptyHash.class, new StoringCallback<EmptyHash>(callback) {
            @Override
            void store(EmptyHash result) {
                // This runs only on success; a failed sign-out leaves the token, user and team in
                // place.
                setAuthorization(context, null, null);
                setSelectedTeam(context, null);
            }
        });
    }

    public void getAccount(Context context, Callback<User> callback) {
        // Carries the stored Bearer token; a 401 answer reaches the callback as NOT_AUTHENTICATED
        // through errorForStatus.
        send("GET", rest("account"), null, User.class, callback);
    }

    public void updateAccount(Context context, ParamsForUpdateAccountBuilder params, Callback<User> callback) {
        // PATCH puts the builder's values into a JSON body; for example, only setFirstName("Ann")
        // gives {"first_name":"Ann"}, and keys never set are not sent.
        send("PATCH", rest("account"), params, User.class, callback);
    }

    public void updateCustomer(Context context, ParamsForUpdateCustomerBuilder params, Callback<Customer> callback) {
        // The path is account/customer, and the answer is read as Customer.
        send("PATCH", rest("account", "customer"), params, Customer.class, callback);
    }

    public void performDigitalLicenseCheck(Context context, Callback<Link> callback) {
        // There are no parameters, so send writes the empty JSON object {} as the POST body.
        send("POST", rest("account", "digital_license_check"), null, Link.class, callback);
    }

    public void createWebLoginUrl(Context context, ParamsForCreateWebLoginUrlBuilder params, Callback<WebLoginResponse> callback) {
        // For example, setRedirect("x") sends {"redirect":"x"}; the answer is read as
        // WebLoginResponse.
        send("POST", rest("account", "web_login_url"), params, WebLoginResponse.class, callback);
    }

    /**
     * Sends the link that confirms the account's e-mail address again.
     */
    public void resendEmailConfirmation(Context context, Callback<EmptyHash> callback) {
        // The body is {}. An empty answer still yields an EmptyHash, because execute parses "{}"
        // in its place.
        send("POST", rest("account", "email_confirmation"), null, EmptyHash.class, callback);
    }

    public void getFamily(Context context, Callback<Family> callback) {
        send("GET", rest("account", "family"), null, Family.class, callback);
    }

    // endregion

    // region Teams

    public void getTeams(Context context, Callback<TeamsResponse> callback) {
        // Goes through the same headers as every REST call, so the selected team's id goes along.
        send("GET", rest("teams"), null, TeamsResponse.class, callback);
    }

    public void searchTeams(Context context, ParamsForSearchTeamsBuilder params, Callback<SearchTeamsResponse> callback) {
        // This is a GET, so paging and coordinates travel as query parameters, for example
        // ?page=2&lat=52.5.
        send("GET", rest("teams", "search"), params, SearchTeamsResponse.class, callback);
    }

    // endregion

    // region Bookings

    public void getBookings(Context context, ParamsForGetBookingsBuilder params, Callback<BookingsResponse> callback) {
        // For example, setScope(s).setPage(2) gives bookings?scope=<text of s>&page=2, with each
        // value passed through toQueryValue.
        send("GET", rest("bookings"), params, BookingsResponse.class, callback);
    }

    public void getBooking(Context context, Integer bookingId, Callback<Booking> callback) {
        // The id becomes one path segment: 42 gives api/v1/bookings/42, and a null Integer gives
        // the segment "null".
        send("GET", rest("bookings", String.valueOf(bookingId)), null, Booking.class, callback);
    }

    /**
     * The same request for a Graphiti model: the answer is read with the Graphiti Gson into the
     * type the callback is declared with.
     */
    public <T> void getBooking(Context context, Integer bookingId, Callback.GeneralCallback<T> callback) {
        // Reads the type the callback's class binds by reflection; for example, an anonymous
        // GeneralCallback<Booking> subclass yields Booking.
        final Type type = resultTypeOf(callback);
        // Skips send, so no query parameters go out. The body is read with Gson instead of
        // Jackson, and an exception while parsing reaches the callback as SERVER_ERROR.
        execute(request("GET", rest("bookings", String.valueOf(bookingId)).build(), null), body -> GraphitiApi.getGson().fromJson(body, type), callback);
    }

    public void createBooking(Context context, ParamsForCreateBookingBuilder params, Callback<Booking> callback) {
        // A POST, so the values form a JSON body. Calendar values are written by the shared
        // ObjectMapper, the same one toQueryValue uses for query text.
        send("POST", rest("bookings"), params, Booking.class, callback);
    }

    public void updateBooking(Context context, Integer bookingId, ParamsForUpdateBookingBuilder params, Callback<Booking> callback) {
        // Only the from and until set on the builder go in the PATCH body; the changed booking
        // comes back as Booking.
        send("PATCH", rest("bookings", String.valueOf(bookingId)), params, Booking.class, callback);
    }

    public void cancelBooking(Context context, Integer bookingId, ParamsForCancelBookingBuilder params, Callback<Booking> callback) {
        // A POST to bookings/{id}/cancel; without setConfirmation the body is {}.
        send("POST", rest("bookings", String.valueOf(bookingId), "cancel"), params, Booking.class, callback);
    }

    public void getBookingAvailability(Context context, int bookingId, Callback<AvailabilitySlot> callback) {
        // The id is an int here, so it cannot be null, unlike the Integer ids of the other booking
        // calls.
        send("GET", rest("bookings", String.valueOf(bookingId), "availability"), null, AvailabilitySlot.class, callback);
    }

    public void openCar(Context context, Integer bookingId, ParamsForOpenCarBuilder params, Callback<Booking> callback) {
        // open, close, lock and unlock are all POSTs to bookings/{id}/<action>, each answered with
        // the booking in its new state.
        send("POST", rest("bookings", String.valueOf(bookingId), "open"), params, Booking.class, callback);
    }

    public void closeCar(Context context, Integer bookingId, ParamsForCloseCarBuilder params, Callback<Booking> callback) {
        // ignore_return_requirements travels in one JSON body together with the client's position
        // and mileage.
        send("POST", rest("bookings", String.valueOf(bookingId), "close"), params, Booking.class, callback);
    }

    public void intermediateLock(Context context, Integer bookingId, ParamsForIntermediateLockBuilder params, Callback<Booking> callback) {
        send("POST", rest("bookings", String.valueOf(bookingId), "lock"), params, Booking.class, callback);
    }

    public void intermediateUnlock(Context context, Integer bookingId, ParamsForIntermediateUnlockBuilder params, Callback<Booking> callback) {
        send("POST", rest("bookings", String.valueOf(bookingId), "unlock"), params, Booking.class, callback);
    }

    public void renewCarAccessToken(Context context, Integer bookingId, Callback<Booking> callback) {
        // The POST has no builder, so the body is {}; the refreshed booking comes back.
        send("POST", rest("bookings", String.valueOf(bookingId), "renew_access_token"), null, Booking.class, callback);
    }

    /**
     * Hands the backend a car state the app read over Bluetooth, proven by the car's replay secret.
     */
    public void replayCarState(Context context, Integer carId, ParamsForReplayCarStateBuilder params, Callback<EmptyHash> callback) {
        // The path is keyed by car, not by booking; a booking id, if any, travels in the body as
        // booking_id, as ReplayCarStateWorker sets it.
        send("POST", rest("cars", String.valueOf(carId), "replay_state"), params, EmptyHash.class, callback);
    }

    public void updateCleanness(Context context, Integer bookingId, ParamsForUpdateCleannessBuilder params, Callback<EmptyHash> callback) {
        // Read as EmptyHash, so an answer with an empty body still succeeds through the "{}"
        // substitute in execute.
        send("PATCH", rest("bookings", String.valueOf(bookingId), "cleanness"), params, EmptyHash.class, callback);
    }

    public void updateDriversLog(Context context, Integer driversLogId, ParamsForUpdateDriversLogBuilder params, Callback<DriversLog> callback) {
        // The path is drivers_logs/{id} at the top level, unlike getDriversLogs, which lists them
        // under a booking.
        send("PATCH", rest("drivers_logs", String.valueOf(driversLogId)), params, DriversLog.class, callback);
    }

    public void performBookingAction(Context context, String bookingActionId, Callback<BookingActionExecutionResponse> callback) {
        // The String id is added as one path segment; HttpUrl percent-encodes characters such as
        // "/" inside it instead of splitting the path.
        send("POST", rest("booking_actions", bookingActionId, "execute"), null, BookingActionExecutionResponse.class, callback);
    }

    public void getStaticLink(Context context, String secretCode, Callback<AppUserNotification> callback) {
        // The secret code is part of the path, static_links/{code}, not a query parameter.
        send("GET", rest("static_links", secretCode), null, AppUserNotification.class, callback);
    }

    // endregion

    // region Cars

    public void getCars(Context context, ParamsForGetCarsBuilder params, Callback<CarsResponse> callback) {
        // List values are comma-joined by toQueryValue; for example, setVehicleCategoryIds([1, 2])
        // sends vehicle_category_ids=1,2.
        send("GET", rest("cars"), params, CarsResponse.class, callback);
    }

    public void getCarAvailability(Context context, int carId, ParamsForGetCarAvailabilityBuilder params, Callback<AvailabilitySlotsResponse> callback) {
        // The int id goes in the path, and is_private and page go in the query.
        send("GET", rest("cars", String.valueOf(carId), "availability"), params, AvailabilitySlotsResponse.class, callback);
    }

    public void getChargingStations(Context context, ParamsForGetChargingStationsBuilder params, Callback<ChargingStationsResponse> callback) {
        send("GET", rest("charging_stations"), params, ChargingStationsResponse.class, callback);
    }

    public void getDriversLogs(Context context, Integer bookingId, ParamsForGetDriversLogsBuilder params, Callback<DriversLogsResponse> callback) {
        // Nested under the booking: bookings/{bookingId}/drivers_logs, with page as a query
        // parameter.
        send("GET", rest("bookings", String.valueOf(bookingId), "drivers_logs"), params, DriversLogsResponse.class, callback);
    }

    public void getCar(Context context, Integer carId, ParamsForGetCarBuilder params, Callback<Car> callback) {
        // A GET, so from, until and the flags become query text through toQueryValue.
        send("GET", rest("cars", String.valueOf(carId)), params, Car.class, callback);
    }

    public void getCarPricing(Context context, Integer carId, ParamsForGetCarPricingBuilder params, Callback<PricingResponse> callback) {
        // Prices a period; bookable_extra_ids is comma-joined in the query here, while
        // createBooking sends the same list as a JSON array.
        send("GET", rest("cars", String.valueOf(carId), "pricing"), params, PricingResponse.class, callback);
    }

    public void getCarTariff(Context context, String carId, ParamsForGetCarTariffBuilder params, Callback<Tariff> callback) {
        // The car id is a String here and goes into the path as it is.
        send("GET", rest("cars", carId, "tariff"), params, Tariff.class, callback);
    }

    // endregion

    // region Damages

    public void getDamageProtocol(Context context, Integer bookingId, Callback<DamageProtocol> callback) {
        send("GET", rest("bookings", String.valueOf(bookingId), "damage_protocol"), null, DamageProtocol.class, callback);
    }

    public void createDamagesForBooking(Context context, String bookingId, ParamsForCreateDamagesForBookingBuilder params, Callback<Damage> callback) {
        // The booking id is a String here; kind, location, description and report time form the
        // JSON body.
        send("POST", rest("bookings", bookingId, "damages"), params, Damage.class, callback);
    }

    public void addImageToDamage(Context context, String damageId, ParamsForAddImageToDamageBuilder params, Callback<Damage> callback) {
        // A multipart form with one part named "file" of type image/jpeg. params.mFile is read
        // directly, and if setFile never ran, the part is an empty text field.
        upload(rest("damages", damageId, "images"), "file", params.mFile, "image/jpeg", Damage.class, callback);
    }

    // endregion

    // region Coupons

    public void addCouponToWallet(Context context, ParamsForAddCouponToWalletBuilder params, Callback<EmptyHash> callback) {
        // POST to coupons/wallet with {"code": ...}.
        send("POST", rest("coupons", "wallet"), params, EmptyHash.class, callback);
    }

    public void getCouponsInWallet(Context context, ParamsForGetCouponsInWalletBuilder params, Callback<CouponsResponse> callback) {
        // The same path as addCouponToWallet, but a GET, so page and ignore_team_scope go in the
        // query, and only once their setters have run.
        send("GET", rest("coupons", "wallet"), params, CouponsResponse.class, callback);
    }

    public void getBuyableCoupons(Context context, ParamsForGetBuyableCouponsBuilder params, Callback<BuyableCouponsResponse> callback) {
        send("GET", rest("buyable_coupons"), params, BuyableCouponsResponse.class, callback);
    }

    public void buyCouponCode(Context context, String couponId, ParamsForBuyCouponCodeBuilder params, Callback<Coupon> callback) {
        // terms_acceptance and payin_source_id go in the JSON body of buyable_coupons/{id}/buy.
        send("POST", rest("buyable_coupons", couponId, "buy"), params, Coupon.class, callback);
    }

    // endregion

    // region Carpools

    public void getCarpoolSettings(Context context, Callback<CarpoolSettings> callback) {
        // The same carpools/settings path serves reading here (GET) and writing in
        // updateCarpoolSettings (PATCH).
        send("GET", rest("carpools", "settings"), null, CarpoolSettings.class, callback);
    }

    public void updateCarpoolSettings(Context context, ParamsForUpdateCarpoolSettingsBuilder params, Callback<CarpoolSettings> callback) {
        send("PATCH", rest("carpools", "settings"), params, CarpoolSettings.class, callback);
    }

    public void getCarpools(Context context, ParamsForGetCarpoolsBuilder params, Callback<CarpoolsResponse> callback) {
        // page, public_mode and the position go in the query of carpools.
        send("GET", rest("carpools"), params, CarpoolsResponse.class, callback);
    }

    public void getCarpool(Context context, String carpoolId, ParamsForGetCarpoolBuilder params, Callback<Carpool> callback) {
        send("GET", rest("carpools", carpoolId), params, Carpool.class, callback);
    }

    public void createCarpool(Context context, ParamsForCreateCarpoolBuilder params, Callback<Carpool> callback) {
        // Takes the creation builder, which adds direction to every field of the update builder.
        send("POST", rest("carpools"), params, Carpool.class, callback);
    }

    public void updateCarpool(Context context, String carpoolId, ParamsForUpdateCarpoolBuilder params, Callback<Carpool> callback) {
        // The same fields without direction, sent as a PATCH body to carpools/{id}.
        send("PATCH", rest("carpools", carpoolId), params, Carpool.class, callback);
    }

    public void deleteCarpool(Context context, String carpoolId, Callback<Void> callback) {
        // Void result: jacksonParser ignores the body, so success receives null.
        send("DELETE", rest("carpools", carpoolId), null, Void.class, callback);
    }

    public void leaveCarpool(Context context, String carpoolId, Callback<Void> callback) {
        // Leaving means deleting the membership sub-resource; success also receives null here.
        send("DELETE", rest("carpools", carpoolId, "membership"), null, Void.class, callback);
    }

    public void requestCarpoolAccess(Context context, String carpoolId, ParamsForRequestCarpoolAccessBuilder params, Callback<CarpoolUser> callback) {
        send("POST", rest("carpools", carpoolId, "join_requests"), params, CarpoolUser.class, callback);
    }

    /**
     * Answers with the changed CarpoolUser; a Callback<Void> gets null instead.
     */
    public <T> void updateCarpoolMembership(Context context, String carpoolId, String userId, ParamsForUpdateCarpoolMembershipBuilder params, Callback<T> callback) {
        // For example, an object : Callback<Void>() yields Void, so the body is ignored and
        // success gets null. Any other binding, including none (null), reads a CarpoolUser.
        Class<?> resultClass = resultTypeOf(callback) == Void.class ? Void.class : CarpoolUser.class;
        send("PATCH", rest("carpools", carpoolId, "users", userId), params, resultClass, callback);
    }

    public void updateCarpoolTrip(Context context, String carpoolId, String tripId, ParamsForUpdateCarpoolTripBuilder params, Callback<CarpoolTrip> callback) {
        send("PATCH", rest("carpools", carpoolId, "trips", tripId), params, CarpoolTrip.class, callback);
    }

    // endregion

    // region Payments

    public void getPaymentConfigurationUrl(Context context, Callback<PaymentConfiguration> callback) {
        // A GET without parameters; the answer is read as PaymentConfiguration.
        send("GET", rest("payments", "configuration_url"), null, PaymentConfiguration.class, callback);
    }

    public void getPayinSources(Context context, ParamsForGetPayinSourcesBuilder params, Callback<PayinSourceResponse> callback) {
        // page and include_unavailable go in the query only after their setters have run.
        send("GET", rest("payin_sources"), params, PayinSourceResponse.class, callback);
    }

    public void initiateNewPayinSource(Context context, Callback<NewPayinSourceResponse> callback) {
        // A POST with body {} that starts a new payin source; the answer is read as
        // NewPayinSourceResponse.
        send("POST", rest("payin_sources"), null, NewPayinSourceResponse.class, callback);
    }

    public void updatePayinSource(Context context, int payinSourceId, ParamsForUpdatePayinSourceBuilder params, Callback<PayinSource> callback) {
        send("PATCH", rest("payin_sources", String.valueOf(payinSourceId)), params, PayinSource.class, callback);
    }

    public void deletePayinSource(Context context, int payinSourceId, Callback<Void> callback) {
        // Void result, so success receives null whatever the body holds.
        send("DELETE", rest("payin_sources", String.valueOf(payinSourceId)), null, Void.class, callback);
    }

    // endregion

    // region Notifications, feedback, logs

    public void getAppUserNotifications(Context context, Callback<AppUserNotificationResponse> callback) {
        send("GET", rest("app_user_notifications"), null, AppUserNotificationResponse.class, callback);
    }

    public void createFeedback(Context context, ParamsForCreateFeedbackBuilder params, Callback<EmptyHash> callback) {
        // BookingFeedbackWorker sends app version, os, scope and message here in one JSON body.
        send("POST", rest("feedbacks"), params, EmptyHash.class, callback);
    }

    public void uploadDeviceLogfile(Context context, ParamsForUploadDeviceLogfileBuilder params, Callback<EmptyHash> callback) {
        // A multipart form with one part named "logfile" of type text/plain; without a file the
        // part is an empty text field.
        upload(rest("device_logfiles"), "logfile", params.mLogfile, "text/plain", EmptyHash.class, callback);
    }

    // endregion

    // region Transport

    /**
     * Turns an answer body into the result object handed to success.
     */
    interface Parser {
        /**
         * May throw for an unreadable body; execute turns any exception from here into
         * SERVER_ERROR.
         */
        Object parse(String body) throws Exception;
    }

    /**
     * Lets the Api keep what a call returned (the session) before the caller's callback runs.
     */
    private abstract static class StoringCallback<T> extends Callback<T> {
        /**
         * The caller's callback; every event reaches it, and success does so only after store.
         */
        private final Callback<T> mTarget;

        StoringCallback(Callback<T> target) {
            mTarget = target;
        }

        /**
         * Runs on the main thread inside deliver, right before the caller's success.
         */
        abstract void store(T result);

        @Override
        public void success(T result) {
            // The session is saved first, so code in the caller's success already sees the new
            // state.
            store(result);
            mTarget.success(result);
        }

        @Override
        public void failure(Callback.Error error, JSONObject json) {
            mTarget.failure(error, json);
        }

        @Override
        public void finished() {
            mTarget.finished();
        }
    }

    /**
     * Maps the HTTP status of a refused call to the error the app handles.
     */
    static Callback.Error errorForStatus(int status) {
        // For example, 422 falls to the default and gives CLIENT_ERROR, 502 gives SERVER_ERROR,
        // and 504 gives the timeout error.
        switch (status) {
            case 401:
                return Callback.Error.NOT_AUTHENTICATED;
            case 403:
            case 405:
                return Callback.Error.NOT_ALLOWED;
            case 404:
                return Callback.Error.NOT_FOUND;
            case 423:
                return Callback.Error.SERVER_MUTEX_LOCK;
            case 504:
                return Callback.Error.SERVER_EXTERNAL_TIMEOUT;
            default:
                // Unlisted statuses split at 500: 400..499 become CLIENT_ERROR, 500 and above
                // SERVER_ERROR.
                return status >= 500 ? Callback.Error.SERVER_ERROR : Callback.Error.CLIENT_ERROR;
        }
    }

    /**
     * The type a callback's subclass binds to Callback's T (e.g. Void for an object :
     * Callback<Void>()), or null when the class leaves it open.
     */
    static Type resultTypeOf(Callback<?> callback) {
        // Holds each generic parameter found on the way up, mapped to the type it is bound to.
        Map<TypeVariable<?>, Type> bound = new HashMap<>();
        Class<?> current = callback.getClass();
        // Walks from the runtime class up to Callback and records what each superclass's type
        // arguments bind.
        while (current != null && current != Callback.class) {
            Type superType = current.getGenericSuperclass();
            Class<?> superClass = current.getSuperclass();
            if (superType instanceof ParameterizedType) {
                Type[] arguments = ((ParameterizedType) superType).getActualTypeArguments();
                TypeVariable<?>[] variables = superClass.getTypeParameters();
                for (int i = 0; i < arguments.length; i++) {
                    // A type-variable argument is resolved through a binding found lower down. For
                    // example, with class A<X> extends Callback<X> and class B extends A<Car>, B
                    // binds X to Car, then A passes X on, so Callback's T resolves to Car.
                    Type argument = arguments[i] instanceof TypeVariable ? bound.get(arguments[i]) : arguments[i];
                    bound.put(variables[i], argument);
                }
            }
            current = superClass;
        }
        // Gives null when no class on the chain binds T, as for a raw subclass.
        return bound.get(Callback.class.getTypeParameters()[0]);
    }

    private HttpUrl.Builder url(String prefix, List<String> segments) {
        HttpUrl.Builder builder = HttpUrl.get(mBackendScheme + "://" + mBackendDomain).newBuilder().addPathSegments(prefix);
        for (String segment : segments) {
            builder.addPathSegment(segment);
        }
        return builder;
    }

    private HttpUrl.Builder rest(String... segments) {
        // The varargs become a list, so REST and Graphiti paths go through the same url method.
        List<String> list = new ArrayList<>();
        for (String segment : segments) {
            list.add(segment);
        }
        return url("api/v1", list);
    }

    /**
     * A parameter as query text: times in ISO 8601, enums by wire string, lists comma-joined.
     */
    static String toQueryValue(Object value) {
        // For example, [1, 2, 3] gives "1,2,3" and an empty list gives ""; each element is
        // converted by the same method.
        if (value instanceof List) {
            StringBuilder joined = new StringBuilder();
            for (Object element : (List<?>) value) {
                joined.append(joined.length() > 0 ? "," : "").append(toQueryValue(element));
            }
            return joined.toString();
        }
        // Other values go through the shared ObjectMapper's JSON tree; asText gives a string's
        // text without quotes, a number's digits, or true/false.
        return getObjectMapper().valueToTree(value).asText();
    }

    private Request request(String method, HttpUrl url, RequestBody body) {
        // OkHttp's method() rejects a body on GET and requires one for POST and PATCH, which is
        // why send leaves body null only for GET and DELETE.
        Request.Builder builder = new Request.Builder().url(url).method(method, body);
        // The headers are read from the fields at build time, so a later change of token or team
        // does not touch a call already built.
        if (mAuthorization != null) {
            builder.header("Authorization", "Bearer " + mAuthorization);
        }
        if (mUserAgent != null) {
            builder.header("User-Agent", mUserAgent);
        }
        if (mDeviceFingerprint != null) {
            builder.header("X-Device-Fingerprint", mDeviceFingerprint);
        }
        // A team without an id sends no X-Team-Id.
        if (mSelectedTeam != null && mSelectedTeam.id != null) {
            builder.header("X-Team-Id", String.valueOf(mSelectedTeam.id));
        }
        return builder.build();
    }

    /**
     * A REST call: GET and DELETE carry the parameters in the query, POST and PATCH as JSON body.
     */
    private <T> void send(String method, HttpUrl.Builder url, Params params, final Class<?> resultClass, Callback<T> callback) {
        RequestBody body = null;
        // For example, a GET with page 2 and scope set gives ?page=2&scope=...; the LinkedHashMap
        // in Params keeps the setter order in the query.
        if (method.equals("GET") || method.equals("DELETE")) {
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.mValues.entrySet()) {
                    url.addQueryParameter(entry.getKey(), toQueryValue(entry.getValue()));
                }
            }
        } else {
            try {
                // With no builder the body is {}, so POST and PATCH always carry a body.
                body = RequestBody.create(getObjectMapper().writeValueAsString(params != null ? params.mValues : new HashMap<>()), MEDIA_JSON);
            } catch (JsonProcessingException e) {
                // Thrown on the caller's thread at the call site, not delivered through the
                // callback.
                throw new IllegalArgumentException(e);
            }
        }
        execute(request(method, url.build(), body), jacksonParser(resultClass), callback);
    }

    private static Parser jacksonParser(final Class<?> resultClass) {
        // Void results skip parsing, so any successful body, even text that is not JSON, gives
        // success with null.
        if (resultClass == Void.class) {
            return body -> null;
        }
        // Reads the whole body into resultClass; an exception here becomes SERVER_ERROR in
        // execute.
        return body -> getObjectMapper().readValue(body, resultClass);
    }

    private <T> void upload(HttpUrl.Builder url, String part, File file, String mediaType, Class<?> resultClass, Callback<T> callback) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Without a file, the part becomes a plain form field with an empty value, not a file
        // part.
        if (file != null) {
            body.addFormDataPart(part, file.getName(), RequestBody.create(file, MediaType.get(mediaType)));
        } else {
            body.addFormDataPart(part, "");
        }
        // Always sent as a POST; the multipart body supplies its own boundary content type.
        execute(request("POST", url.build(), body.build()), jacksonParser(resultClass), callback);
    }

    private <T> void execute(Request request, final Parser parser, final Callback<T> callback) {
        // enqueue answers on OkHttp's dispatcher thread; each branch below ends in one deliver
        // call, which moves to the main thread.
        mClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, request.method() + " " + request.url() + " failed", e);
                // A call cancelled through OkHttp gives CANCELED, a TLS failure (SSLException)
                // gives SECURITY_ISSUE, and any other I/O failure, such as a timeout or no route,
                // gives NO_CONNECTION.
                Callback.Error error = call.isCanceled() ? Callback.Error.CANCELED
                        : e instanceof SSLException ? Callback.Error.SECURITY_ISSUE : Callback.Error.NO_CONNECTION;
                deliver(callback, false, null, error, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text;
                // try-with-resources closes the body so the connection is released. The text is
                // read once and serves both the error and the success path.
                try (ResponseBody body = response.body()) {
                    text = body != null ? body.string() : "";
                } catch (IOException e) {
                    // A failure while reading the body is reported like a network failure, so it
                    // usually ends as NO_CONNECTION.
                    onFailure(call, e);
                    return;
                }
                // isSuccessful covers 200..299. Any other status maps through errorForStatus, and
                // the body goes along as JSON only when it parses as an object.
                if (!response.isSuccessful()) {
                    deliver(callback, false, null, errorForStatus(response.code()), jsonObjectOrNull(text));
                    return;
                }
                Object result;
                try {
                    // An empty answer is an empty object, so a non-null result type still gets one.
                    result = parser.parse(text.trim().isEmpty() ? "{}" : text);
                } catch (Exception e) {
                    Log.e(TAG, "Unreadable answer of " + request.url(), e);
                    // The unparsable text still goes along as json if it happens to be a JSON
                    // object.
                    deliver(callback, false, null, Callback.Error.SERVER_ERROR, jsonObjectOrNull(text));
                    return;
                }
                deliver(callback, true, result, null, null);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private <T> void deliver(final Callback<T> callback, final boolean succeeded, final Object result, final Callback.Error error, final JSONObject json) {
        // Posted as one task, so success or failure always runs before finished, and both run on
        // the main thread.
        mMainHandler.post(() -> {
            if (succeeded) {
                // The cast is unchecked; result comes from the parser chosen for this call, and a
                // type that does not match would only fail inside the caller's success code.
                callback.success((T) result);
            } else {
                callback.failure(error, json);
            }
            // Runs after either branch; the workers count down their latches here.
            callback.finished();
        });
    }

    private static JSONObject jsonObjectOrNull(String text) {
        try {
            // Text that is not a JSON object, such as an HTML page, an empty body or a JSON array,
            // gives null.
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        // The application context yields the same file whichever component calls, and MODE_PRIVATE
        // keeps it to this app.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    // endregion

    /**
     * The JSON:API-style ("Graphiti") client. Parameters go verbatim into the query of a GET and
     * into the form body of a POST (fields[...], filter[...], include, page[size], sort). The
     * answer ({"data": ...}) is read with Gson into the given type.
     */
    public static class GraphitiApi {

        /**
         * Built on the first getGson call and shared by every Graphiti call and by the Graphiti
         * overload of getBooking.
         */
        private static Gson sGson;

        /**
         * snake_case names, times from ISO 8601 text, enums by their wire string (toString), so
         * the sdk models inside Graphiti models read the same JSON as with Jackson.
         */
        static synchronized Gson getGson() {
            // Synchronized lazy creation, so concurrent first calls still build one instance.
            if (sGson == null) {
                // Calendar text is parsed and written by the shared Jackson mapper, so both
                // libraries agree on its form. The hierarchy adapter also covers subclasses such
                // as GregorianCalendar, and Date is only read, never written, by its own adapter.
                sGson = new GsonBuilder()
                        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                        .registerTypeHierarchyAdapter(Calendar.class, (JsonDeserializer<Calendar>) (json, type, context) ->
                                getObjectMapper().convertValue(json.getAsString(), Calendar.class))
                        .registerTypeHierarchyAdapter(Calendar.class, (JsonSerializer<Calendar>) (src, type, context) ->
                                new JsonPrimitive(getObjectMapper().convertValue(src, String.class)))
                        .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) ->
                                getObjectMapper().convertValue(json.getAsString(), Date.class))
                        .registerTypeAdapterFactory(new WireEnumAdapterFactory())
                        .create();
            }
            return sGson;
        }

        /**
         * params must be non-null, because its entries are iterated; an empty map sends no query
         * at all.
         */
        public <T> void getGraphitiCallResults(Context context, Type classType, List<String> pathSegments, HashMap<String, Object> params, Callback<T> callback) {
            // Uses the singleton's address, headers and client, so init must have run before.
            Api api = getInstance();
            HttpUrl.Builder url = api.url("api/graphiti", pathSegments);
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // For example, "page[size]" with 20 and "include" with ["car", "user"] give
                // page[size]=20 and include=car,user, the list joined by toQueryValue.
                url.addQueryParameter(entry.getKey(), toQueryValue(entry.getValue()));
            }
            // Gson reads into classType, which can be a parameterized Type, such as a list type
            // taken from a TypeToken.
            api.execute(api.request("GET", url.build(), null), body -> getGson().fromJson(body, classType), callback);
        }

        public <T> void postGraphitiCallResults(Context context, Type classType, List<String> pathSegments, HashMap<String, Object> params, Callback<T> callback) {
            Api api = getInstance();
            // Form-encoded rather than JSON, unlike REST POSTs; every value becomes text through
            // toQueryValue.
            FormBody.Builder body = new FormBody.Builder();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                body.add(entry.getKey(), toQueryValue(entry.getValue()));
            }
            api.execute(api.request("POST", api.url("api/graphiti", pathSegments).build(), body.build()),
                    answer -> getGson().fromJson(answer, classType), callback);
        }

        public <T> void deleteGraphitiCallResults(Context context, Type classType, String resource, Object id, Callback<T> callback) {
            Api api = getInstance();
            List<String> path = new ArrayList<>();
            path.add(resource);
            // The id goes through String.valueOf, so Integer 5 and String "5" give the same path
            // resource/5.
            path.add(String.valueOf(id));
            // The answer of a delete is still parsed with Gson into classType; an empty body
            // becomes "{}".
            api.execute(api.request("DELETE", api.url("api/graphiti", path).build(), null), body -> getGson().fromJson(body, classType), callback);
        }

        /**
         * Reads an enum by its wire string, falling back to the constant name in any case.
         */
        private static class WireEnumAdapterFactory implements TypeAdapterFactory {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public <E> TypeAdapter<E> create(Gson gson, TypeToken<E> typeToken) {
                final Class<? super E> rawType = typeToken.getRawType();
                // Returning null lets Gson use its other adapters for every non-enum type and for
                // Enum itself.
                if (!Enum.class.isAssignableFrom(rawType) || rawType == Enum.class) {
                    return null;
                }
                // A constant with its own body is an anonymous subclass; its superclass is the
                // enum whose constants are searched.
                final Class<?> enumClass = rawType.isEnum() ? rawType : rawType.getSuperclass();
                return new TypeAdapter<E>() {
                    @Override
                    public void write(JsonWriter out, E value) throws IOException {
                        if (value == null) {
                            out.nullValue();
                        } else {
                            // Writes toString, the wire string, not name().
                            out.value(value.toString());
                        }
                    }

                    @Override
                    public E read(JsonReader in) throws IOException {
                        if (in.peek() == JsonToken.NULL) {
                            in.nextNull();
                            return null;
                        }
                        String text = in.nextString();
                        for (Object constant : enumClass.getEnumConstants()) {
                            // For example, for a constant named IN_PROGRESS whose toString is
                            // "in_progress", "in_progress" matches by toString exactly and
                            // "In_Progress" by name ignoring case.
                            if (constant.toString().equals(text) || ((Enum) constant).name().equalsIgnoreCase(text)) {
                                return (E) constant;
                            }
                        }
                        // Unknown text gives null rather than an exception, so the rest of the
                        // answer is still read.
                        return null;
                    }
                };
            }
        }
    }

    // region Parameter builders

    /**
     * The parameters a caller set, by their wire names; unset ones are not sent.
     */
    abstract static class Params {
        /**
         * A LinkedHashMap keeps setter order in the query and in the JSON body; setting a key
         * twice keeps its first position with the last value.
         */
        final Map<String, Object> mValues = new LinkedHashMap<>();

        void put(String key, Object value) {
            // A null value is stored too, so the key is still sent; in a JSON body it appears as
            // null.
            mValues.put(key, value);
        }
    }
    /**
     * Sends {"code": ...} in the POST body of coupons/wallet.
     */
    public static class ParamsForAddCouponToWalletBuilder extends Params {
        public ParamsForAddCouponToWalletBuilder setCode(String code) {
            put("code", code);
            return this;
        }
    }

    public static class ParamsForBuyCouponCodeBuilder extends Params {
        public ParamsForBuyCouponCodeBuilder setTermsAcceptance(Boolean termsAcceptance) {
            // Boolean rather than boolean, so only a called setter puts the key; an unset flag is
            // not sent at all.
            put("terms_acceptance", termsAcceptance);
            return this;
        }

        public ParamsForBuyCouponCodeBuilder setPayinSourceId(Integer payinSourceId) {
            put("payin_source_id", payinSourceId);
            return this;
        }
    }

    public static class ParamsForCancelBookingBuilder extends Params {
        public ParamsForCancelBookingBuilder setConfirmation(Boolean confirmation) {
            put("confirmation", confirmation);
            return this;
        }
    }

    public static class ParamsForCloseCarBuilder extends Params {
        public ParamsForCloseCarBuilder setIgnoreReturnRequirements(Boolean ignoreReturnRequirements) {
            put("ignore_return_requirements", ignoreReturnRequirements);
            return this;
        }

        public ParamsForCloseCarBuilder setClientLat(Float clientLat) {
            // Coordinates go as JSON numbers in the POST body of bookings/{id}/close.
            put("client_lat", clientLat);
            return this;
        }

        public ParamsForCloseCarBuilder setClientLng(Float clientLng) {
            put("client_lng", clientLng);
            return this;
        }

        public ParamsForCloseCarBuilder setClientMileage(Float clientMileage) {
            put("client_mileage", clientMileage);
            return this;
        }
    }

    public static class ParamsForCreateBookingBuilder extends Params {
        public ParamsForCreateBookingBuilder setCarId(Integer carId) {
            put("car_id", carId);
            return this;
        }

        public ParamsForCreateBookingBuilder setFrom(Calendar from) {
            // In the POST body the Calendar is written by the shared ObjectMapper.
            put("from", from);
            return this;
        }

        public ParamsForCreateBookingBuilder setUntil(Calendar until) {
            put("until", until);
            return this;
        }

        public ParamsForCreateBookingBuilder setIsPrivate(Boolean isPrivate) {
            put("is_private", isPrivate);
            return this;
        }

        public ParamsForCreateBookingBuilder setBookableExtraIds(List<Integer> bookableExtraIds) {
            // In a JSON body the list stays a JSON array; only query parameters join it with
            // commas.
            put("bookable_extra_ids", bookableExtraIds);
            return this;
        }

        public ParamsForCreateBookingBuilder setPlannedDistance(Float plannedDistance) {
            put("planned_distance", plannedDistance);
            return this;
        }

        public ParamsForCreateBookingBuilder setCouponCode(String couponCode) {
            put("coupon_code", couponCode);
            return this;
        }

        public ParamsForCreateBookingBuilder setCostCenterId(Integer costCenterId) {
            put("cost_center_id", costCenterId);
            return this;
        }

        public ParamsForCreateBookingBuilder setCustomerReference(String customerReference) {
            put("customer_reference", customerReference);
            return this;
        }

        public ParamsForCreateBookingBuilder setTermsAcceptance(Boolean termsAcceptance) {
            put("terms_acceptance", termsAcceptance);
            return this;
        }

        public ParamsForCreateBookingBuilder setPayinSourceId(Integer payinSourceId) {
            put("payin_source_id", payinSourceId);
            return this;
        }

        public ParamsForCreateBookingBuilder setTakeoverBookingId(Integer takeoverBookingId) {
            put("takeover_booking_id", takeoverBookingId);
            return this;
        }
    }

    public static class ParamsForCreateDamagesForBookingBuilder extends Params {
        public ParamsForCreateDamagesForBookingBuilder setKind(EnumDamageKind kind) {
            // The enum is handed to Jackson as it is; its JSON form is whatever the shared mapper
            // writes for that enum.
            put("kind", kind);
            return this;
        }

        public ParamsForCreateDamagesForBookingBuilder setLocationId(Integer locationId) {
            put("location_id", locationId);
            return this;
        }

        public ParamsForCreateDamagesForBookingBuilder setDescription(String description) {
            put("description", description);
            return this;
        }

        public ParamsForCreateDamagesForBookingBuilder setReportedAt(Calendar reportedAt) {
            put("reported_at", reportedAt);
            return this;
        }
    }

    public static class ParamsForCreateFeedbackBuilder extends Params {
        public ParamsForCreateFeedbackBuilder setAppVersion(String appVersion) {
            put("app_version", appVersion);
            return this;
        }

        public ParamsForCreateFeedbackBuilder setOs(EnumOperatingSystem os) {
            // Handed to Jackson as an enum value inside the feedback body.
            put("os", os);
            return this;
        }

        public ParamsForCreateFeedbackBuilder setScope(String scope) {
            put("scope", scope);
            return this;
        }

        public ParamsForCreateFeedbackBuilder setMessage(String message) {
            put("message", message);
            return this;
        }
    }

    public static class ParamsForCreateWebLoginUrlBuilder extends Params {
        public ParamsForCreateWebLoginUrlBuilder setRedirect(String redirect) {
            put("redirect", redirect);
            return this;
        }
    }

    public static class ParamsForGetBookingsBuilder extends Params {
        public ParamsForGetBookingsBuilder setScope(EnumBookingScope scope) {
            // In the query the scope becomes text through toQueryValue and the shared mapper.
            put("scope", scope);
            return this;
        }

        public ParamsForGetBookingsBuilder setIgnoreTeamScope(Boolean ignoreTeamScope) {
            put("ignore_team_scope", ignoreTeamScope);
            return this;
        }

        public ParamsForGetBookingsBuilder setPage(Integer page) {
            // A query parameter; with no setPage call the key is absent.
            put("page", page);
            return this;
        }
    }

    public static class ParamsForGetBuyableCouponsBuilder extends Params {
        public ParamsForGetBuyableCouponsBuilder setPage(Integer page) {
            put("page", page);
            return this;
        }
    }

    public static class ParamsForGetCarsBuilder extends Params {
        public ParamsForGetCarsBuilder setFrom(Calendar from) {
            put("from", from);
            return this;
        }

        public ParamsForGetCarsBuilder setUntil(Calendar until) {
            put("until", until);
            return this;
        }

        public ParamsForGetCarsBuilder setIsPrivate(Boolean isPrivate) {
            put("is_private", isPrivate);
            return this;
        }

        public ParamsForGetCarsBuilder setPlannedDistance(Integer plannedDistance) {
            // Integer here but Float in the booking and pricing builders, and the query text
            // follows the Java type: Float 12.0 gives "12.0", Integer 12 gives "12".
            put("planned_distance", plannedDistance);
            return this;
        }

        public ParamsForGetCarsBuilder setLat(Float lat) {
            // For example, 52.52f gives lat=52.52 in the query.
            put("lat", lat);
            return this;
        }

        public ParamsForGetCarsBuilder setLng(Float lng) {
            put("lng", lng);
            return this;
        }

        public ParamsForGetCarsBuilder setParkingId(Integer parkingId) {
            put("parking_id", parkingId);
            return this;
        }

        public ParamsForGetCarsBuilder setVehicleCategoryIds(List<Integer> vehicleCategoryIds) {
            // For example, [3, 5] gives vehicle_category_ids=3,5.
            put("vehicle_category_ids", vehicleCategoryIds);
            return this;
        }

        public ParamsForGetCarsBuilder setCarFeatureIds(List<Integer> carFeatureIds) {
            put("car_feature_ids", carFeatureIds);
            return this;
        }

        public ParamsForGetCarsBuilder setIncludeUnavailableCars(Boolean includeUnavailableCars) {
            put("include_unavailable_cars", includeUnavailableCars);
            return this;
        }

        public ParamsForGetCarsBuilder setOrder(EnumCarsOrder order) {
            // The order enum becomes query text through toQueryValue.
            put("order", order);
            return this;
        }

        public ParamsForGetCarsBuilder setPage(Integer page) {
            put("page", page);
            return this;
        }
    }

    public static class ParamsForGetCarAvailabilityBuilder extends Params {
        public ParamsForGetCarAvailabilityBuilder setIsPrivate(Boolean isPrivate) {
            put("is_private", isPrivate);
            return this;
        }

        public ParamsForGetCarAvailabilityBuilder setPage(Integer page) {
            put("page", page);
            return this;
        }
    }

    public static class ParamsForGetChargingStationsBuilder extends Params {
        public ParamsForGetChargingStationsBuilder setLat(Float lat) {
            put("lat", lat);
            return this;
        }

        public ParamsForGetChargingStationsBuilder setLng(Float lng) {
            put("lng", lng);
            return this;
        }

        public ParamsForGetChargingStationsBuilder setCarId(Integer carId) {
            put("car_id", carId);
            return this;
        }

        public ParamsForGetChargingStationsBuilder setPage(Integer page) {
            put("page", page);
            return this;
        }
    }

    public static class ParamsForGetDriversLogsBuilder extends Params {
        public ParamsForGetDriversLogsBuilder setPage(Integer page) {
            put("page", page);
            return this;
        }
    }

    public static class ParamsForGetCarBuilder extends Params {
        public ParamsForGetCarBuilder setFrom(Calendar from) {
            put("from", from);
            // A GET parameter, so the Calendar becomes query text through toQueryValue.
            return this;
        }

        public ParamsForGetCarBuilder setUntil(Calendar until) {
            put("until", until);
            return this;
        }

        public ParamsForGetCarBuilder setIsPrivate(Boolean isPrivate) {
            put("is_private", isPrivate);
            return this;
        }

        public ParamsForGetCarBuilder setIncludeUnavailableCars(Boolean includeUnavailableCars) {
            put("include_unavailable_cars", includeUnavailableCars);
            return this;
        }

        public ParamsForGetCarBuilder setIncludeNextAvailableSlot(Boolean includeNextAvailableSlot) {
            put("include_next_available_slot", includeNextAvailableSlot);
            return this;
        }
    }

    public static class ParamsForGetCarPricingBuilder extends Params {
        public ParamsForGetCarPricingBuilder setFrom(Calendar from) {
            put("from", from);
            return this;
        }

        public ParamsForGetCarPricingBuilder setUntil(Calendar until) {
            put("until", until);
            return this;
        }

        public ParamsForGetCarPricingBuilder setIsPrivate(Boolean isPrivate) {
            put("is_private", isPrivate);
            return this;
        }

        public ParamsForGetCarPricingBuilder setBookableExtraIds(List<Integer> bookableExtraIds) {
            put("bookable_extra_ids", bookableExtraIds);
            return this;
        }

        public ParamsForGetCarPricingBuilder setCouponCode(String couponCode) {
            put("coupon_code", couponCode);
            return this;
        }

        public ParamsForGetCarPricingBuilder setPlannedDistance(Float plannedDistance) {
            put("planned_distance", plannedDistance);
            return this;
        }

        public ParamsForGetCarPricingBuilder setAutoApplyCoupon(Boolean autoApplyCoupon) {
            // Sent as the query text true or false.
            put("auto_apply_coupon", autoApplyCoupon);
            return this;
        }
    }

    public static class ParamsForGetCarTariffBuilder extends Params {
        public ParamsForGetCarTariffBuilder setIsPrivate(Boolean isPrivate) {
            put("is_private", isPrivate);
            return this;
        }
    }

    public static class ParamsForGetCarpoolBuilder extends Params {
        public ParamsForGetCarpoolBuilder setLat(Float lat) {
            put("lat", lat);
            return this;
        }

        public ParamsForGetCarpoolBuilder setLng(Float lng) {
            put("lng", lng);
            return this;
        }
    }

    public static class ParamsForGetCarpoolsBuilder extends Params {
        public ParamsForGetCarpoolsBuilder setPage(Integer page) {
            put("page", page);
            return this;
        }

        public ParamsForGetCarpoolsBuilder setPublicMode(Boolean publicMode) {
            put("public_mode", publicMode);
            return this;
        }

        public ParamsForGetCarpoolsBuilder setLat(Float lat) {
            put("lat", lat);
            return this;
        }

        public ParamsForGetCarpoolsBuilder setLng(Float lng) {
            put("lng", lng);
            return this;
        }
    }

    public static class ParamsForIntermediateLockBuilder extends Params {
        public ParamsForIntermediateLockBuilder setClientLat(Float clientLat) {
            put("client_lat", clientLat);
            return this;
        }

        public ParamsForIntermediateLockBuilder setClientLng(Float clientLng) {
            put("client_lng", clientLng);
            return this;
        }
    }

    public static class ParamsForIntermediateUnlockBuilder extends Params {
        public ParamsForIntermediateUnlockBuilder setClientLat(Float clientLat) {
            put("client_lat", clientLat);
            return this;
        }

        public ParamsForIntermediateUnlockBuilder setClientLng(Float clientLng) {
            put("client_lng", clientLng);
            return this;
        }

        public ParamsForIntermediateUnlockBuilder setClientNearVehicle(EnumNearVehicleState clientNearVehicle) {
            // Goes into the JSON body of the unlock POST as an enum value.
            put("client_near_vehicle", clientNearVehicle);
            return this;
        }
    }

    public static class ParamsForOpenCarBuilder extends Params {
        public ParamsForOpenCarBuilder setClientLat(Float clientLat) {
            put("client_lat", clientLat);
            return this;
        }

        public ParamsForOpenCarBuilder setClientLng(Float clientLng) {
            put("client_lng", clientLng);
            return this;
        }

        public ParamsForOpenCarBuilder setClientNearVehicle(EnumNearVehicleState clientNearVehicle) {
            put("client_near_vehicle", clientNearVehicle);
            return this;
        }

        public ParamsForOpenCarBuilder setClientMileage(Float clientMileage) {
            // Sent together with the position in the POST body of bookings/{id}/open.
            put("client_mileage", clientMileage);
            return this;
        }
    }

    public static class ParamsForRequestCarpoolAccessBuilder extends Params {
        public ParamsForRequestCarpoolAccessBuilder setMessage(String message) {
            put("message", message);
            return this;
        }

        public ParamsForRequestCarpoolAccessBuilder setLat(Float lat) {
            put("lat", lat);
            return this;
        }

        public ParamsForRequestCarpoolAccessBuilder setLng(Float lng) {
            put("lng", lng);
            return this;
        }

        public ParamsForRequestCarpoolAccessBuilder setAddress(String address) {
            put("address", address);
            return this;
        }

        public ParamsForRequestCarpoolAccessBuilder setTripDate(Calendar tripDate) {
            // The Calendar goes into the JSON body of carpools/{id}/join_requests.
            put("trip_date", tripDate);
            return this;
        }
    }

    public static class ParamsForSearchTeamsBuilder extends Params {
        public ParamsForSearchTeamsBuilder setPage(Integer page) {
            put("page", page);
            return this;
        }

        public ParamsForSearchTeamsBuilder setLat(Float lat) {
            put("lat", lat);
            return this;
        }

        public ParamsForSearchTeamsBuilder setLng(Float lng) {
            put("lng", lng);
            return this;
        }

        public ParamsForSearchTeamsBuilder setNeLat(Float neLat) {
            put("ne_lat", neLat);
            return this;
        }

        public ParamsForSearchTeamsBuilder setNeLng(Float neLng) {
            put("ne_lng", neLng);
            return this;
        }

        public ParamsForSearchTeamsBuilder setSwLat(Float swLat) {
            put("sw_lat", swLat);
            return this;
        }

        public ParamsForSearchTeamsBuilder setSwLng(Float swLng) {
            put("sw_lng", swLng);
            return this;
        }
    }

    public static class ParamsForSignInBuilder extends Params {
        public ParamsForSignInBuilder setEmail(String email) {
            // A POST, so the credentials travel in the JSON body of auth/sign_in, not in the
            // query.
            put("email", email);
            return this;
        }

        public ParamsForSignInBuilder setPassword(String password) {
            put("password", password);
            return this;
        }
    }

    public static class ParamsForUpdateAccountBuilder extends Params {
        public ParamsForUpdateAccountBuilder setEmail(String email) {
            put("email", email);
            return this;
        }

        public ParamsForUpdateAccountBuilder setFirstName(String firstName) {
            put("first_name", firstName);
            return this;
        }

        public ParamsForUpdateAccountBuilder setLastName(String lastName) {
            put("last_name", lastName);
            return this;
        }

        public ParamsForUpdateAccountBuilder setMobileNumber(String mobileNumber) {
            put("mobile_number", mobileNumber);
            return this;
        }

        public ParamsForUpdateAccountBuilder setLicenseNumber(String licenseNumber) {
            put("license_number", licenseNumber);
            return this;
        }

        public ParamsForUpdateAccountBuilder setRequestOrKeepNewsletterSubscription(Boolean requestOrKeepNewsletterSubscription) {
            put("request_or_keep_newsletter_subscription", requestOrKeepNewsletterSubscription);
            return this;
        }

        public ParamsForUpdateAccountBuilder setDisableTracking(Boolean disableTracking) {
            put("disable_tracking", disableTracking);
            return this;
        }
    }

    public static class ParamsForUpdateBookingBuilder extends Params {
        public ParamsForUpdateBookingBuilder setFrom(Calendar from) {
            put("from", from);
            return this;
        }

        public ParamsForUpdateBookingBuilder setUntil(Calendar until) {
            put("until", until);
            return this;
        }
    }

    /** The options the driver sets; a new carpool also gets its direction (ParamsForCreateCarpoolBuilder). */
    public static class ParamsForUpdateCarpoolBuilder extends Params {
        public ParamsForUpdateCarpoolBuilder setSearchActivated(Boolean searchActivated) {
            put("search_activated", searchActivated);
            return this;
        }

        public ParamsForUpdateCarpoolBuilder setHomeAddress(String homeAddress) {
            put("home_address", homeAddress);
            return this;
        }

        public ParamsForUpdateCarpoolBuilder setDays(CarpoolDays days) {
            // The CarpoolDays object is written by Jackson as nested JSON.
            put("days", days);
            return this;
        }

        /** "HH:mm": the arrival at work on the way there, the departure on the way back. */
        public ParamsForUpdateCarpoolBuilder setTime(String time) {
            put("time", time);
            return this;
        }

        public ParamsForUpdateCarpoolBuilder setTotalSeats(Integer totalSeats) {
            put("total_seats", totalSeats);
            return this;
        }
    }

    /**
     * Extends the update builder, so a new carpool takes every update field plus direction. The
     * inherited setters return ParamsForUpdateCarpoolBuilder, so setDirection must come first in a
     * chain.
     */
    public static class ParamsForCreateCarpoolBuilder extends ParamsForUpdateCarpoolBuilder {
        public ParamsForCreateCarpoolBuilder setDirection(EnumCarpoolDirection direction) {
            put("direction", direction);
            return this;
        }
    }

    public static class ParamsForUpdateCarpoolMembershipBuilder extends Params {
        public ParamsForUpdateCarpoolMembershipBuilder setRole(EnumCarpoolUserRole role) {
            // Sent as an enum in the PATCH body of carpools/{id}/users/{userId}.
            put("role", role);
            return this;
        }
    }

    public static class ParamsForUpdateCarpoolSettingsBuilder extends Params {
        public ParamsForUpdateCarpoolSettingsBuilder setAcceptedTerms(Boolean acceptedTerms) {
            put("accepted_terms", acceptedTerms);
            return this;
        }

        public ParamsForUpdateCarpoolSettingsBuilder setActivatedBonusProgramm(Boolean activatedBonusProgramm) {
            put("activated_bonus_programm", activatedBonusProgramm);
            return this;
        }
    }

    public static class ParamsForUpdateCarpoolTripBuilder extends Params {
        public ParamsForUpdateCarpoolTripBuilder setState(EnumCarpoolTripState state) {
            // The state enum and participate share one PATCH body for
            // carpools/{id}/trips/{tripId}.
            put("state", state);
            return this;
        }

        public ParamsForUpdateCarpoolTripBuilder setParticipate(Boolean participate) {
            put("participate", participate);
            return this;
        }
    }

    public static class ParamsForReplayCarStateBuilder extends Params {
        public ParamsForReplayCarStateBuilder setBookingId(Integer bookingId) {
            // ReplayCarStateWorker passes null when there is no booking; null is still stored and
            // sent as JSON null.
            put("booking_id", bookingId);
            return this;
        }

        public ParamsForReplayCarStateBuilder setTimestamp(Calendar timestamp) {
            // The time the state was read, not the time of sending.
            put("timestamp", timestamp);
            return this;
        }

        public ParamsForReplayCarStateBuilder setReplayReason(EnumReplayReason replayReason) {
            put("replay_reason", replayReason);
            return this;
        }

        public ParamsForReplayCarStateBuilder setReplaySecret(String replaySecret) {
            put("replay_secret", replaySecret);
            return this;
        }

        public ParamsForReplayCarStateBuilder setCarState(CarState carState) {
            // The CarState object is written by Jackson as nested JSON.
            put("car_state", carState);
            return this;
        }
    }

    public static class ParamsForUpdateCleannessBuilder extends Params {
        public ParamsForUpdateCleannessBuilder setCleanness(EnumCleanness cleanness) {
            // Sent as an enum in the PATCH body of bookings/{id}/cleanness.
            put("cleanness", cleanness);
            return this;
        }
    }

    public static class ParamsForUpdateCustomerBuilder extends Params {
        public ParamsForUpdateCustomerBuilder setEmail(String email) {
            put("email", email);
            return this;
        }

        public ParamsForUpdateCustomerBuilder setStreet(String street) {
            put("street", street);
            return this;
        }

        public ParamsForUpdateCustomerBuilder setHouseNumber(String houseNumber) {
            put("house_number", houseNumber);
            return this;
        }

        public ParamsForUpdateCustomerBuilder setPostalCode(String postalCode) {
            put("postal_code", postalCode);
            return this;
        }

        public ParamsForUpdateCustomerBuilder setTown(String town) {
            put("town", town);
            return this;
        }

        public ParamsForUpdateCustomerBuilder setCountry(String country) {
            put("country", country);
            return this;
        }

        public ParamsForUpdateCustomerBuilder setAddressAddition(String addressAddition) {
            put("address_addition", addressAddition);
            return this;
        }

        public ParamsForUpdateCustomerBuilder setBirthday(Date birthday) {
            // A Date rather than a Calendar; the shared ObjectMapper writes it in the PATCH body.
            put("birthday", birthday);
            return this;
        }
    }

    public static class ParamsForUpdateDriversLogBuilder extends Params {
        public ParamsForUpdateDriversLogBuilder setKind(EnumDriversLogKind kind) {
            // The kind enum and the purpose text go in one PATCH body.
            put("kind", kind);
            return this;
        }

        public ParamsForUpdateDriversLogBuilder setPurpose(String purpose) {
            put("purpose", purpose);
            return this;
        }
    }

    public static class ParamsForUpdatePayinSourceBuilder extends Params {
        public ParamsForUpdatePayinSourceBuilder setIsPrimary(Boolean isPrimary) {
            // The only field of the PATCH to payin_sources/{id}.
            put("is_primary", isPrimary);
            return this;
        }
    }

    /**
     * Setters return nothing here, because Kotlin callers use property syntax (builder.page = 2).
     */
    public static class ParamsForGetCouponsInWalletBuilder extends Params {
        /**
         * Mirrors that back the getters, so Kotlin code can read builder.page as well as set it.
         */
        private int mPage;
        private boolean mIgnoreTeamScope;

        public int getPage() {
            return mPage;
        }

        public void setPage(int page) {
            mPage = page;
            // getPage returns 0 both when setPage never ran and after setPage(0), but only the
            // latter sends page=0.
            put("page", page);
        }

        public boolean isIgnoreTeamScope() {
            return mIgnoreTeamScope;
        }

        public void setIgnoreTeamScope(boolean ignoreTeamScope) {
            mIgnoreTeamScope = ignoreTeamScope;
            // Like page, false is sent only after the setter ran, although the getter reads false
            // either way.
            put("ignore_team_scope", ignoreTeamScope);
        }
    }

    /**
     * Setters return nothing here, because Kotlin callers use property syntax
     * (builder.includeUnavailable = true).
     */
    public static class ParamsForGetPayinSourcesBuilder extends Params {
        /**
         * Backs the getter that gives Kotlin the includeUnavailable property; null until the
         * setter runs.
         */
        private Boolean mIncludeUnavailable;

        public void setPage(int page) {
            // There is no getter, so Kotlin callers cannot use property syntax for page and call
            // setPage(2) instead.
            put("page", page);
        }

        public Boolean getIncludeUnavailable() {
            return mIncludeUnavailable;
        }

        public void setIncludeUnavailable(Boolean includeUnavailable) {
            mIncludeUnavailable = includeUnavailable;
            put("include_unavailable", includeUnavailable);
        }
    }

    /**
     * Not a Params subclass: upload reads mFile directly and sends no other fields.
     */
    public static class ParamsForAddImageToDamageBuilder {
        private File mFile;

        /**
         * Fails at once for a missing file rather than with a broken upload later.
         */
        public ParamsForAddImageToDamageBuilder setFile(File file) throws FileNotFoundException {
            // isFile is false for a directory as well as for a missing path; both throw with the
            // path as message.
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            mFile = file;
            return this;
        }
    }

    public static class ParamsForUploadDeviceLogfileBuilder {
        private File mLogfile;

        /**
         * Fails at once for a missing file rather than with a broken upload later.
         */
        public ParamsForUploadDeviceLogfileBuilder setLogfile(File logfile) throws FileNotFoundException {
            // The same check as for damage images: a directory or a missing path throws before any
            // upload starts.
            if (!logfile.isFile()) {
                throw new FileNotFoundException(logfile.getPath());
            }
            mLogfile = logfile;
            return this;
        }
    }

    // endregion
}
