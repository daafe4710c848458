/*
 * Sends usage, screen, error, vehicle-communication and e-commerce data to two back ends through
 * static methods: Firebase Analytics and a Google Analytics tracker. initialize must run first,
 * because it creates the shared GoogleAnalytics instance that getAnalyticsTracker builds its
 * tracker from. It then applies the current user's opt-out flag and pushes user fields. Public
 * methods build either a Google Analytics hit (EventBuilder or ScreenViewBuilder, often carrying
 * Product, ProductAction or Promotion data) and send it through logAnalyticsEvent, or a Bundle
 * sent through logFirebaseEvent. updateUserData reads the user id, team id and Bluetooth state
 * from the Api singleton and the device, and stores them on both back ends so later hits carry
 * them.
 */
package de.torralix.fleetbutler.helper;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.android.gms.analytics.ecommerce.Promotion;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.models.Booking;
import de.torralix.fleetbutler_sdk.models.Car;
import de.torralix.fleetbutler_sdk.models.Team;
import de.torralix.fleetbutler_sdk.models.User;
import de.torralix.inverscontrol.BluetoothConnectService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * Every method is static and the only shared state is the two static fields holding the analytics
 * singleton and tracker, so any caller with a Context can use it without an instance.
 */
public class AnalyticsHelper {

    public static final String EVENT_NAME_NEW_BOOKING = "new_booking";
    public static final String EVENT_NAME_ACTIVE_BOOKING = "active_booking";
    public static final String EVENT_CLICK_ADD_SHARING_OFFER = "click_add_sharing_offer";
    public static final String EVENT_CLICK_ADD_TEAM = "click_add_team";
    public static final String EVENT_SESSION_STARTED = "session_start";
    public static final String EVENT_SESSION_COMPLETED = "session_complete";
    public static final String EVENT_LOCK_BATTERY_LEVEL = "lock_battery_level";
    public static final String EVENT_FORCE_RETURN_BUTTON_SHOWN = "force_return_button_shown";
    public static final String EVENT_FORCE_RETURN_BUTTON_CLICKED = "force_return_button_clicked";
    public static final String EVENT_FORCE_RETURN_PARKING_SELECTED = "force_return_parking_selected";
    public static final String EVENT_FORCE_RETURN_NO_PARKING_SELECTED = "force_return_no_parking_selected";
    public static final String EVENT_INVITE_FRIENDS_CLICKED = "invite_friends_clicked";

    static final String ERROR_CALL_SUPPORT = "error_call_support";
    public static final String ERROR_RENEW_TOKEN = "error_renew_token";
    static final String ERROR_NOT_AUTHENTICATED = "error_not_authenticated";
    public static final String ERROR_BIOMETRIC_MANIPULATION = "error_biometric_manipulation";
    static final String ERROR_COMPLETE_PROFILE = "error_complete_profile";
    static final String ERROR_NO_CONNECTION_TO_CAR_POSSIBLE = "error_no_connection_to_car_possible";
    public static final String EVENT_DASHBOARD_FRIENDS_REFERRAL_CLICKED = "dashboard_friends_referral_clicked";

    public static final String LOCAL_ERROR_CLASS = "local_error";

    /**
     * Custom dimension indexes for the tracker. updateUserData turns them into parameter keys by
     * appending them to "&cd", so DIMENSION_USER_ID 5 becomes "&cd5", while vehicleCommunication
     * passes DIMENSION_VEHICLE_ADAPTER to setCustomDimension.
     */
    private static final int DIMENSION_TEAM_ID = 1;
    private static final int DIMENSION_BLUETOOTH_LE_SUPPORTED = 2;
    private static final int DIMENSION_BLUETOOTH_ENABLED = 3;
    private static final int DIMENSION_VEHICLE_ADAPTER = 4;
    private static final int DIMENSION_USER_ID = 5;

    // region Enums
    public enum EnumAnalyticsEventCategory {
        /**
         * The text, not the constant name, is what reaches the tracker as the event category, so
         * SCREEN_EVENT is sent as "Screen Event".
         */
        SCREEN_EVENT ("Screen Event"),
        SESSION ("session");

        private final String text;
        EnumAnalyticsEventCategory(String text) {
            this.text = text;
        }
        /**
         * Returning the label text lets analyticsEvent pass category.toString() straight to
         * setCategory.
         */
        @Override
        public String toString() {
            return text;
        }
    }
    // endregion

