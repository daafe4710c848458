/*
 * Shows the user's pay-in sources in a list and lets them add one, delete one, or make one
 * primary. In selection mode it instead returns the tapped source to the caller. onCreate reads
 * two boolean intent flags, builds the adapter and wires the item clicks. Adding a source asks the
 * Api to start a setup, then either opens the returned setup URL in a Chrome tab or launches
 * AddNewPayInSourceActivity through the result launcher. The mShouldReloadOnResume flag ties the
 * Chrome tab path to onResume, which reloads the list when the user comes back.
 */
package de.torralix.fleetbutler.activities

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.kaopiz.kprogresshud.KProgressHUD
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.adapter.PayInSourcesAdapter
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.WebRoutesHelper
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.models.NewPayinSourceResponse
import de.torralix.fleetbutler_sdk.models.PayinSource

class PayInSourcesActivity : IndividualActivity() {
    /**
     * Progress overlay used only around the initiate request in addNewPayinSource; it stays null
     * until onCreate builds it.
     */
    private var mProgressHUD: KProgressHUD? = null
    var mPayInSourcesAdapter: PayInSourcesAdapter? = null
    /**
     * Read once from the intent in onCreate. When true, a tapped item is returned instead of
     * opening the options menu, and a successful add is passed straight back to the caller.
     */
    private var mIsInPayinSourceSelectionMode = false
    /**
     * Set only on the Chrome tab setup path so that onResume reloads the list. Every successful
     * initiate response clears it first.
     */
    private var mShouldReloadOnResume = false
    /**
     * Rebuilt on each item tap in normal mode, anchored to the tapped row.
     */
    var popupMenu: PopupMenu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_in_sources)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mProgressHUD = KProgressHUD.create(this@PayInSourcesActivity)
            .setCustomView(ProgressBar(this@PayInSourcesActivity))
            .setDimAmount(0.5f)

        // Get arguments
        mIsInPayinSourceSelectionMode =
            intent.getBooleanExtra(ARGUMENT_PAYIN_SOURCE_SELECTION_MODE, false)
        if (mIsInPayinSourceSelectionMode) {
            title = getString(R.string.select_payin_source_title)
        }
        // Lets a caller open this screen directly into the add flow. The request is asynchronous,
        // so the list setup below still runs.
        if (intent.getBooleanExtra(ARGUMENT_SHOULD_ADD_NEW_PAYIN_SOURCE, false)) {
            addNewPayinSource()
        }

        // setup recycler view
        val recyclerView: RecyclerView = findViewById(R.id.recycler_view)
        mPayInSourcesAdapter = PayInSourcesAdapter(mIsInPayinSourceSelectionMode)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = mPayInSourcesAdapter
        // This layout manager only supplies the orientation for the divider decoration.
        val mLayoutManager = LinearLayoutManager(this@PayInSourcesActivity)
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                this@PayInSourcesActivity,
                mLayoutManager.orientation
            )
        )
        val emptyView = findViewById<View>(R.id.empty)
        mPayInSourcesAdapter?.applyScrollListener(
            recyclerView,
            LinearLayoutManager(this@PayInSourcesActivity)
        )
        mPayInSourcesAdapter?.applyEmptyState(recyclerView, emptyView)
        // setup onClickListener
        mPayInSourcesAdapter?.setOnItemClickListener { view: View, payinSource: PayinSource ->
            if (mIsInPayinSourceSelectionMode) {
                // The tapped source is returned as a Parcelable extra under
                // RESULT_SELECTED_PAYIN_SOURCE with RESULT_OK, and the screen closes.
                val resultIntent = Intent()
                resultIntent.putExtra(RESULT_SELECTED_PAYIN_SOURCE, payinSource as Parcelable)
                setResult(RESULT_OK, resultIntent)
                overridePendingTransitionAndFinish()
            } else {
                popupMenu = PopupMenu(this@PayInSourcesActivity, view)
                val inflater: MenuInflater? = popupMenu?.menuInflater
                inflater?.inflate(R.menu.menu_pay_in_source_options, popupMenu?.menu)
                // The menu actions need the source id. If the id is null, the choice is ignored,
                // but the click is still reported as consumed.
                popupMenu?.setOnMenuItemClickListener { item: MenuItem ->
                    payinSource.id?.let { id ->
                        onMenuItemSelected(
                            item,
                            id
                        )
                    }
                    true
                }
                popupMenu?.show()
            }
        }

        findViewById<View>(R.id.add_pay_in_source).setOnClickListener { addNewPayinSource() }
    }

    /**
     * Shows the overlay and asks the Api to begin a new pay-in source. The response decides
     * between the web setup and the native add screen. The overlay is hidden again in finished().
     */
    private fun addNewPayinSource() {
        showProgress()
        Api.getInstance().initiateNewPayinSource(
            this@PayInSourcesActivity,
            object : BasicCallback<NewPayinSourceResponse>(this@PayInSourcesActivity) {
                override fun success(newPayinSourceResponse: NewPayinSourceResponse) {
                    super.success(newPayinSourceResponse)
                    mShouldReloadOnResume = false
                    // For example, a response with a null public key, a blank client secret and a
                    // non-blank setup URL goes to the Chrome tab. A response with a public key
                    // present goes to the native screen.
                    if (shouldShowWebPayinSourceSetup(newPayinSourceResponse)) {
                        mShouldReloadOnResume = true
                        WebRoutesHelper.openUrlInChromeTab(
                            this@PayInSourcesActivity,
                            newPayinSourceResponse.newPayinSourceSetupUrl,
                            true,
                            true,
                            true
                        )
                    } else {
                        val intent = Intent(
                            this@PayInSourcesActivity,
                            AddNewPayInSourceActivity::class.java
                        )
                        // The native add screen receives the whole initiate response under this
                        // key, and its result comes back through
                        // addNewPayInSourceActivityResultLauncher.
                        intent.putExtra(
                            "ADD_PAYMENT_METHOD_DATA",
                            newPayinSourceResponse as Parcelable
                        )
                        addNewPayInSourceActivityResultLauncher.launch(intent)
                        overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
                    }
                }

                override fun finished() {
                    super.finished()
                    hideProgress()
                }
            })
    }

    /**
     * True only when both payment credentials are null or blank and a non-blank setup URL is
     * present. A blank URL always selects the native screen, whatever the credentials are.
     */
    private fun shouldShowWebPayinSourceSetup(newPayinSourceResponse: NewPayinSourceResponse): Boolean {
        return newPayinSourceResponse.paymentPublicKey.isNullOrBlank()
                && newPayinSourceResponse.paymentClientSecret.isNullOrBlank()
                && !newPayinSourceResponse.newPayinSourceSetupUrl.isNullOrBlank()
    }

    /**
     * Handles the popup choice for one source id. Delete asks for confirmation before calling the
     * Api. Set default sends an update with isPrimary set to true and reloads on success, so the
     * list shows the new primary. Any other item id does nothing.
     */
    private fun onMenuItemSelected(item: MenuItem, payInSourceEntryId: Int) {
        when (item.itemId) {
            R.id.delete -> {
                MaterialAlertDialogBuilder(
                    this,
                    R.style.WhiteLabelAlertDialog
                )
                    .setTitle(getString(R.string.pay_in_sources_delete_confirmation_title))
                    .setMessage(getString(R.string.pay_in_sources_delete_confirmation_text))
                    .setPositiveButton(getString(R.string.common_delete))
                    { _, _ -> deletePayInSource(payInSourceEntryId) }
                    .setNegativeButton(getString(R.string.common_cancel))
                    { dialog, _ -> dialog.cancel() }
                    .show()
            }
            R.id.set_default -> {
                // Only the primary flag is set on the builder, so the update changes just that
                // field.
                val paramsForUpdatePayinSourceBuilder = Api.ParamsForUpdatePayinSourceBuilder()
                paramsForUpdatePayinSourceBuilder.setIsPrimary(true)
                Api.getInstance().updatePayinSource(
                    this,
                    payInSourceEntryId,
                    paramsForUpdatePayinSourceBuilder,
                    object : BasicCallback<PayinSource>(this@PayInSourcesActivity) {
                        override fun success(payinSource: PayinSource) {
                            super.success(payinSource)
                            mPayInSourcesAdapter?.reload(this@PayInSourcesActivity, false)
                        }
                    }
                )
            }
        }
    }

    /**
     * Reached only from the confirmation dialog's positive button. On success the list is reloaded
     * without the removed entry.
     */
    private fun deletePayInSource(payInSourceEntryId: Int) {
        Api.getInstance().deletePayinSource(
            this@PayInSourcesActivity, payInSourceEntryId,
            object : BasicCallback<Void>(this@PayInSourcesActivity) {
                override fun success(response: Void?) {
                    super.success(response)
                    mPayInSourcesAdapter?.reload(this@PayInSourcesActivity, false)
                }
            }
        )
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "pay_in_sources")
    }

    /**
     * The isShowing check keeps a second add request from showing the overlay again while it is
     * already up.
     */
    private fun showProgress() {
        val hud = mProgressHUD
        if (hud != null) {
            if (!hud.isShowing) {
                hud.show()
            }
        }
    }

    /**
     * The dismiss call runs only when the overlay is showing, so finished() can run safely when
     * nothing was shown.
     */
    private fun hideProgress() {
        val hud = mProgressHUD
        if (hud != null) {
            if (hud.isShowing) {
                hud.dismiss()
            }
        }
    }

    /**
     * The flag is not cleared here, so every later resume reloads the list again until the next
     * successful initiate response resets it.
     */
    override fun onResume() {
        super.onResume()
        if (mShouldReloadOnResume) {
            mPayInSourcesAdapter?.reload(this, false)
        }
    }

    /**
     * Finishes with the custom transition itself and returns false.
     */
    override fun onSupportNavigateUp(): Boolean {
        overridePendingTransitionAndFinish()
        return false
    }

    /**
     * This is registered as a property initializer, so registration happens when the activity is
     * constructed, before it starts, as the Activity Result API requires. Results other than
     * RESULT_OK are ignored. In selection mode the add screen's result data is forwarded unchanged
     * to this screen's caller.
     */
    val addNewPayInSourceActivityResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                if (mIsInPayinSourceSelectionMode) {
                    setResult(RESULT_OK, result.data)
                    overridePendingTransitionAndFinish()
                } else {
                    mPayInSourcesAdapter?.reload(this, false)
                }
            }
        }

    /**
     * These are the intent extra keys for the two boolean arguments read in onCreate and the key
     * of the selected-source result extra.
     */
    companion object {
        const val ARGUMENT_PAYIN_SOURCE_SELECTION_MODE =
            "ARGUMENT_PAYIN_SOURCE_SELECTION_MODE"
        const val ARGUMENT_SHOULD_ADD_NEW_PAYIN_SOURCE =
            "ARGUMENT_SHOULD_ADD_NEW_PAYIN_SOURCE"
        const val RESULT_SELECTED_PAYIN_SOURCE = "RESULT_SELECTED_PAYIN_SOURCE"
    }
}
