/*
 * Loads the user's family from the API and shows either a member list or an empty start screen
 * with actions. Every load runs through refreshViews, which is triggered on each resume and by
 * pull-to-refresh. That method hides all sections, shows a progress overlay, stores the result in
 * mFamily, and then calls showStartState to pick which layout to show. showMembers builds the list
 * adapter once and gives it fresh entries on every load. The invite actions open a separate screen
 * once a family has been loaded.
 */
package de.torralix.fleetbutler.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.kaopiz.kprogresshud.KProgressHUD
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.adapter.FamilyMembersAdapter
import de.torralix.fleetbutler.extensions.setupGlobalProgressView
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.Family
import de.torralix.fleetbutler_sdk.models.Person

class FamilySharingActivity : IndividualActivity() {
    /**
     * Last family returned by the API; it stays null until the first successful load and is not
     * cleared when a load fails, so later renders reuse the previous result.
     */
    internal var mFamily: Family? = null
    /**
     * Wraps the member list: it is visible only in the member state and hidden in the start state.
     */
    internal lateinit var mRefreshLayout: SwipeRefreshLayout
    private lateinit var mStartLayout: View
    private lateinit var mActionsLayout: View
    private lateinit var mInviteMember: View
    private lateinit var mMembersLayout: View
    private lateinit var mProgressHUD: KProgressHUD

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_family_sharing)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        mProgressHUD = setupGlobalProgressView()
        mStartLayout = findViewById(R.id.start_layout)
        mActionsLayout = findViewById(R.id.actions_layout)
        mMembersLayout = findViewById(R.id.members_list_layout)
        mInviteMember = findViewById(R.id.invite_member)
        mRefreshLayout = findViewById(R.id.swipe_refresh)
        // The main action and the invite row share one handler, so both fall back to a reload when
        // no family is loaded yet.
        findViewById<View>(R.id.main_action).setOnClickListener { showInviteMember() }
        mInviteMember.setOnClickListener { showInviteMember() }
        mRefreshLayout.setOnRefreshListener { refreshViews() }
    }

    override fun onResume() {
        super.onResume()
        // Reloads every time the screen returns to the foreground, so changes made in the invite
        // screen show up on return.
        refreshViews()
    }

    private fun refreshViews() {
        // Hides every section first so old content isn't visible while the request runs.
        hideStartState()
        showGlobalProgress()
        val api = Api.getInstance()
        api.getFamily(this, object : Callback<Family>() {
            override fun success(result: Family) {
                mFamily = result
                dismissGlobalProgress()
                // The load may have come from a pull gesture, so the swipe spinner is stopped on
                // both outcomes.
                mRefreshLayout.isRefreshing = false
                showStartState()
            }

            override fun failure(error: Callback.Error, json: org.json.JSONObject?) {
                dismissGlobalProgress()
                mRefreshLayout.isRefreshing = false
                showStartState()
            }
        })
    }

    internal fun showStartState() {
        // Only members are counted, not the organizer: a family with an organizer but an empty
        // member list shows the start state.
        if (mFamily?.members?.isNotEmpty() == true) {
            mStartLayout.visibility = View.GONE
            mActionsLayout.visibility = View.GONE
            showMembers()

            val inviteUrl = mFamily?.inviteUrl
            // The invite row appears only with a non-blank invite URL, although showInviteMember
            // itself only checks that a family is loaded.
            if (inviteUrl.isNullOrBlank()) {
                mInviteMember.visibility = View.GONE
            } else {
                mInviteMember.visibility = View.VISIBLE
            }
        } else {
            mStartLayout.visibility = View.VISIBLE
            mActionsLayout.visibility = View.VISIBLE
            // Hiding the refresh layout removes pull-to-refresh in this state, so a reload comes
            // only from onResume or the main action.
            mRefreshLayout.visibility = View.GONE
        }
    }

    private fun hideStartState() {
        mStartLayout.visibility = View.GONE
        mActionsLayout.visibility = View.GONE
        mRefreshLayout.visibility = View.GONE
    }

    private fun showInviteMember() {
        mFamily?.let {
            val intent = Intent(this, InviteFamilyMemberActivity::class.java)
            intent.putExtra("ARGUMENT_FAMILY", it)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold)
        } ?: run {
            // No family is loaded yet, so the tap triggers a fetch instead of navigating.
            refreshViews()
        }
    }

    private fun showMembers() {
        // The organizer goes first, then the members: an organizer plus two members gives three
        // rows, with the organizer at index 0.
        val people = ArrayList<Person>()

        mFamily?.organizer?.let {
            people.add(it)
        }
        mFamily?.members?.let {
            people.addAll(it)
        }

        mRefreshLayout.visibility = View.VISIBLE

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        mMembersLayout.visibility = View.VISIBLE
        recyclerView.visibility = View.VISIBLE

        var adapter : FamilyMembersAdapter? = recyclerView.adapter as? FamilyMembersAdapter

        // The adapter and decorations are set up only on the first call, so repeated loads don't
        // stack divider decorations.
        if (adapter == null) {
            recyclerView.itemAnimator = DefaultItemAnimator()
            val layoutManager = LinearLayoutManager(this)
            recyclerView.addItemDecoration(DividerItemDecoration(this, layoutManager.orientation))
            recyclerView.layoutManager = layoutManager

            // The organizer id is fixed when the adapter is created and isn't updated by later
            // loads.
            adapter = FamilyMembersAdapter(mFamily?.organizer?.id)
            adapter.applyEmptyState(recyclerView, findViewById(R.id.empty))
            recyclerView.adapter = adapter
        }

        adapter.setEntries(people)
        adapter.reload(this, false)
    }

    private fun showGlobalProgress() {
        // The isFinishing guard skips HUD changes when the activity is closing, for example when
        // the API callback arrives after finish.
        if (!isFinishing) {
            if (!mProgressHUD.isShowing) mProgressHUD.show()
        }
    }

    internal fun dismissGlobalProgress() {
        if (!isFinishing) {
            if (mProgressHUD.isShowing) mProgressHUD.dismiss()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        overridePendingTransitionAndFinish()
        return false
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, "family_sharing")
    }
}
