// Stand-in for the Places SDK (Google server): starts the place search and reads its result.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {

    static final String EXTRA_PLACE = "places/selected_place";
    static final String EXTRA_FIELDS = "places/fields";
    static final String EXTRA_QUERY = "places/initial_query";

    private Autocomplete() {
    }

    /** The place picked in AutocompleteActivity, from its RESULT_OK data. */
    public static Place getPlaceFromIntent(Intent intent) {
        return intent.getParcelableExtra(EXTRA_PLACE);
    }

    public static class IntentBuilder {
        private final AutocompleteActivityMode mMode;
        private final List<Place.Field> mFields;
        private String mInitialQuery;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            mMode = mode;
            mFields = fields;
        }

        public IntentBuilder setInitialQuery(String query) {
            mInitialQuery = query;
            return this;
        }

        public Intent build(Context context) {
            if (!Places.isInitialized()) {
                throw new IllegalStateException("Places must be initialized first.");
            }
            String[] fields = new String[mFields.size()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = mFields.get(i).name();
            }
            // The mode travels as an extra that the stub's AutocompleteActivity never reads, so
            // FULLSCREEN and OVERLAY look the same here, unlike in the Places SDK.
            return new Intent(context, AutocompleteActivity.class)
                    .putExtra(EXTRA_FIELDS, fields)
                    .putExtra(EXTRA_QUERY, mInitialQuery)
                    .putExtra("places/mode", mMode.name());
        }
    }
}
