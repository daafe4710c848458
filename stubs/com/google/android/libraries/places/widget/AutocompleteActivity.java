// Stand-in for the Places SDK (Google server): the place search screen, over a local place list.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A search field over a list of places; the list holds the places whose name or address
 * contains the query, names starting with it first. A tap returns that place, with the fields
 * asked for, as RESULT_OK; back returns RESULT_CANCELED. The places stand in for the search
 * server.
 */
public class AutocompleteActivity extends Activity {

    /**
     * Nothing in this stub sets RESULT_ERROR; the Places SDK's screen returns it when a search
     * fails, with a Status that Autocomplete.getStatusFromIntent reads.
     */
    public static final int RESULT_ERROR = 2;

    private static final Place[] PLACES = {
            place("p-berlin-hbf", "Berlin Hauptbahnhof", "Europaplatz 1, 10557 Berlin", 52.525084, 13.369402),
            place("p-berlin-alex", "Alexanderplatz", "Alexanderplatz, 10178 Berlin", 52.521918, 13.413215),
            place("p-hamburg-hbf", "Hamburg Hauptbahnhof", "Hachmannplatz 16, 20099 Hamburg", 53.552736, 10.006909),
            place("p-munich-hbf", "München Hauptbahnhof", "Bayerstraße 10A, 80335 München", 48.140229, 11.558339),
            place("p-munich-marien", "Marienplatz", "Marienplatz, 80331 München", 48.137393, 11.575448),
            place("p-cologne-dom", "Kölner Dom", "Domkloster 4, 50667 Köln", 50.941278, 6.958281),
            place("p-frankfurt-hbf", "Frankfurt (Main) Hauptbahnhof", "Am Hauptbahnhof, 60329 Frankfurt am Main", 50.107149, 8.663785),
            place("p-stuttgart-hbf", "Stuttgart Hauptbahnhof", "Arnulf-Klett-Platz 2, 70173 Stuttgart", 48.784081, 9.181636),
            place("p-duesseldorf-hbf", "Düsseldorf Hauptbahnhof", "Konrad-Adenauer-Platz 14, 40210 Düsseldorf", 51.219960, 6.794317),
            place("p-leipzig-hbf", "Leipzig Hauptbahnhof", "Willy-Brandt-Platz 5, 04109 Leipzig", 51.345490, 12.381640),
            place("p-zurich-hb", "Zürich HB", "Bahnhofplatz, 8001 Zürich", 47.378177, 8.540192),
            place("p-vienna-hbf", "Wien Hauptbahnhof", "Am Hauptbahnhof 1, 1100 Wien", 48.185184, 16.376413),
    };

    private final List<Place> mShown = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private List<Place.Field> mFields;

    private static Place place(String id, String name, String address, double lat, double lng) {
        return Place.builder().setId(id).setName(name).setAddress(address).setLatLng(new LatLng(lat, lng)).build();
    }

    /** The places matching the query, names that start with it first. */
    static List<Place> search(String query) {
        String q = query.trim().toLowerCase(Locale.ROOT);
        List<Place> starts = new ArrayList<>();
        List<Place> contains = new ArrayList<>();
        for (Place place : PLACES) {
            String name = place.getName().toLowerCase(Locale.ROOT);
            // Matching is local and by substring instead of by server predictions: the query
            // "haupt" starts no name, so all eight Hauptbahnhof entries, Wien included, land in
            // the contains list in table order.
            if (name.startsWith(q)) {
                starts.add(place);
            } else if (name.contains(q) || place.getAddress().toLowerCase(Locale.ROOT).contains(q)) {
                contains.add(place);
            }
        }
        starts.addAll(contains);
        return starts;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFields = new ArrayList<>();
        String[] fields = getIntent().getStringArrayExtra(Autocomplete.EXTRA_FIELDS);
        if (fields != null) {
            for (String field : fields) {
                mFields.add(Place.Field.valueOf(field));
            }
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        EditText query = new EditText(this);
        query.setHint("Search");
        query.setSingleLine(true);
        ListView list = new ListView(this);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra(Autocomplete.EXTRA_PLACE, withFields(mShown.get(position))));
            finish();
        });
        root.addView(query, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                show(s.toString());
            }
        });
        String initialQuery = getIntent().getStringExtra(Autocomplete.EXTRA_QUERY);
        query.setText(initialQuery != null ? initialQuery : "");
        show(query.getText().toString());
    }

    /** The place with only the fields the caller asked for. */
    private Place withFields(Place place) {
        return Place.builder()
                .setId(mFields.contains(Place.Field.ID) ? place.getId() : null)
                .setName(mFields.contains(Place.Field.NAME) ? place.getName() : null)
                .setAddress(mFields.contains(Place.Field.ADDRESS) ? place.getAddress() : null)
                .setLatLng(mFields.contains(Place.Field.LAT_LNG) ? place.getLatLng() : null)
                .build();
    }

    private void show(String query) {
        mShown.clear();
        mAdapter.clear();
        // An empty query lists nothing, like the search server.
        if (!query.trim().isEmpty()) {
            mShown.addAll(search(query));
        }
        for (Place place : mShown) {
            mAdapter.add(place.getName() + "\n" + place.getAddress());
        }
    }
}