    // region Screen name constants
    public static final String SCREEN_NAME_ACCOUNT = "account";
    public static final String SCREEN_NAME_ADD_COUPON = "add_coupon";
    public static final String SCREEN_NAME_ADD_NEW_DAMAGE = "add_new_damage";
    public static final String SCREEN_NAME_AVAILABILITY_CALENDAR = "availability_calendar";
    public static final String SCREEN_NAME_BOOKING = "booking";
    public static final String SCREEN_NAME_BOOKING_ACTIONS = "booking_actions";
    public static final String SCREEN_NAME_BOOKING_NOTIFICATIONS = "booking_notifications";
    public static final String SCREEN_NAME_BOOKING_STARTED = "booking_started";
    public static final String SCREEN_NAME_BOOKING_STARTED_STEPS = "booking_started_steps";
    public static final String SCREEN_NAME_CAR_FEATURES = "car_features";
    public static final String SCREEN_NAME_CARPOOLING_SETTINGS = "carpooling_settings";
    public static final String SCREEN_NAME_CARPOOL_ANSWER_REQUEST = "carpool_answer_request";
    public static final String SCREEN_NAME_CARPOOL_DETAILS = "carpool_details";
    public static final String SCREEN_NAME_CARPOOL_JOIN_REQUEST = "carpool_join_request";
    public static final String SCREEN_NAME_CARPOOLS = "carpools";
    public static final String SCREEN_NAME_CARPOOL_TRIP_STOPS = "carpool_trip_stops";
    public static final String SCREEN_NAME_CARS_LIST = "cars_list";
    public static final String SCREEN_NAME_CARPOOL_OPTIONS = "carpool_options";
    public static final String SCREEN_NAME_COUPONS = "coupons";
    public static final String SCREEN_NAME_CREATE_DAMAGE = "create_damage";
    public static final String SCREEN_NAME_DAMAGE_DETAILS = "damage_details";
    public static final String SCREEN_NAME_DAMAGE_PROTOCOL = "damage_protocol";
    public static final String SCREEN_NAME_DAMAGES = "damages";
    public static final String SCREEN_NAME_DAMAGES_LIST = "damages_list";
    public static final String SCREEN_NAME_FAMILY_SHARING = "family_sharing";
    public static final String SCREEN_NAME_FAQ_DETAILS = "faq_details";
    public static final String SCREEN_NAME_FAQ_OVERVIEW = "faq_overview";
    public static final String SCREEN_NAME_FIND_CARPOOLS = "find_carpools";
    public static final String SCREEN_NAME_FREE_FLOATING_DASHBOARD = "free_floating_dashboard";
    public static final String SCREEN_NAME_GENERIC_INFO = "generic_info";
    public static final String SCREEN_NAME_HELP = "help";
    public static final String SCREEN_NAME_INTERMEDIATE_ACTION = "intermediate_action";
    public static final String SCREEN_NAME_INVITE_FAMILY_MEMBER = "invite_family_member";
    public static final String SCREEN_NAME_LIVE_MAP = "live_map";
    public static final String SCREEN_NAME_LOGIN = "login";
    public static final String SCREEN_NAME_MAP_BASED_DASHBOARD = "map_based_dashboard";
    public static final String SCREEN_NAME_MENU = "menu";
    public static final String SCREEN_NAME_MISSING_RETURN_REQUIREMENTS = "missing_return_requirements";
    public static final String SCREEN_NAME_MY_BOOKINGS = "my_bookings";
    public static final String SCREEN_NAME_ONBOARD_CARD = "onboard_card";
    public static final String SCREEN_NAME_ONBOARD_CARDS_SELECTION = "onboard_cards_selection";
    public static final String SCREEN_NAME_PAYMENT_CONFIGURATION = "payment_configuration";
    public static final String SCREEN_NAME_PRE_BOOKING = "pre_booking";
    public static final String SCREEN_NAME_PROBLEM_REPORT = "problem_report";
    public static final String SCREEN_NAME_RIDE_RATING = "ride_rating";
    public static final String SCREEN_NAME_SEARCH = "search";
    public static final String SCREEN_NAME_SEARCH_TEAMS = "search_teams";
    public static final String SCREEN_NAME_SERVICE_INSTRUCTIONS = "service_instructions";
    public static final String SCREEN_NAME_SHARING_OFFERS_MAP = "sharing_offers_map";
    public static final String SCREEN_NAME_STATION_BASED_DASHBOARD = "station_based_dashboard";
    public static final String SCREEN_NAME_STATION_BASED_MAP_DASHBOARD = "station_based_map_dashboard";
    public static final String SCREEN_NAME_STATION_FINDER = "station_finder";
    public static final String SCREEN_NAME_STATION_FINDER_LIST = "station_finder_list";
    public static final String SCREEN_NAME_STATION_FINDER_MAP = "station_finder_map";
    public static final String SCREEN_NAME_SUBMIT_PROBLEM = "submit_problem";
    public static final String SCREEN_NAME_TARIFFS = "tariffs";
    public static final String SCREEN_NAME_TEAM_SELECTION = "team_selection";
    public static final String SCREEN_NAME_WELCOME_DASHBOARD = "welcome_dashboard";
    public static final String SCREEN_NAME_SPLASHSCREEN = "splash_screen";
    public static final String SCREEN_NAME_LOCATION_PERMISSION = "location_permission";
    public static final String SCREEN_NAME_LOGIN_METHODS = "login_methods";
    public static final String SCREEN_NAME_USER_REAUTHENTICATION = "user_reauthentication";
    public static final String SCREEN_NAME_USER_PIN = "user_pin";
    public static final String SCREEN_NAME_FORGOT_PASSWORD = "forgot_password";
    public static final String SCREEN_NAME_APP_USER_NOTIFICATIONS = "app_user_notifications";
    public static final String SCREEN_NAME_APP_UPDATE = "app_update";
    public static final String SCREEN_NAME_APP_UPDATE_SUGGESTED = "app_update_suggested";
    public static final String SCREEN_NAME_APP_UPDATE_REQUIRED = "app_update_required";
    public static final String SCREEN_NAME_CLEANLINESS = "cleanliness";
    public static final String SCREEN_NAME_START_BOOKING = "start_booking";
    public static final String SCREEN_NAME_END_BOOKING = "end_booking";
    public static final String SCREEN_NAME_END_BOOKING_PUT_KEY_BACK = "end_booking_put_key_back";
    public static final String SCREEN_NAME_END_BOOKING_ENTER_PARKING_NUMBER = "end_booking_enter_parking_number";
    public static final String SCREEN_NAME_ATTACHMENTS = "attachments";
    public static final String SCREEN_NAME_PAY_IN_SOURCES = "pay_in_sources";
    public static final String SCREEN_NAME_ADD_NEW_PAY_IN_SOURCE = "add_new_pay_in_source";
    public static final String SCREEN_NAME_CONFIRM_PURCHASE = "confirm_purchase";
    public static final String SCREEN_NAME_DRIVERS_LOGS = "drivers_logs";
    public static final String SCREEN_NAME_GENERIC_INSTRUCTIONS = "generic_instructions";
    public static final String SCREEN_NAME_IMAGE_CAPTURE = "image_capture";
    public static final String SCREEN_NAME_DATE_RANGE_PICKER = "date_range_picker";
    public static final String SCREEN_NAME_DATE_TIME_PICKER = "date_time_picker";
    public static final String SCREEN_NAME_IMPRINT = "imprint";
    public static final String SCREEN_NAME_PRIVACY = "privacy";
    public static final String SCREEN_NAME_THIRD_PARTY_LICENSES = "third_party_licenses";
    public static final String SCREEN_NAME_RETURN_LOCATIONS = "return_locations";
    public static final String SCREEN_NAME_FORCE_END_INFO = "force_end_info";
    public static final String SCREEN_NAME_FORCE_END_DETAILS = "force_end_details";
    public static final String SCREEN_NAME_INSURANCE_DETAILS = "insurance_details";
    public static final String SCREEN_NAME_VEHICLE_FILTER_SETTINGS = "vehicle_filter_settings";
    public static final String SCREEN_NAME_MANUAL_LICENSE_VALIDATION = "manual_license_validation";
    public static final String SCREEN_NAME_DIGITAL_LICENSE_VALIDATION = "digital_license_validation";
    public static final String SCREEN_NAME_FRIENDS_REFERRAL = "friends_referral";
    public static final String SCREEN_NAME_GENERIC_ACTION_HINTS = "generic_action_hints";
    // endregion

