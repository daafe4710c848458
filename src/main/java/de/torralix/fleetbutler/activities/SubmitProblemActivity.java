/*
 * Shows a full-width dialog for reporting a problem, with the scope and booking id taken from the
 * launching intent. Submitting shows a dimmed progress HUD and sends the typed text as feedback,
 * with the booking id appended. On success it shows an acknowledgement and closes, and the HUD is
 * dismissed in the callback's finished step.
 */
package de.torralix.fleetbutler.activities;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.kaopiz.kprogresshud.KProgressHUD;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.api.BasicCallback;
import de.torralix.fleetbutler.helper.AcknowledgementHelper;
import de.torralix.fleetbutler.helper.AnalyticsHelper;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.models.EmptyHash;
import de.torralix.fleetbutler_sdk.models.EnumOperatingSystem;

/**
 * Dialog for submitting a problem report as feedback.
 */
public class SubmitProblemActivity extends DialogActivity {

    public static final String ARGUMENT_SCOPE = "ARGUMENT_SCOPE";
    public static final String ARGUMENT_BOOKING_ID = "ARGUMENT_BOOKING_ID";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_problem);

        // Full width
        int width = getResources().getDisplayMetrics().widthPixels;
        // Sets the window to the screen width in pixels, with the height following the content.
        getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

        String scope = getIntent().getStringExtra(ARGUMENT_SCOPE);
        // A missing booking extra becomes 0, and that value still appears in the message.
        int bookingId = getIntent().getIntExtra(ARGUMENT_BOOKING_ID, 0);

        findViewById(R.id.cancel).setOnClickListener(view -> {
            finish();
            overridePendingTransitionExit();
        });

        findViewById(R.id.submit_problem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The HUD is created on each tap, and the callback below dismisses this same
                // instance.
                ProgressBar progressBar = new ProgressBar(SubmitProblemActivity.this);
                KProgressHUD progressHUD = KProgressHUD.create(SubmitProblemActivity.this)
                        .setCustomView(progressBar)
                        .setDimAmount(0.5f);
                progressHUD.show();
                EditText problemText = findViewById(R.id.problem_text);
                Api.ParamsForCreateFeedbackBuilder param = new Api.ParamsForCreateFeedbackBuilder();
                // The message is the typed text, a separator and the booking line; "Door stuck"
                // with booking 42 becomes "Door stuck\n----\nBooking: 42". The app version sent is
                // the fixed string shown here.
                param.setAppVersion("2.6.7")
                        .setOs(EnumOperatingSystem.ANDROID)
                        .setScope(scope)
                        .setMessage(problemText.getText().toString() + "\n----\n" + "Booking: " + bookingId);

                Api.getInstance().createFeedback(SubmitProblemActivity.this, param, new BasicCallback<EmptyHash>(SubmitProblemActivity.this) {
                    @Override
                    public void success(EmptyHash data) {
                        super.success(data);
                        // Title and text are joined on one newline and shown for 3000 ms before
                        // the dialog closes.
                        AcknowledgementHelper.showAcknowledgement(SubmitProblemActivity.this, SubmitProblemActivity.this.getString(R.string.submit_problem_success_title) + "\n" + SubmitProblemActivity.this.getString(R.string.submit_problem_success_text),
                            3000,
                            AcknowledgementHelper.EnumAlertContext.SUCCESS
                        );
                        SubmitProblemActivity.this.finish();
                        SubmitProblemActivity.this.overridePendingTransitionExit();
                    }

                    @Override
                    public void finished() {
                        // The HUD is dismissed here rather than in success, so only this callback
                        // closes it.
                        super.finished();
                        progressHUD.dismiss();
                    }
                });
            }
        });

    }

    @Override
    void setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "submit_problem");
    }
}
