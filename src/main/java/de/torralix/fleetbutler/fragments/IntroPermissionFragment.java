/*
 * Runs one intro slide that asks for the fine location permission. The button calls
 * showPermission, which launches the system request or, if the permission is already granted,
 * moves on. The result callback then either moves on, shows a retry hint, or switches the button
 * to open the app settings once the system will no longer show the dialog. Returning from settings
 * re-checks through showPermission. mIsPermissionShownOnce is what canMoveFurther reports to the
 * host. Moving on means the next intro page in IntroActivity, or finishing
 * LocationPermissionActivity with a result code.
 */
package de.torralix.fleetbutler.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.activities.IntroActivity;
import de.torralix.fleetbutler.activities.LocationPermissionActivity;
import de.torralix.fleetbutler.helper.LocationManagerHelper;

public class IntroPermissionFragment extends IntroGeneralFragment {

    private TextView mButtonTitle;
    private View mButton;
    private TextView mHintView;
    /**
     * Result code handed to LocationPermissionActivity.setResultAndFinish when this slide runs
     * inside that activity.
     */
    private static final int GOT_PERMISSION_RESULT = 3;
    /**
     * Set to true once the request was launched, the permission was found granted, or the device
     * runs API 22 or lower. A request the user denies still counts, because the flag is set before
     * the answer arrives.
     */
    private boolean mIsPermissionShownOnce = false;

    /**
     * Stores colours, image and texts as fragment arguments, which Android restores when it
     * recreates the fragment, under keys shared with IntroGeneralFragment.
     */
    public static IntroPermissionFragment newInstance(int color, int buttonColor, int imageDrawableId, String title, String description) {
        Bundle bundle = new Bundle();
        bundle.putInt(ARGUMENT_BACKGROUND_COLOR, color);
        bundle.putInt(ARGUMENT_BUTTON_COLOR, buttonColor);
        bundle.putInt(ARGUMENT_IMAGE_DRAWABLE_ID, imageDrawableId);
        bundle.putString(ARGUMENT_TITLE, title);
        bundle.putString(ARGUMENT_DESCRIPTION, description);
        IntroPermissionFragment fragment = new IntroPermissionFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Image, title and description come from inherited fields, not from this class.
        View v = inflater.inflate(R.layout.fragment_intro_permission, container, false);
        ImageView imageView = v.findViewById(R.id.image);
        imageView.setImageResource(mImageDrawableId);

        TextView title = v.findViewById(R.id.title);
        title.setText(mTitle);

        TextView descriptionView = v.findViewById(R.id.info_text);
        descriptionView.setText(mDescription);

        // The hint and button title are kept as fields because the permission result callback
        // rewrites them after the view exists.
        mHintView = v.findViewById(R.id.hint);
        mButtonTitle = v.findViewById(R.id.button_title);

        mButton = v.findViewById(R.id.allow);
        // The button starts out requesting the permission; the denied-for-good path later swaps in
        // the settings listener.
        mButton.setOnClickListener(mShowPermissionClickListener);

        return v;
    }

    /**
     * Both listeners are created once so the same instances can be swapped onto mButton as the
     * slide changes state.
     */
    private final View.OnClickListener mShowPermissionClickListener = view -> showPermission();
    private final View.OnClickListener mShowSettingsClickListener = view -> showSettings();

    @Override
    public boolean canMoveFurther() {
        return mIsPermissionShownOnce;
    }

    /**
     * When the host blocks advancing, this restarts the permission flow and returns null instead
     * of an error text.
     */
    @Override
    public String cantMoveFurtherErrorMessage() {
        showPermission();
        return null;
    }

    private void showPermission() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Runtime permissions exist only above API 22. On older devices the flag is set, but the
        // slide does not advance by itself.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The flag is set right after launching, before the user has answered the dialog.
                mLocationPermissionResultLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
                mIsPermissionShownOnce = true;
            } else {
                // Already granted: the request listener is restored, undoing a possible settings
                // mode, before moving on.
                mButton.setOnClickListener(mShowPermissionClickListener);
                showNextSlide();
            }
        } else {
            mIsPermissionShownOnce = true;
        }
    }

    /**
     * Registered in a field initializer because registerForActivityResult must run before the
     * fragment reaches the created state.
     */
    final private ActivityResultLauncher<String> mLocationPermissionResultLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean isGranted) {
                    if (isGranted) {
                        showNextSlide();
                    } else {
                        // After a denial, a false rationale flag means the system will not show
                        // the dialog again, so the user is sent to settings. A true flag keeps the
                        // button requesting again, with a hint.
                        if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            showDeniedAndNotShowAgainState();
                        } else {
                            mHintView.setText(getString(R.string.intro_screen_location_permission_denied_hint_text));
                            mButtonTitle.setText(getString(R.string.intro_screen_request_button));
                            mButton.setOnClickListener(mShowPermissionClickListener);
                            mHintView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

    /**
     * Rewrites the hint and button so the next tap opens the settings screen instead of the
     * dialog.
     */
    private void showDeniedAndNotShowAgainState() {
        mHintView.setText(getString(R.string.intro_screen_location_permission_denied_not_show_again_hint_text));
        mButtonTitle.setText(getString(R.string.intro_screen_change_settings_button));
        mButton.setOnClickListener(mShowSettingsClickListener);
        mHintView.setVisibility(View.VISIBLE);
    }

    private void showNextSlide() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The flag is set before navigating, so canMoveFurther already returns true when the host
        // moves on.
        mIsPermissionShownOnce = true;
        // Only the two known hosts navigate; any other host just gets the flag set.
        if (activity instanceof IntroActivity) {
            ((IntroActivity) activity).goToNextPage();
        } else if (activity instanceof LocationPermissionActivity) {
            ((LocationPermissionActivity) activity).setResultAndFinish(GOT_PERMISSION_RESULT);
        }
    }

    private void showSettings() {
        // When the helper returns no intent, the tap does nothing.
        Intent intent = LocationManagerHelper.getLocationPermissionSettingsIntent(getActivity());
        if (intent != null) {
            mLocationPermissionSettingsResultLauncher.launch(intent);
        }
    }

    /**
     * Whatever the settings screen returns, the helper is asked again. If it says the permission
     * is no longer needed, showPermission runs, finds the permission granted and advances.
     */
    private final ActivityResultLauncher<Intent> mLocationPermissionSettingsResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (!LocationManagerHelper.isLocationPermissionNeeded(getActivity())) {
                    showPermission();
                }
            });
}
