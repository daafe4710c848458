/*
 * Lists the user's teams as a single-choice list and passes a tapped team to the host activity.
 * onCreateView wires the list and the add button, and onResume reloads the teams. The API callback
 * stores the first page offline, then hands the teams to showTeams. showTeams replaces the adapter
 * and mTeams together, so a tap position always indexes the list the rows came from.
 */
package de.torralix.fleetbutler.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.activities.SharingOffersMapActivity
import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler.helper.TeamHelper
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.models.Team
import de.torralix.fleetbutler_sdk.models.TeamsResponse

/**
 * The drawer page with the user's teams (sharing offers), the selected one checked. A tap hands
 * the team to the hosting dashboard; the button below offers to join further sharing offers.
 */
class TeamSelectFragment : Fragment() {

    /**
     * Starts empty and is set only in showTeams, so a tap before the first load finds no rows.
     */
    private var mTeams: List<Team> = emptyList()

    /**
     * Null until onCreateView runs; showTeams does nothing while it is null.
     */
    private var mListView: ListView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_team_select, container, false)
        mListView = view.findViewById(R.id.list)
        // Taps are ignored when the host activity is not a NavigationFragment.DrawerActivity.
        mListView?.setOnItemClickListener { _, _, position, _ ->
            (activity as? NavigationFragment.DrawerActivity)?.onTeamSelected(mTeams[position])
        }
        val addButton = view.findViewById<View>(R.id.add_sharing_offer)
        // A boolean resource decides whether the button shows; GONE also drops the space it takes.
        addButton.visibility = if (resources.getBoolean(R.bool.show_add_sharing_offers)) View.VISIBLE else View.GONE
        addButton.setOnClickListener {
            startActivity(Intent(activity, SharingOffersMapActivity::class.java).putExtra("ARGUMENT_IS_LOGGED_IN_MODE", true))
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // Loading in onResume refreshes the list each time the fragment comes back, e.g. after
        // returning from the sharing offers map.
        loadTeams()
    }

    private fun loadTeams() {
        // With no attached activity no request is made.
        val context = activity ?: return
        Api.getInstance().getTeams(context, object : BasicCallback<TeamsResponse>(context) {
            override fun success(teamsResponse: TeamsResponse) {
                // Only the first page is kept for offline use, as the dashboard does.
                if (teamsResponse.pagination?.currentPage == 1) TeamHelper.setOfflineTeams(context, teamsResponse)
                // A response without teams clears the list instead of keeping the old rows.
                showTeams(teamsResponse.teams ?: emptyList())
            }
        })
    }

    private fun showTeams(teams: List<Team>) {
        val listView = mListView ?: return
        mTeams = teams
        listView.adapter = ArrayAdapter(listView.context, android.R.layout.simple_list_item_single_choice, teams.map { it.name })
        val selectedId = Api.getInstance().selectedTeam?.id
        // With teams of ids 4, 7 and 9 and team 7 selected, row 1 is checked; if no team has the
        // selected id, indexOfFirst gives -1 and no row is checked.
        teams.indexOfFirst { it.id == selectedId }.takeIf { it >= 0 }?.let { listView.setItemChecked(it, true) }
    }
}
