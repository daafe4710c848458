/*
 * Shows a toolbar list with one row per attachment from the intent. Each row is labelled by the
 * attachment's kind, and a tap opens its URL in a Chrome tab.
 */
package de.torralix.fleetbutler.activities

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import de.torralix.fleetbutler.R
import de.torralix.fleetbutler.extensions.setupToolbarWithHome
import de.torralix.fleetbutler.helper.AnalyticsHelper
import de.torralix.fleetbutler.helper.WebRoutesHelper
import de.torralix.fleetbutler_sdk.models.Attachment

/**
 * The legal documents of a vehicle or booking, by kind; a tap opens the document.
 */
class LegalDocumentsActivity : IndividualActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toolbar_list)
        setupToolbarWithHome()
        setTitle(R.string.legal_documents_title)

        // A missing extra yields an empty list rather than a crash.
        val documents = intent.getParcelableArrayListExtra<Attachment>("ARGUMENT_LEGAL_DOCUMENTS") ?: arrayListOf()
        // Labels are looked up by the kind's enum ordinal, so the array must follow the enum's
        // order. A kind with ordinal 2 gets the third string.
        val kindNames = resources.getStringArray(R.array.legal_document_kinds)
        val listView = findViewById<ListView>(R.id.list)
        // A document of no known kind keeps the generic title.
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            documents.map { it.kind?.let { kind -> kindNames[kind.ordinal] } ?: getString(R.string.legal_documents_title) })
        // Rows were mapped from documents in the same order, so the position indexes documents
        // directly.
        listView.setOnItemClickListener { _, _, position, _ ->
            WebRoutesHelper.openUrlInChromeTab(this, documents[position].url, true, false)
        }
    }

    /**
     * Closes with the slide-out transition instead of the default up navigation.
     */
    override fun onSupportNavigateUp(): Boolean {
        overridePendingTransitionAndFinish()
        return false
    }

    override fun setScreenName() {
        AnalyticsHelper.trackCustomScreen(this, AnalyticsHelper.SCREEN_NAME_ATTACHMENTS)
    }
}