    private static GoogleAnalytics sAnalytics;
    /**
     * Created lazily by getAnalyticsTracker and reused for every hit, so a screen name or user
     * field set on it stays attached to all hits that follow.
     */
    private static Tracker sTracker;

    /**
     * Must run before any method that reaches getAnalyticsTracker, which builds the tracker from
     * sAnalytics set here. Repeated calls create nothing new, since both objects are only made
     * when null. They do re-apply the opt-out flag and the user data, and with tracking enabled
     * each call sends another opt_in event.
     */
    public static void initialize(Context context) {
        // The application context is used so the long-lived singleton does not keep the passed
        // Activity alive.
        if (sAnalytics == null) sAnalytics = GoogleAnalytics.getInstance(context.getApplicationContext());

        // init tracking objects and tracking
        getAnalyticsTracker();
        getFirebaseTracker(context);

        // apply the user's tracking opt-out preference
        User user = Api.getInstance().getCurrentUser();
        // A missing user or a null flag counts as not disabled, which enables both back ends and
        // sends an opt_in event. A true flag sends opt_out first and then turns collection off.
        disableTracking(context, user != null && user.disableTracking != null ? user.disableTracking : false);

        updateUserData(context);
    }

    /**
     * Reads user and team from Api on each call, so it must be called again after login, logout or
     * a team change for the stored values to match. A missing user, team id or Bluetooth adapter
     * yields null rather than placeholder text.
     */
    public static void updateUserData(Context context) {
        User user = Api.getInstance().getCurrentUser();
        Team team = Api.getInstance().getSelectedTeam();
        String userId = (user != null && user.id != null ? String.valueOf(user.id) : null);
        String teamId = (team != null && team.id != null ? String.valueOf(team.id) : null);

        String bluetoothLEEnabled = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Stays null when the device reports no default adapter, while supportsBLE always produces
        // "true" or "false".
        if (adapter != null) bluetoothLEEnabled = String.valueOf(adapter.isEnabled());
        String bluetoothLESupported = String.valueOf(BluetoothConnectService.supportsBLE(context));

        FirebaseAnalytics analytics = getFirebaseTracker(context);
        {
            // The same id goes into Firebase's user id and into the custom_user_id property, so it
            // shows up in both places.
            analytics.setUserId(userId);
            analytics.setUserProperty("custom_user_id", userId);
            analytics.setUserProperty("application_id", "com.example.sharing");
            analytics.setUserProperty("team_id", teamId);
            analytics.setUserProperty("supports_ble", bluetoothLESupported);
            analytics.setUserProperty("bluetooth_enabled", bluetoothLEEnabled);
        }

        Tracker tracker = getAnalyticsTracker();
        {
            // Values set on the tracker persist, so every later hit carries the user id, the id
            // again as dimension 5, the team as dimension 1 and the Bluetooth flags as dimensions
            // 2 and 3.
            tracker.set("&uid", userId);
            tracker.set("&cd" + DIMENSION_USER_ID, userId);
            tracker.set("&cd" + DIMENSION_TEAM_ID, teamId);
            tracker.set("&cd" + DIMENSION_BLUETOOTH_LE_SUPPORTED, bluetoothLESupported);
            tracker.set("&cd" + DIMENSION_BLUETOOTH_ENABLED, bluetoothLEEnabled);
        }
    }

