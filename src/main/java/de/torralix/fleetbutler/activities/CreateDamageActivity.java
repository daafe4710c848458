/*
 * Collects a damage report for a booking's damage location (kind, description and photo) and
 * submits it through the API. The booking and location arrive as parcelable extras. The user picks
 * a kind from a dialog, types a description and takes a photo through ImageCaptureActivity, and
 * each of these changes rechecks whether the submit card may be enabled. Submitting first creates
 * the damage, then uploads the photo to the new damage id, and the screen closes with RESULT_OK
 * once that upload call finishes. When the create call fails for lack of connection, the request
 * builder and photo are stored locally through DamageHelper instead, and the screen also closes
 * with RESULT_OK.
 */
package de.torralix.fleetbutler.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.kaopiz.kprogresshud.KProgressHUD;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.api.BasicCallback;
import de.torralix.fleetbutler.helper.AnalyticsHelper;
import de.torralix.fleetbutler.helper.DamageHelper;
import de.torralix.fleetbutler.helper.ImageHelper;
import de.torralix.fleetbutler.helper.PrintHelper;
import de.torralix.fleetbutler.ui.SquaredImageView;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.Callback;
import de.torralix.fleetbutler_sdk.models.Booking;
import de.torralix.fleetbutler_sdk.models.Damage;
import de.torralix.fleetbutler_sdk.models.DamageLocation;
import de.torralix.fleetbutler_sdk.models.EnumDamageKind;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class CreateDamageActivity extends IndividualBluetoothConnectionAwareActivity {

    /**
     * Intent extra keys the caller must fill: onCreate reads both without a null check and shows
     * the location's name immediately.
     */
    public static final String ARGUMENT_BOOKING = "ARGUMENT_BOOKING";
    public static final String ARGUMENT_DAMAGE_LOCATION = "ARGUMENT_DAMAGE_LOCATION";

    private Booking mBooking;
    private DamageLocation mDamageLocation;
    private CardView mCreateDamage;
    private EditText mDescription;
    private TextView mKind;
    /**
     * Index into mDamageKindNames chosen in the kind dialog; -1 means nothing is picked yet, which
     * keeps the submit card disabled and opens the dialog with no item checked.
     */
    int mSelectedKindIndex = -1;
    private CharSequence[] mDamageKindNames;
    private SquaredImageView mImage;
    /**
     * Resized photo to attach; it is null until a capture succeeds, and a null value blocks
     * submission.
     */
    private File mCurrentPhotoFile;
    private KProgressHUD mProgressHUD;
    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED. The capture screen returns the taken file as a
     * serializable extra.
     */
    private final ActivityResultLauncher<Intent> mImageCaptureActivityResultLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == RESULT_OK) {
                            Intent data = result.getData();
                            if (data != null) {
                                findViewById(R.id.take_photo_hint).setVisibility(View.GONE);
                                // resizeImageFile may return null. The preview is then left
                                // untouched, but the hint stays hidden and the card stays
                                // disabled.
                                mCurrentPhotoFile = ImageHelper.resizeImageFile(this, (File) data.getSerializableExtra("ARGUMENT_TAKEN_IMAGE"), 1000);
                                if (mCurrentPhotoFile != null) {
                                    // Preview width is the display width minus the left and right
                                    // margins; e.g. a converted width of 1080 px with a 48 px
                                    // margin gives 1080 - 2 * 48 = 984 px.
                                    int maxWidth = PrintHelper.dpToPx(PrintHelper.getDisplayWidth(this, true))
                                            - (2 * (int) getResources().getDimension(R.dimen.activity_horizontal_margin));
                                    mImage.getLayoutParams().width = maxWidth;
                                    mImage.requestLayout();
                                    PrintHelper.squarePicture(this, mCurrentPhotoFile, mImage, maxWidth);
                                }
                                handleCreateDamageButtonState();
                            }
                        }
                    }
            );

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_damage);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mBooking = getIntent().getParcelableExtra(ARGUMENT_BOOKING);
        mDamageLocation = getIntent().getParcelableExtra(ARGUMENT_DAMAGE_LOCATION);

        ProgressBar progressBar = new ProgressBar(this);
        mProgressHUD = KProgressHUD.create(this)
                .setCustomView(progressBar)
                .setDimAmount(0.5f);

        // toArray fills the presized array or, if it is too small, returns a new one sized to the
        // list, so the field ends up holding every name the helper returns. The chosen position is
        // later turned into an enum by PrintHelper.getDamageKindEnum.
        mDamageKindNames = new String[PrintHelper.getAllDamageKindNames(this).size() - 1];
        mDamageKindNames = PrintHelper.getAllDamageKindNames(this).toArray(mDamageKindNames);

        mKind = findViewById(R.id.kind);
        // The dialog preselects the current choice, and its listener stores the new index and
        // closes it.
        mKind.setOnClickListener(view -> new MaterialAlertDialogBuilder(CreateDamageActivity.this).setSingleChoiceItems(mDamageKindNames, mSelectedKindIndex, getDamageKindDialogOnClickListener()).show());
        TextView mLocation = findViewById(R.id.location);
        mLocation.setText(mDamageLocation.name);

        mImage = findViewById(R.id.image);
        findViewById(R.id.image_frame).setOnClickListener(v -> openCamera());

        mCreateDamage = findViewById(R.id.create);
        mCreateDamage.setOnClickListener(view -> createDamage());

        mDescription = findViewById(R.id.description);
        mDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Rechecked on every keystroke, so clearing the text disables the card again.
                handleCreateDamageButtonState();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The card always starts disabled here, since no kind and no photo exist yet.
        handleCreateDamageButtonState();
    }

    /**
     * Enables submission only when a kind, a non-empty description and a photo are all present.
     */
    private void handleCreateDamageButtonState() {
        if (mSelectedKindIndex == -1 || TextUtils.isEmpty(mDescription.getText().toString()) || mCurrentPhotoFile == null) {
            enableCreateDamageButton(false);
        } else {
            enableCreateDamageButton(true);
        }
    }

    private void enableCreateDamageButton(boolean enable) {
        mCreateDamage.setEnabled(enable);
        // The colour mirrors the enabled state, so a disabled card also looks inactive.
        mCreateDamage.setCardBackgroundColor(ContextCompat.getColor(this, enable ? R.color.colorWhiteLabelCriticalButton : R.color.colorLightLightGray));
    }

    @Override
    void setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "create_damage");
    }

    @Override
    public boolean onSupportNavigateUp() {
        overridePendingTransitionAndFinish();
        return false;
    }

    private DialogInterface.OnClickListener getDamageKindDialogOnClickListener() {
        return (dialog, which) -> {
            mSelectedKindIndex = which;
            // Label becomes the button text followed by the chosen name, e.g. "<button text>:
            // <kind name>".
            mKind.setText(String.format(Locale.getDefault(), "%s: %s", getString(R.string.create_damage_kind_button), mDamageKindNames[which]));
            dialog.dismiss();

            handleCreateDamageButtonState();
        };
    }

    private void createDamage() {
        // Without a booking id there is nothing to post to, so the click is ignored and the UI is
        // left as is.
        if(mBooking.id == null) {
            return;
        }

        // Disabled and covered by the HUD before the request, so a second tap cannot send a
        // duplicate report.
        enableCreateDamageButton(false);
        mProgressHUD.show();

        String description = mDescription.getText().toString();
        Api.ParamsForCreateDamagesForBookingBuilder builder = new Api.ParamsForCreateDamagesForBookingBuilder();
        // Optional fields are only set when present: an unmapped kind, a missing location or an
        // empty description is left out of the request.
        EnumDamageKind damageKind = PrintHelper.getDamageKindEnum(mSelectedKindIndex);
        if(damageKind != null) {
            builder.setKind(damageKind);
        }
        if(mDamageLocation != null) {
            builder.setLocationId(mDamageLocation.id);
        }
        if(!description.isEmpty()) {
            builder.setDescription(description);
        }
        // Reported time is the moment of submission, not the moment the photo was taken.
        Calendar calendar = Calendar.getInstance();
        builder.setReportedAt(calendar);

        Api.getInstance().createDamagesForBooking(this, Integer.toString(mBooking.id), builder, new BasicCallback<Damage>(this) {
            @Override
            public void success(Damage damage) {
                super.success(damage);

                // With a photo, the activity stays open until the upload callback closes it; a
                // FileNotFoundException falls through to closing here without the image.
                if(mCurrentPhotoFile != null) {
                    try {
                        createImageForDamage(damage);
                        return;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                mProgressHUD.dismiss();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void failure(Callback.Error type, JSONObject json) {
                super.failure(type, json);

                mProgressHUD.dismiss();

                // Only a missing connection leads to local storage, which keeps the same builder
                // and photo through DamageHelper. Any other error re-enables the card so the user
                // can retry.
                if (type.equals(Callback.Error.NO_CONNECTION)) {
                    DamageHelper.addLocalDamage(CreateDamageActivity.this, builder, mCurrentPhotoFile, mBooking, mDamageLocation);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    enableCreateDamageButton(true);
                }
            }
        });
    }

    private void openCamera() {
        Intent takeNewImage = new Intent(this, ImageCaptureActivity.class);
        takeNewImage.putExtra("ARGUMENT_CAMERA_PERMISSION_TEXT", getString(R.string.camera_permission_damage_report_info_text));
        mImageCaptureActivityResultLauncher.launch(takeNewImage);

        // Applied right after launching, so the capture screen slides in from the bottom.
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    private void createImageForDamage(Damage damage) throws FileNotFoundException {
        // Without a damage id, no upload can be addressed.
        if(damage.id == null) {
            return;
        }

        Api.ParamsForAddImageToDamageBuilder builder = new Api.ParamsForAddImageToDamageBuilder();
        if(mCurrentPhotoFile != null) {
            builder.setFile(mCurrentPhotoFile);
        }

        // The HUD is dismissed and RESULT_OK set in finished(), at which point the damage record
        // already exists from the first call.
        Api.getInstance().addImageToDamage(this, Integer.toString(damage.id), builder, new BasicCallback<Damage>(this) {
            @Override
            public void finished() {
                super.finished();

                mProgressHUD.dismiss();
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
