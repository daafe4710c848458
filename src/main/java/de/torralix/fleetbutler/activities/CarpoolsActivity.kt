/*
 * Shows the carpooling start screen and, once the user is enrolled, the list of their carpools.
 * Every resume and every swipe-to-refresh reloads the selected team through TeamHelper. Its
 * callback clears the progress indicators and uses the enrollment state to choose between the
 * hints layout and the enrolled actions. The enrolled path calls getCarpools, which builds the
 * CarpoolsAdapter once and only reloads it on later calls. The buttons request carpool settings
 * from the API, or open the create, find or details screens with a slide-in animation.
 */
package de.torralix.fleetbutler.activities

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.kaopiz.kprogresshud.KProgressHUD
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.adapter.CarpoolsAdapter
import de.torralix.fleetbutler.extensions.setupGlobalProgressView
import de.torralix.fleetbutler.extensions.setupToolbarWithHome
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.TeamHelper
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.models.Carpool
import android.content.Intent

class CarpoolsActivity: IndividualActivity() {

    /**
     * Created in onCreate by setupGlobalProgressView. The show and dismiss helpers below guard it
     * against double calls and against a finishing activity.
     */
    private var mProgressHUD: KProgressHUD? = null
    private var mRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Containers switched between states. refreshViews hides the start and actions layouts while
     * loading, showStartState reveals them again, and the empty-state listener swaps the list
     * container for the start layout.
     */
    private var mStartLayout: View? = null
    private var mActionsLayout: View? = null
    private var mCarpoolsLayout: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_carpools)

        setupToolbarWithHome()
        mProgressHUD = setupGlobalProgressView()

        mStartLayout = findViewById(R.id.start_layout)
        mActionsLayout = findViewById(R.id.actions_layout)
        mCarpoolsLayout = findViewById(R.id.carpools_list_layout)

        mRefreshLayout = findViewById(R.id.swipe_refresh_carpools)

        // The main action and the user settings entry both lead to the same settings request.
        findViewById<View>(R.id.main_action).setOnClickListener { showCarpoolingSettings() }
        findViewById<View>(R.id.user_settings).setOnClickListener { showCarpoolingSettings() }
        findViewById<View>(R.id.create_carpools).setOnClickListener { showCreateCarpool() }
        findViewById<View>(R.id.find_carpools).setOnClickListener { showFindCarpool() }

        mRefreshLayout?.setOnRefreshListener { refreshViews() }
    }

    /**
     * Refreshing on every resume re-reads enrollment and the list after returning from the
     * settings, create, find or details screens.
     */
    override fun onResume() {
        super.onResume()
        refreshViews()
    }

    private fun refreshViews() {
        // Hides the start and actions layouts first, so stale state is not visible while the team
        // reloads.
        hideStartState()
        showGlobalProgress()

        TeamHelper.reloadSelectedTeam(this) { isSuccess: Boolean ->
            dismissGlobalProgress()
            mRefreshLayout?.isRefreshing = false
            showStartState(TeamHelper.isUserEnrolledForCarpooling())

            // On failure this later call runs after the enrollment-based call above, so the
            // not-enrolled layout is what stays visible.
            if (isSuccess) {
                showStartState(TeamHelper.isUserEnrolledForCarpooling())
            } else {
                showStartState(false)
            }
        }
    }

    private fun showCarpoolingSettings() {
        showGlobalProgress()
        // The HUD shown here is not dismissed anywhere in this class. dismissGlobalProgress is
        // public, so another object holding this activity can close it.
        Api.getInstance().getCarpoolSettings(this, CarpoolSettingsCallback(this))
    }

    private fun showStartState(isEnrolled: Boolean) {
        val hintsLayout = findViewById<View>(R.id.hints)
        val titleView = findViewById<TextView>(R.id.start_title)
        val mainButton = findViewById<View>(R.id.main_action)
        val enrolledActionsLayout = findViewById<View>(R.id.enrolled_actions_layout)

        // When enrolled, the list is loaded and the main button gives way to the enrolled actions.
        // The start layout stays as refreshViews left it until the empty-state listener shows it.
        if (isEnrolled) {
            getCarpools()
            hintsLayout.visibility = View.GONE
            titleView.text = getString(R.string.carpools_use_carpools_enrolled_title_text)
            mainButton.visibility = View.GONE
            enrolledActionsLayout.visibility = View.VISIBLE
        } else {
            hintsLayout.visibility = View.VISIBLE
            titleView.text = getString(R.string.carpools_use_carpools_title_text)
            mainButton.visibility = View.VISIBLE
            enrolledActionsLayout.visibility = View.GONE
            mStartLayout?.visibility = View.VISIBLE
            mCarpoolsLayout?.visibility = View.GONE
        }

        // The actions layout becomes visible in both branches, undoing hideStartState.
        mActionsLayout?.visibility = View.VISIBLE
    }

    private fun hideStartState() {
        mStartLayout?.visibility = View.GONE
        mActionsLayout?.visibility = View.GONE
    }

    private fun showCreateCarpool() {
        val intent = Intent(this, CarpoolOptionsActivity::class.java)
        // REORDER_TO_FRONT brings an existing instance of the target activity forward instead of
        // starting another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
    }

    /**
     * The first call creates and wires the adapter, the divider and the listeners. Later calls
     * from subsequent refreshes only reload the adapter, so none of that wiring is attached twice.
     */
    private fun getCarpools() {
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)

        mCarpoolsLayout?.visibility = View.VISIBLE
        recyclerView.visibility = View.VISIBLE

        // The adapter already set on the RecyclerView shows whether setup has run. The safe cast
        // yields null before the first setup.
        var adapter = recyclerView.adapter as? CarpoolsAdapter
        if (adapter == null) {
            adapter = CarpoolsAdapter()
            recyclerView.itemAnimator = DefaultItemAnimator()
            recyclerView.adapter = adapter

            val context = this
            val layoutManager = LinearLayoutManager(context)
            recyclerView.addItemDecoration(
                    DividerItemDecoration(
                            context,
                            layoutManager.orientation
                    )
            )

            val emptyView = findViewById<View>(R.id.empty)
            // The adapter gets its own new LinearLayoutManager here, separate from the one used
            // only to read the divider orientation.
            adapter.applyScrollListener(recyclerView, LinearLayoutManager(context))
            adapter.applyEmptyState(recyclerView, emptyView)
            // When the adapter reports an empty list, the start layout takes the place of the list
            // container.
            adapter.setOnAfterEmptyStateListener(object : CarpoolsAdapter.OnAfterEmptyStateListener {
                override fun onAfterEmptyState() {
                    mStartLayout?.visibility = View.VISIBLE
                    mCarpoolsLayout?.visibility = View.GONE
                }
            })
            adapter.setOnItemClickListener { _: View?, carpool: Carpool -> showCarpoolDetails(carpool) }

        } else {
            adapter.reload(this, true)
        }
    }

    private fun showCarpoolDetails(carpool: Carpool) {
        val intent = Intent(this, CarpoolDetailsActivity::class.java)
        // The carpool goes under the literal key "ARGUMENT_CARPOOL", the same text as
        // CarpoolTripStopsActivity.ARGUMENT_CARPOOL. Changing one of them means changing the
        // other.
        intent.putExtra("ARGUMENT_CARPOOL", carpool)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
    }

    private fun showFindCarpool() {
        val intent = Intent(this, FindCarpoolsActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_from_right, R.anim.hold)
    }

    /**
     * Nothing happens while the activity is finishing. show is called only when the HUD is not
     * already showing, so repeated refreshes do not stack it.
     */
    private fun showGlobalProgress() {
        if (!isFinishing) {
            if (mProgressHUD?.isShowing != true) {
                mProgressHUD?.show()
            }
        }
    }

    fun dismissGlobalProgress() {
        if (!isFinishing) {
            if (mProgressHUD?.isShowing == true) {
                mProgressHUD?.dismiss()
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Closes the screen through overridePendingTransitionAndFinish, then returns false.
        overridePendingTransitionAndFinish()
        return false
    }


    // region Analytics

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "carpools")
    }

    // endregion
}