    /**
     * updateUserData runs first so that both login hits already carry the new user and team ids.
     */
    public static void login(Context context) {
        updateUserData(context);

        // firebase
        logFirebaseEvent(context, FirebaseAnalytics.Event.LOGIN);

        // google analytics
        logAnalyticsEvent(new HitBuilders.EventBuilder()
                .setCategory("Login")
                .setAction("Login")
                .build());
    }

    /**
     * The logout hits are sent before updateUserData, so they still carry the signed-out user's
     * id. The refresh that follows then stores whatever Api now reports, which is null when no
     * user is current.
     */
    public static void logout(Context context) {
        // firebase
        logFirebaseEvent(context, "logout");

        // google analytics
        logAnalyticsEvent(new HitBuilders.EventBuilder()
                .setCategory("Login")
                .setAction("Logout")
                .build());

        updateUserData(context);
    }

  /**
   * setScreenName is stored on the shared tracker. The screen-view hit and every later hit,
   * including the e-commerce hits from createBooking, confirmBooking and impressionEvent, report
   * this screen until another name is set. The context argument is not used.
   */
  private static void screen(Context context, String screenName) {
      // Set the screen name on the tracker
      getAnalyticsTracker().setScreenName(screenName);
      logAnalyticsEvent(new HitBuilders.ScreenViewBuilder().build());
  }

