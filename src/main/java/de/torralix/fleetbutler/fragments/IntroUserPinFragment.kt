/*
 * Shows a four-digit PIN screen that either checks an existing PIN or creates a new one, inside
 * the intro pager or a standalone PIN activity. Key presses reach a hidden EditText: the text
 * watcher appends digits to mEnteredPin and fills the four digit views, and the key listener
 * handles backspace. Once the fourth digit is filled, entry mode checks the PIN at once, while
 * create mode enables the save button. Saving may first need re-authentication in
 * UserReAuthenticationActivity and can lead into an optional biometric opt-in. Every successful
 * path ends in showNextSlide, which advances or closes the host activity.
 */
package de.torralix.fleetbutler.fragments

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.activities.IntroActivity
import de.torralix.fleetbutler.activities.UserPinActivity
import de.torralix.fleetbutler.activities.UserReAuthenticationActivity
import de.torralix.fleetbutler.helper.AcknowledgementHelper
import de.torralix.fleetbutler.helper.BiometricHelper
import de.torralix.fleetbutler.helper.ErrorHelper
import de.torralix.fleetbutler.helper.KeyboardHelper
import de.torralix.fleetbutler.helper.OnBoardingHelper
import de.torralix.fleetbutler.helper.PrintHelper
import de.torralix.fleetbutler.helper.SoftKeyboardStateWatcher
import de.torralix.fleetbutler.helper.UserPinHelper

/**
 * Both modes share the same views; mEnteredPin and the four digit TextViews must be kept in step,
 * since the watcher and key listener rely on which digit views are empty.
 */
class IntroUserPinFragment : IntroGeneralFragment(), SoftKeyboardStateWatcher.SoftKeyboardStateListener {
    /**
     * Entry mode only applies while UserPinHelper reports that no PIN needs to be created;
     * otherwise the screen falls back to create mode.
     */
    private var mIsPinEntryMode = false
    private var mIsBiometricAllowancePinEntryMode = false
    private var mRootView: View? = null
    private var mImage: ImageView? = null
    private var mPinParentLayout: View? = null
    /**
     * Hidden input field that receives keyboard input; its text is cleared after every change, so
     * it never holds more than the last keystroke.
     */
    private var mPinEntryDummy: EditText? = null
    private var mPinFirstDigit: TextView? = null
    private var mPinSecondDigit: TextView? = null
    private var mPinThirdDigit: TextView? = null
    private var mPinFourthDigit: TextView? = null
    private var mRemainingPinAttemptsText: TextView? = null
    private var mRemainingPinAttemptsInfoText: TextView? = null
    private var mForgotPinButton: View? = null
    private var mSaveButton: Button? = null
    private var mSoftKeyboardStateWatcher: SoftKeyboardStateWatcher? = null
    /**
     * Holds the real digits in both modes, while the digit views may show "●" instead; reset to ""
     * after a wrong PIN, after a switch to create mode, or when the first digit is deleted.
     */
    private var mEnteredPin: String? = ""
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The flags are read from arguments when present; without arguments both modes stay false
        // and the screen opens in create mode.
        val view = inflater.inflate(R.layout.fragment_intro_user_pin, container, false)

        if (arguments != null) {
            mIsPinEntryMode = requireArguments().getBoolean("ARGUMENT_PIN_ENTRY_MODE")
            mIsBiometricAllowancePinEntryMode =
                requireArguments().getBoolean("ARGUMENT_PIN_ENTRY_FOR_BIOMETRIC_ALLOWANCE")
        }

        mRootView = view.findViewById(R.id.scroll_view)
        mImage = view.findViewById(R.id.image)
        mImage?.setImageResource(mImageDrawableId)
        (view.findViewById<View>(R.id.title) as TextView).text = mTitle
        (view.findViewById<View>(R.id.info_text) as TextView).text = mDescription
        // Listeners are attached before updateUI, which may request focus on this field in entry
        // mode.
        mPinEntryDummy = view.findViewById(R.id.pin_entry_dummy)
        mPinEntryDummy?.setOnKeyListener(onKeyListener)
        mPinEntryDummy?.addTextChangedListener(textWatcher)

