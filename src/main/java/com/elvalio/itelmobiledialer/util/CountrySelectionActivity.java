/*
 * Lists countries, each with a name and a flag, from resource arrays. A tap stores the matching
 * code in the default preferences under countrycode and closes the list.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.ListActivity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.elvalio.mobiledialer.geovoiz.naztel_66430.R;

public final class CountrySelectionActivity extends ListActivity {

    private String[] countryCodes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        countryCodes = getResources().getStringArray(R.array.country_codes);
        // Flags are read as a TypedArray so that each resource id can be taken out, with 0 for an
        // entry that has none; the array is recycled once the ids are copied.
        TypedArray flags = getResources().obtainTypedArray(R.array.country_flags);
        int[] flagResIds = new int[flags.length()];
        for (int i = 0; i < flagResIds.length; i++) {
            flagResIds[i] = flags.getResourceId(i, 0);
        }
        flags.recycle();
        setListAdapter(new CountryListAdapter(this, getResources().getStringArray(R.array.country_names), flagResIds,
                countryCodes));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The tapped position indexes country_codes, so that array must keep the order of the
        // names; commit writes the value before finish runs.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("countrycode", countryCodes[position])
                .commit();
        finish();
    }
}