  /**
   * Fixes the category to "Screen Event" and leaves label and value optional, as in
   * analyticsEvent.
   */
  public static void screenEvent(Context context, String action, String label, Integer value) {
      analyticsEvent(context, EnumAnalyticsEventCategory.SCREEN_EVENT, action, label, value);
  }

  /**
   * Same as screenEvent but with the category "session".
   */
  public static void sessionEvent(Context context, String action, String label, Integer value) {
      analyticsEvent(context, EnumAnalyticsEventCategory.SESSION, action, label, value);
  }

  /**
   * A null label or value is left out of the hit, not sent empty. For example, screenEvent(ctx,
   * "analytics_status", "opt_in", null) sends category "Screen Event", action "analytics_status"
   * and label "opt_in", with no value.
   */
  private static void analyticsEvent(Context context, EnumAnalyticsEventCategory category, String action, String label, Integer value) {
      HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
              .setCategory(category.toString())
              .setAction(action);

      if(label != null) {
          eventBuilder.setLabel(label);
      }

      if(value != null) {
          eventBuilder.setValue(value);
      }

      logAnalyticsEvent(eventBuilder.build());
  }

  /**
   * Records the screen on both back ends: a custom_screen_view event with the screen-name
   * parameter plus setCurrentScreen on Firebase, and a screen view through screen() on the
   * tracker. An Activity is needed because setCurrentScreen takes one.
   */
  public static void trackCustomScreen(Activity activity, String screenName) {
      // firebase
      FirebaseAnalytics mFirebaseAnalytics = getFirebaseTracker(activity);
      Bundle firebaseBundle = new Bundle();
      firebaseBundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);

      mFirebaseAnalytics.logEvent("custom_screen_view", firebaseBundle);
      mFirebaseAnalytics.setCurrentScreen(activity, screenName, null /* class override */);