        mPinParentLayout = view.findViewById(R.id.pin_layout)
        mPinFirstDigit = view.findViewById(R.id.pin_first_digit)
        mPinSecondDigit = view.findViewById(R.id.pin_second_digit)
        mPinThirdDigit = view.findViewById(R.id.pin_third_digit)
        mPinFourthDigit = view.findViewById(R.id.pin_fourth_digit)
        mRemainingPinAttemptsText = view.findViewById(R.id.pin_attempts_title)
        mRemainingPinAttemptsInfoText = view.findViewById(R.id.pin_attempts_info_text)
        mForgotPinButton = view.findViewById(R.id.forgot_pin_button)
        // Opens re-authentication in forgot-PIN mode; a result of 1 switches the screen to create
        // mode.
        mForgotPinButton?.setOnClickListener { showAuthenticationDialog(true) }
        mSaveButton = view.findViewById(R.id.save_button)
        // The keyboard is hidden first so the dialogs and feedback shown by saveUserPin are not
        // covered.
        mSaveButton?.setOnClickListener {
            hideKeyboard()
            saveUserPin()
        }

        mSoftKeyboardStateWatcher = SoftKeyboardStateWatcher(view)

        // The local view is passed because the fragment's view property is not set until
        // onCreateView returns.
        updateUI(view)

        // Checked when the screen is built, so a user already locked out of further attempts goes
        // straight to re-authentication in too-many-attempts mode.
        if (UserPinHelper.shouldPreventUserFromEnteringMorePins(context)) {
            showAuthenticationDialog(true, true)
        }