      // google analytics
      screen(activity, screenName);
  }

  /**
   * Same as the four-argument form, with no label.
   */
  public static void vehicleCommunication(Context context, Class communicationHelper, String action) {
      vehicleCommunication(context, communicationHelper, action, null);
  }

  /**
   * Sent as a non-interaction hit. The adapter dimension depends on the helper class, so
   * InversCarConnectionHelper.class gives dimension 4 "invers", DemoCarConnectionHelper.class
   * gives "demo", and any other class sends no dimension 4.
   */
  public static void vehicleCommunication(Context context, Class communicationHelper, String action, String label) {
      HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
              .setCategory("Vehicle Communication")
              .setAction(action)
              .setNonInteraction(true);

      // add dimension for vehicle adapter used (Invers or Demo)
      String import_source = null;
      // equals compares exact classes, so a subclass of either helper does not match and gets no
      // adapter dimension.
      if (InversCarConnectionHelper.class.equals(communicationHelper)) import_source = "invers";
      if (DemoCarConnectionHelper.class.equals(communicationHelper)) import_source = "demo";
      if (import_source != null) eventBuilder.setCustomDimension(DIMENSION_VEHICLE_ADAPTER, import_source);

      // add label if needed for additional information
      if(label != null) eventBuilder.setLabel(label);

      logAnalyticsEvent(eventBuilder.build());
  }

  /**
   * A null context returns without sending anything, even though the hit itself never uses the
   * context.
   */
  public static void error(Context context, String action) {
      if (context == null) return;
      error(context, action, null);
  }

  /**
   * Sends a non-interaction hit with the fixed category "Error" and the caller's action, plus a
   * label only when one is given.
   */
  public static void error(Context context, String action, String label) {
      if (context == null) return;
      HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
              .setCategory("Error")
              .setAction(action)
              .setNonInteraction(true);

      // add label
      if (label != null) eventBuilder.setLabel(label);

      logAnalyticsEvent(eventBuilder.build());
  }

  /**
   * Only Firebase receives search data. Null dates are left out of the bundle, and the boolean
   * travels as the text "is_private=true" or "is_private=false" in the search-term parameter.
   */
  public static void search(Context context, Calendar startDate, Calendar endDate, boolean isFromVehicleView) {
      // Built per call with Locale.US, so the four-digit year, two-digit month and two-digit day
      // use ASCII digits whatever the device locale. A local instance also keeps the
      // non-thread-safe formatter unshared.
      final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

      Bundle firebaseBundle = new Bundle();
      {
          if (startDate != null) firebaseBundle.putString(FirebaseAnalytics.Param.START_DATE, sdf.format(startDate.getTime()));
          if (endDate != null) firebaseBundle.putString(FirebaseAnalytics.Param.END_DATE, sdf.format(endDate.getTime()));

          firebaseBundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, "is_private=" + isFromVehicleView);
      }

      logFirebaseEvent(context, FirebaseAnalytics.Event.SEARCH, firebaseBundle);
  }

  /**
   * Sends the booking as a purchase transaction keyed by the booking id. Nothing is sent when the
   * booking, its id or its car is null. Revenue and coupon are added only when the pricing data
   * for them is present.
   */
  public static void createBooking(Context context, Booking booking) {
      if (booking == null || booking.id == null || booking.car == null) return;

      ProductAction p = new ProductAction(ProductAction.ACTION_PURCHASE)
              .setTransactionId(String.valueOf(booking.id));
      if (booking.pricing != null && booking.pricing.totalToPay != null && booking.pricing.totalToPay.cents != null) {
          // Converting to Double before dividing keeps the fraction: 1999 cents becomes 19.99, not
          // 19.
          p.setTransactionRevenue(Double.valueOf(booking.pricing.totalToPay.cents) / 100);
      }
      if (booking.pricing != null && booking.pricing.coupon != null) {
          // Set whenever a coupon object exists, even if its code is null.
          p.setTransactionCouponCode(booking.pricing.coupon.code);
      }

      // directly add the product and call the event
      HitBuilders.ScreenViewBuilder params = new HitBuilders.ScreenViewBuilder()
              .addProduct(bookingToProduct(booking))
              .setProductAction(p);

      // Goes out as a screen-view hit, so the purchase is attributed to the screen name last set
      // on the tracker.
      logAnalyticsEvent(params.build());
  }

  /**
   * Records checkout step 1 for the car's product data. It uses only the tracker, so initialize
   * must already have run.
   */
  public static void confirmBooking(Car car) {
      if (car == null) return;

      ProductAction p = new ProductAction(ProductAction.ACTION_CHECKOUT)
              .setCheckoutStep(1)
              .setCheckoutOptions("Booking confirmation");

      HitBuilders.ScreenViewBuilder params = new HitBuilders.ScreenViewBuilder()
              .addProduct(carToProduct(car))
              .setProductAction(p);

      logAnalyticsEvent(params.build());
  }

  /**
   * Nothing is sent unless the car, its model, the model name and its id are all present. The
   * promotion id is the selected team id and stays unset when no team is selected. With car id 42,
   * model name "M" and slot index 2, the creative is "42_M", the position "car_suggestion_slot2"
   * and the label "car_suggestion_slot2_M".
   */
  public static void promotionEvent(String title, Car car, int selectedSlotIndex, boolean isClick) {
      if (car == null || car.carModel == null || car.carModel.modelName == null || car.id == null) return;

      Promotion promotion = new Promotion();

      Team currentTeam = Api.getInstance().getSelectedTeam();
      if (currentTeam != null && currentTeam.id != null) {
          promotion.setId(Integer.toString(currentTeam.id));
      }

      promotion.setName(title); // in this case name = title

      String creative = car.id + "_" + car.carModel.modelName;
      promotion.setCreative(creative);

      String slot = "car_suggestion_slot" + selectedSlotIndex;
      promotion.setPosition(slot);

      HitBuilders.EventBuilder params = new HitBuilders.EventBuilder()
              .addPromotion(promotion)
              .setCategory("Screen Event")
              .setAction("click_car_suggestion")
              .setLabel(slot + "_" + car.carModel.modelName);

      // also track the click if wanted
      if (isClick) {
          // Without isClick the hit carries the promotion with no promotion action set.
          params.setPromotionAction(Promotion.ACTION_CLICK);
      }

      logAnalyticsEvent(params.build());
  }

  /**
   * Sends a product-detail view of the car as a screen-view hit, attributed to the current tracker
   * screen name.
   */
  public static void impressionEvent(Car car) {
      if (car == null) return;

      ProductAction p = new ProductAction(ProductAction.ACTION_DETAIL);

      HitBuilders.ScreenViewBuilder params = new HitBuilders.ScreenViewBuilder()
              .addProduct(carToProduct(car))
              .setProductAction(p);

      logAnalyticsEvent(params.build());
  }

  /**
   * Precondition: sAnalytics was set by initialize; otherwise newTracker is invoked on null.
   * Because the method is synchronized, concurrent first calls create only one tracker, configured
   * from R.xml.analytics.
   */
  private static synchronized Tracker getAnalyticsTracker() {
      if (sTracker == null) {
          sTracker = sAnalytics.newTracker(R.xml.analytics);
      }
      return sTracker;
  }

  /**
   * Nothing is cached here: each call asks FirebaseAnalytics.getInstance again, and the
   * synchronization only serializes those lookups.
   */
  private static synchronized FirebaseAnalytics getFirebaseTracker(Context context) {
      return FirebaseAnalytics.getInstance(context);
  }


  /**
   * An empty Bundle logs the event with no parameters.
   */
  private static void logFirebaseEvent(Context context, String eventName) {
      logFirebaseEvent(context, eventName, new Bundle());
  }

  private static void logFirebaseEvent(Context context, String eventName, Bundle firebaseBundle) {
      FirebaseAnalytics mFirebaseAnalytics = getFirebaseTracker(context);

      mFirebaseAnalytics.logEvent(eventName, firebaseBundle);
  }

  /**
   * Every tracker hit passes through here, so the fields stored on the shared tracker (screen
   * name, user id, custom dimensions) are attached to each one.
   */
  private static void logAnalyticsEvent(Map<String, String> params) {
      getAnalyticsTracker().send(params);
  }

  /***
   * Helper method to write a screen event to Firebase (e.g. action labels)
   */
  public static void logFirebaseScreenEvent(Context context, String screenname, String label) {
      // firebase
      logFirebaseEvent(context, String.format(Locale.getDefault(), "%s_%s", screenname, label));
  }

    /**
     * Returns an empty Product when the car id is null, so callers always get a non-null product.
     * Otherwise quantity is fixed at 1, and price and coupon come from the car's own pricing, with
     * cents converted as 1999 to 19.99.
     */
    private static Product carToProduct(Car car){
      if (car.id == null) return new Product();
      Product product = new Product()
              .setId(String.valueOf(car.id))
              .setQuantity(1);

      if (car.carModel != null && car.carModel.modelName != null) {
          product.setName(car.carModel.modelName);
      }

      if (car.pricing != null && car.pricing.totalToPay != null && car.pricing.totalToPay.cents != null) {
          product.setPrice(Double.valueOf(car.pricing.totalToPay.cents) / 100);
      }

      if (car.pricing != null && car.pricing.coupon != null && car.pricing.coupon.code != null) {
          product.setCouponCode(car.pricing.coupon.code);
      }

      return product;
  }

  /**
   * The product id is the car id, not the booking id, which createBooking uses as the transaction
   * id instead. Price and coupon come from the booking's pricing, not the car's, and an empty
   * Product is returned when the car or its id is missing.
   */
  private static Product bookingToProduct(Booking booking){
      if (booking.car == null || booking.car.id == null) return new Product();

      Product product = new Product()
              .setId(String.valueOf(booking.car.id))
              .setQuantity(1);

      if (booking.car.carModel != null && booking.car.carModel.modelName != null) {
          product.setName(booking.car.carModel.modelName);
      }

      if (booking.pricing != null && booking.pricing.totalToPay != null && booking.pricing.totalToPay.cents != null) {
          product.setPrice(Double.valueOf(booking.pricing.totalToPay.cents) / 100);
      }

      if (booking.pricing != null && booking.pricing.coupon != null && booking.pricing.coupon.code != null) {
          product.setCouponCode(booking.pricing.coupon.code);
      }

      return product;
  }

  /**
   * Order matters. On opt-out, the opt_out event is sent while tracking is still on, and only then
   * are both back ends switched off. On opt-in, both are switched on first so the opt_in event is
   * not dropped. Firebase stops collecting at all, while setAppOptOut stops the tracker from
   * sending.
   */
  public static void disableTracking(Context context, boolean disable) {

      // google analytics: log the opt-out before sending is disabled
      if(disable) screenEvent(context, "analytics_status", "opt_out", null);

      // firebase: disables even logging of events
      FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(!disable);

      // google analytics: disables sending events
      GoogleAnalytics.getInstance(context).setAppOptOut(disable);
      // Sent only after setAppOptOut(false), so this event is not swallowed by a previous opt-out.
      if(!disable) screenEvent(context, "analytics_status", "opt_in", null);
  }

}