        return view
    }

    /**
     * Launchers are created as property initializers because registerForActivityResult must be
     * called before the fragment reaches the created state. A result of 1 runs saveUserPin again,
     * which now passes the eligibility check if re-authentication granted it.
     */
    private val userReAuthenticationActivityAuthenticateUserResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == 1) {
            // User has been re-authenticated, save now the PIN form the intro-screens
            saveUserPin()
        }
    }
    /**
     * Serves both the forgot-PIN and the too-many-attempts flows; any result code other than 1 or
     * 2 leaves the screen as it is.
     */
    private val userReAuthenticationActivityForgotPinResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        when (result.resultCode) {
            1 -> {
                // User successfully re-authenticated, so show him now the create UI
                showCreatePinMode()
            }
            // A result of 2 skips the PIN step and advances or closes the host through
            // showNextSlide.
            2 -> {
                showNextSlide()
            }
        }
    }

    /**
     * Picks between entry and create layout from the same condition the text watcher uses, so
     * masking and PIN checking stay in line with what is shown. isPinResetMode only changes the
     * create-mode title.
     */
    private fun updateUI(viewToUpdate: View?, isPinResetMode: Boolean = false) {
        if (mIsPinEntryMode && !UserPinHelper.isPinCreationNeeded(context)) {
            mRemainingPinAttemptsText?.visibility = View.VISIBLE
            updatePinAttemptsUI()
            (viewToUpdate?.findViewById<View>(R.id.title) as TextView?)?.text =
                getString(R.string.enter_pin_title)
            (viewToUpdate?.findViewById<View>(R.id.info_text) as TextView?)?.text =
                getString(
                    if (mIsBiometricAllowancePinEntryMode)
                        R.string.enter_pin_biometric_allowance_info_text
                    else
                        R.string.enter_pin_info_text
                )
            mSaveButton?.visibility = View.GONE
            mForgotPinButton?.visibility = View.VISIBLE
            // Focus on the hidden field lets typing start without tapping, since in entry mode
            // there is no save button.
            mPinEntryDummy?.requestFocus()
        } else {
            mRemainingPinAttemptsText?.visibility = View.GONE
            (viewToUpdate?.findViewById<View>(R.id.title) as TextView?)?.text =
                getString(
                    if (isPinResetMode)
                        R.string.intro_screen_reset_pin_title_label
                    else
                        R.string.intro_screen_pin_title_label
                )
            (viewToUpdate?.findViewById<View>(R.id.info_text) as TextView?)?.text =
                getString(R.string.intro_screen_pin_info_text)
            mSaveButton?.visibility = View.VISIBLE
            mForgotPinButton?.visibility = View.GONE
            // Records that the create-PIN screen has been shown to the user.
            context?.let { OnBoardingHelper.setCreatePinViewShowed(it) }
        }
    }

    /**
     * Refreshes the attempts label; called after every wrong PIN so the count follows
     * UserPinHelper's counter.
     */
    private fun updatePinAttemptsUI() {
        val numberOfRemainingAttempts = UserPinHelper.getRemainingIncorrectPinAttempts(context)
        mRemainingPinAttemptsText?.text = PrintHelper.getRemainingIncorrectPinAttemptsString(
            context,
            numberOfRemainingAttempts
        )
        // The extra warning is shown only when exactly one attempt remains, e.g. 2 remaining hides
        // it, 1 shows it.
        mRemainingPinAttemptsInfoText?.visibility =
            if (numberOfRemainingAttempts == 1) View.VISIBLE else View.GONE
    }

    override fun onResume() {
        super.onResume()
        // The keyboard listener is attached only while the fragment is resumed and removed in
        // onPause, so image visibility is not changed while the screen is off.
        mSoftKeyboardStateWatcher?.setSoftKeyboardStateListener(this)
    }

    override fun onPause() {
        super.onPause()
        mSoftKeyboardStateWatcher?.removeSoftKeyboardStateListener()
    }

    /**
     * The saved PIN is removed before updateUI, because updateUI picks the mode from
     * UserPinHelper.isPinCreationNeeded. Digits typed before in entry mode are cleared.
     */
    private fun showCreatePinMode() {
        context?.let {
            UserPinHelper.removeSavedUserPin(it)
            mEnteredPin = ""
            clearDigit(mPinFirstDigit)
            clearDigit(mPinSecondDigit)
            clearDigit(mPinThirdDigit)
            clearDigit(mPinFourthDigit)
            updateUI(view, true)
        }
    }

    /**
     * Hiding the image frees vertical space for the PIN row while the keyboard is open;
     * onSoftKeyboardClosed restores it.
     */
    override fun onSoftKeyboardOpened(y: Int) {
        mImage?.visibility = View.GONE
    }

    override fun onSoftKeyboardClosed() {
        mImage?.visibility = View.VISIBLE
    }

    /**
     * Public entry point, also re-run from the re-authentication result. With fewer than four
     * digits it still tries to save; whether that succeeds is decided by
     * UserPinHelper.saveUserPin.
     */
    fun saveUserPin() {
        // A null PIN ends the call silently; in practice mEnteredPin is always assigned a string.
        val enteredPin = mEnteredPin ?: return

        // When not eligible, the user is sent to re-authenticate, and a result of 1 comes back
        // into this method.
        if (UserPinHelper.isEligibleToCreatePin(context)) {
            // Entered pin was successfully applied.
            if (UserPinHelper.saveUserPin(context, enteredPin)) {
                UserPinHelper.saveLastSuccessfulPinEntryTimestamp(context)

                if (mIsPinEntryMode) {
                    // Report the successful PIN entry to the calling activity
                    activity?.setResult(1)
                }
                // The checkmark image replaces the lock only after the PIN has been stored; if
                // saving fails, nothing is shown and the screen stays as it is.
                mImage?.setImageResource(R.drawable.img_lock_checkmark_3d_image)

                // Show the user further info about the biometric allowance, if supported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    BiometricHelper.isHardwareSupported(context)
                ) {
                    // Biometric opt-in is offered only on API 23 and later with supporting
                    // hardware; otherwise the plain success dialog leads to the next slide.
                    showBiometricInfoDialog()
                } else {
                    showSuccessFeedback()
                }
            }
        } else {
            showAuthenticationDialog()
        }
    }

    /**
     * Every branch ends in showSuccessFeedback, either directly, through the dialog's cancel
     * listener, or through the biometric prompt callbacks.
     */
    private fun showBiometricInfoDialog() {
        if (UserPinHelper.isBiometricAllowed(context)) {
            // We just need to inform the user, that the PIN has been saved successfully.
            showSuccessFeedback(getString(R.string.biometric_success_dialog_message_text))
            return
        }

        // Without fingerprint availability, the dialog only points to the device settings and
        // offers no opt-in.
        val isFingerprintAvailable = BiometricHelper.isFingerprintAvailable(context)
        context?.let {
            val builder: AlertDialog.Builder = MaterialAlertDialogBuilder(it, R.style.WhiteLabelAlertDialog)
            builder.setTitle(R.string.biometric_info_dialog_title)

            if (isFingerprintAvailable) {
                builder.setMessage(getString(R.string.biometric_info_dialog_permission_text))
                    .setPositiveButton(getString(R.string.biometric_info_dialog_allow_button)) { dialog, _ ->
                        showBiometricPrompt()
                        // dismiss, unlike cancel, does not fire the cancel listener, so success
                        // feedback on this path comes only from the prompt callbacks.
                        dialog.dismiss()
                    }.setNegativeButton(getString(R.string.common_cancel)) { dialog, _ ->
                        dialog.cancel()
                    }
            } else {
                builder.setMessage(getString(R.string.biometric_info_dialog_settings_text))
                    .setPositiveButton(getString(R.string.common_ok)) { dialog, _ ->
                        dialog.cancel()
                    }
            }

            val dialog = builder.create()
            // Both Cancel and OK use cancel(), as does closing by back or outside tap, so each of
            // these still leads to success feedback and the next slide.
            dialog.setOnCancelListener { showSuccessFeedback() }
            dialog.show()
        }
    }

    /**
     * Tries to enroll biometrics for PIN use; if no crypto object can be made, a settings hint is
     * shown instead and closing it leads to success feedback.
     */
    private fun showBiometricPrompt() {
        // Callbacks run on the main thread's executor below, and UI work is posted with
        // runOnUiThread.
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                // Pressing the prompt's cancel button is treated as declining the opt-in, so the
                // flow continues; any other error goes to ErrorHelper.
                if (errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    activity?.let { ErrorHelper.onApiError(it, errString.toString(), true) }
                } else {
                    activity?.runOnUiThread { showSuccessFeedback() }
                }
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                val currentContext: Context = context ?: return

                // If UserPinHelper refuses, biometrics are not enabled and the user is sent to
                // plain re-authentication, whose result of 1 runs saveUserPin again.
                if (UserPinHelper.isEligibleToAllowBiometric(currentContext)) {
                    UserPinHelper.setIsBiometricAllowed(currentContext, true)
                    activity?.runOnUiThread {
                        showSuccessFeedback(
                            getString(R.string.biometric_success_dialog_message_text)
                        )
                    }
                } else {
                    showAuthenticationDialog(false)
                }
            }
        }

        val executor = ContextCompat.getMainExecutor(requireContext())
        // The cast requires the host to be a FragmentActivity.
        val biometricPrompt = BiometricPrompt(activity as FragmentActivity, executor, callback)
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.biometric_scan_dialog_title))
            .setSubtitle("")
            .setDescription("")
            .setNegativeButtonText(getString(R.string.common_cancel))
            .build()

        // Each prompt uses a new key name from the current time in milliseconds, so a retry never
        // reuses the previous key.
        val cipherKeyName = System.currentTimeMillis().toString()
        val biometricHelper = BiometricHelper(cipherKeyName)
        val cryptoObject = biometricHelper.getEncryptionCryptoObject()

        // The key name is stored only when a crypto object exists, so the saved name always
        // belongs to a key that was actually used in a prompt.
        if (cryptoObject != null) {
            BiometricHelper.saveLastUsedCipherKeyName(context, cipherKeyName)
            biometricPrompt.authenticate(promptInfo, cryptoObject)
        } else {
            context?.let {
                val builder: AlertDialog.Builder = MaterialAlertDialogBuilder(
                    it,
                    R.style.WhiteLabelAlertDialog
                )

                builder
                    .setTitle(R.string.biometric_info_dialog_title)
                    .setMessage(getString(R.string.biometric_info_dialog_settings_text))
                    .setPositiveButton(getString(R.string.common_ok)) { dialog, _ ->
                        dialog.cancel()
                    }

                val dialog = builder.create()
                dialog.setOnCancelListener { showSuccessFeedback() }
                dialog.show()
            }
        }
    }

    /**
     * Success always ends in showNextSlide once AcknowledgementHelper's dialog calls back; the
     * default message is the plain PIN-saved text.
     */
    private fun showSuccessFeedback(message: String = getString(R.string.feedback_pin_success_text)) {
        AcknowledgementHelper.showSuccessDialog(activity, message) { showNextSlide() }
    }

    /**
     * Besides isEnabled, text color and background tint are swapped so the disabled state is
     * visible; nothing changes if the fragment is detached.
     */
    private fun setSaveButtonEnabled(enabled: Boolean) {
        context?.let {
            mSaveButton?.let { saveButton ->
                saveButton.setTextColor(
                    ContextCompat.getColor(
                        it,
                        if (enabled) R.color.colorTextDark else R.color.fiftyAlphaBlack
                    )
                )
                ViewCompat.setBackgroundTintList(
                    saveButton,
                    ContextCompat.getColorStateList(
                        it,
                        if (enabled) R.color.colorPrimary else R.color.fiftyAlphaLightGray
                    )
                )
                saveButton.isEnabled = enabled
            }
        }
    }

    /**
     * Active digits get the more opaque white background, empty ones the fainter one.
     */
    private fun setPinDigitBackgroundActive(textView: TextView?, active: Boolean) {
        context?.let {
            textView?.setBackgroundColor(
                ContextCompat.getColor(
                    it,
                    if (active) R.color.seventyFiveAlphaWhite else R.color.fiftyAlphaWhite
                )
            )
        }
    }

    private fun hideKeyboard() {
        // Focus is cleared before the keyboard is hidden so it is not reopened for the focused
        // field.
        mPinEntryDummy?.clearFocus()
        KeyboardHelper.hideKeyboard(context, mPinEntryDummy)
    }

    /**
     * With no flags, the authenticate launcher is used and a result of 1 runs saveUserPin; with
     * either flag, the forgot-PIN launcher is used, whose result of 1 switches to create mode and
     * 2 moves on.
     */
    private fun showAuthenticationDialog(
        isForgotPinMode: Boolean = false,
        isTooManyAttemptsMode: Boolean = false
    ) {
        activity?.let {
            val intent = Intent(it, UserReAuthenticationActivity::class.java)
            // Brings an existing instance of the re-authentication activity to the front instead
            // of stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            // This extra carries isForgotPinMode, not the fragment's own entry mode.
            intent.putExtra("ARGUMENT_PIN_ENTRY_MODE", isForgotPinMode)
            intent.putExtra("ARGUMENT_TOO_MANY_ATTEMPTS_MODE", isTooManyAttemptsMode)
            if (!isForgotPinMode && !isTooManyAttemptsMode) {
                userReAuthenticationActivityAuthenticateUserResultLauncher.launch(intent)
            } else {
                userReAuthenticationActivityForgotPinResultLauncher.launch(intent)
            }
            // Fades the new activity in while the current one holds still; skipped entirely when
            // the fragment is detached.
            it.overridePendingTransition(android.R.anim.fade_in, R.anim.hold)
        }
    }

    /**
     * A getter that builds a new watcher on every read; it is read once, in onCreateView.
     */
    private val textWatcher: TextWatcher
        get() = object : TextWatcher {
            // beforeTextChanged gets the text as it was before the change. As onTextChanged clears
            // the field, that clear is itself a change whose earlier text is the typed digit, so
            // the digit is picked up here; which strings count as a number key is decided by
            // KeyboardHelper.
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                // Take only valid numbers, discard others
                if (!KeyboardHelper.isValidNumberKey(charSequence.toString())) {
                    return
                }

                // BACKSPACE is handled by the OnKeyListener
                val pressedNumber = charSequence.toString()
                // The PIN string stops growing at four digits.
                if (mEnteredPin != null && mEnteredPin!!.length < 4) {
                    mEnteredPin += pressedNumber
                }
                // Digits are masked with a dot only when an existing PIN is being checked; in
                // create mode the real digit is shown.
                val hiddenPassword = if (mIsPinEntryMode &&
                    !UserPinHelper.isPinCreationNeeded(context)
                ) "●" else pressedNumber
                // The first empty view, in order, receives the digit; when all four are filled,
                // further digits change no view.
                if (mPinFirstDigit?.text.isNullOrEmpty()) {
                    enterDigit(mPinFirstDigit, hiddenPassword)
                } else if (mPinSecondDigit?.text.isNullOrEmpty()) {
                    enterDigit(mPinSecondDigit, hiddenPassword)
                } else if (mPinThirdDigit?.text.isNullOrEmpty()) {
                    enterDigit(mPinThirdDigit, hiddenPassword)
                } else if (mPinFourthDigit?.text.isNullOrEmpty()) {
                    enterDigit(mPinFourthDigit, hiddenPassword)

                    // Entry mode checks the PIN as soon as the fourth digit appears, without a
                    // save button.
                    if (mIsPinEntryMode && !UserPinHelper.isPinCreationNeeded(context)) {
                        mEnteredPin?.let {
                            if (UserPinHelper.checkEnteredPin(context, it)) {
                                // Success. Show the next slide
                                UserPinHelper.saveLastSuccessfulPinEntryTimestamp(context)
                                activity?.setResult(1)
                                showNextSlide()
                                // Hide Keyboard, otherwise it blocks the complete screen
                                hideKeyboard()
                            } else {
                                // A wrong PIN shakes the row, clears all digits and resets
                                // mEnteredPin, then counts the failure.
                                shakeAndClear()
                                UserPinHelper.increaseNumberOfIncorrectPinAttempts(context)
                                // Checked right after counting, so the failure that uses up the
                                // last attempt opens re-authentication at once.
                                if (UserPinHelper.shouldPreventUserFromEnteringMorePins(context)) {
                                    showAuthenticationDialog(true, true)
                                }
                                updatePinAttemptsUI()
                            }
                        }
                    } else {
                        // mSaveButton will only be present in Create PIN mode. Enable it.
                        setSaveButtonEnabled(true)
                        // Hide Keyboard, otherwise it blocks the complete screen
                        hideKeyboard()
                    }
                }
            }

            // Clearing here keeps the hidden field empty, so each keystroke arrives alone; this
            // clear is what triggers the nested beforeTextChanged that reads the digit.
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                mPinEntryDummy?.text?.clear()
            }

            override fun afterTextChanged(editable: Editable) {}
        }

    /**
     * Also built anew on every read, and read once in onCreateView.
     */
    private val onKeyListener: View.OnKeyListener
        get() = object : View.OnKeyListener {
            // Only ACTION_DOWN is handled; ACTION_UP and other actions return false and are left
            // to the EditText.
            override fun onKey(view: View, keyCode: Int, keyEvent: KeyEvent?): Boolean {
                if (keyEvent?.action == KeyEvent.ACTION_DOWN) {
                    var consumed = false

                    // keyCode 67 = BACKSPACE
                    if (keyCode == 67) {
                        // Clear the last entered number
                        mEnteredPin = mEnteredPin?.dropLast(1)
                        // Backspace is always consumed, even with nothing to delete, so the hidden
                        // field never handles it itself.
                        consumed = true
                        // Digits are removed from the last filled view backwards. With "123"
                        // entered, backspace gives "12" and clears the third view.
                        if (mPinFourthDigit?.text != null && mPinFourthDigit?.text != "") {
                            clearDigit(mPinFourthDigit)
                            // Below four digits a new PIN cannot be saved, so the save button is
                            // disabled again.
                            setSaveButtonEnabled(false)
                        } else if (mPinThirdDigit?.text != null && mPinThirdDigit?.text != "") {
                            clearDigit(mPinThirdDigit)
                        } else if (mPinSecondDigit?.text != null && mPinSecondDigit?.text != "") {
                            clearDigit(mPinSecondDigit)
                        } else if (mPinFirstDigit?.text != null && mPinFirstDigit?.text != "") {
                            clearDigit(mPinFirstDigit)
                            // Removing the first digit also sets the PIN to "" for certain,
                            // whatever it held before.
                            mEnteredPin = ""
                        }
                    }
                    // Returns true for backspace and false for any other key pressed down.
                    return consumed
                }
                return false
            }
        }

    /**
     * Shows the given text, real digit or dot, and marks the slot active.
     */
    private fun enterDigit(textView: TextView?, enteredNumber: String?) {
        textView?.text = enteredNumber
        setPinDigitBackgroundActive(textView, true)
    }

    /**
     * Empties the slot and returns it to the inactive background; the watcher and key listener
     * treat an empty text as a free slot.
     */
    private fun clearDigit(textView: TextView?) {
        textView?.text = ""
        setPinDigitBackgroundActive(textView, false)
    }

    /**
     * The reset takes place only while the fragment is attached; if it is detached, digits and
     * mEnteredPin are left unchanged.
     */
    private fun shakeAndClear() {
        context?.let {
            mPinParentLayout?.startAnimation(
                AnimationUtils.loadAnimation(
                    it,
                    R.anim.shake_error
                )
            )
            mEnteredPin = ""
            clearDigit(mPinFirstDigit)
            clearDigit(mPinSecondDigit)
            clearDigit(mPinThirdDigit)
            clearDigit(mPinFourthDigit)
        }
    }

    /**
     * Does nothing when the host is gone or finishing, which can happen when a result callback or
     * dialog arrives late.
     */
    private fun showNextSlide() {
        if (activity == null || activity!!.isFinishing) {
            return
        }

        // Inside the intro pager the next page is shown; in UserPinActivity the activity is
        // closed; with any other host nothing happens.
        if (activity is IntroActivity) {
            (activity as IntroActivity).goToNextPage()
        } else if (activity is UserPinActivity) {
            (activity as UserPinActivity).finishActivity()
        }
    }

    companion object {
        /**
         * Builds the argument bundle; the two literal keys must match those read in onCreateView
         * and UserReAuthenticationActivity's extras use the same pin-entry key name.
         */
        @JvmStatic
        fun newInstance(
            backgroundColor: Int,
            buttonColor: Int,
            imageDrawableId: Int,
            title: String,
            description: String,
            isPinEntryMode: Boolean,
            isBiometricAllowancePinEntryMode: Boolean
        ): IntroUserPinFragment {
            val fragment = IntroUserPinFragment()
            val arguments = Bundle()
            arguments.putInt(ARGUMENT_BACKGROUND_COLOR, backgroundColor)
            arguments.putInt(ARGUMENT_BUTTON_COLOR, buttonColor)
            arguments.putInt(ARGUMENT_IMAGE_DRAWABLE_ID, imageDrawableId)
            arguments.putString(ARGUMENT_TITLE, title)
            arguments.putString(ARGUMENT_DESCRIPTION, description)
            // isPinEntryMode true opens in PIN check mode, unless a PIN still needs to be created.
            arguments.putBoolean("ARGUMENT_PIN_ENTRY_MODE", isPinEntryMode)
            arguments.putBoolean("ARGUMENT_PIN_ENTRY_FOR_BIOMETRIC_ALLOWANCE", isBiometricAllowancePinEntryMode)
            fragment.arguments = arguments
            return fragment
        }
    }
}
