/*
 * Backs the country list with three parallel arrays indexed by list position. Names are the row
 * text, flag drawable IDs are the row images, and codes are what getItem returns. Rows are
 * recycled, and their child views are cached in a holder stored in the view's tag.
 */
package com.elvalio.itelmobiledialer.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.mobiledialer.geovoiz.naztel_66430.R;

import java.util.ArrayList;

/**
 * Adapter that lists country names with their flags
 * in the {@link CountrySelectionActivity}.
 */
final class CountryListAdapter extends BaseAdapter {
    
    final CountrySelectionActivity activity;
    
    private String[] countryNames;
    private int[] flagResIds;
    private String[] countryCodes;
    
    /**
     * Copies the raw lists into arrays. The loop runs to names.size(), so flags and codes need at
     * least that many entries or get throws. Each flag must be a non-null Integer so it can unbox.
     */
    public CountryListAdapter(final CountrySelectionActivity activity, final ArrayList names, final ArrayList flags, final ArrayList codes) {
        super();
        this.activity = activity;
        
        this.countryNames = new String[names.size()];
        this.flagResIds = new int[flags.size()];
        this.countryCodes = new String[codes.size()];
        
        for (int i = 0; i < names.size(); i++) {
            this.countryNames[i] = (String) names.get(i);
            this.flagResIds[i] = (Integer) flags.get(i);
            this.countryCodes[i] = (String) codes.get(i);
        }
    }
    
    /**
     * Stores the caller's arrays themselves rather than copies, so later changes to those arrays
     * show in the list.
     */
    public CountryListAdapter(final CountrySelectionActivity activity, final String[] names, final int[] flags, final String[] codes) {
        super();
        this.activity = activity;
        this.countryNames = names;
        this.flagResIds = flags;
        this.countryCodes = codes;
    }
    
    @Override
    public final int getCount() {
        // The count follows names. flagResIds and countryCodes must be at least this long, or
        // getView and getItem throw.
        return countryNames.length;
    }
    
    @Override
    public final Object getItem(final int position) {
        // Returns the code, not the name: position 3 gives countryCodes[3].
        return countryCodes[position];
    }
    
    @Override
    public final long getItemId(final int position) {
        return position;
    }
    
    @Override
    public final View getView(final int position, View currentView, final ViewGroup parent) {
        // A null view means there is no row to recycle, so a new row is inflated and its views are
        // cached in a holder.
        if (currentView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            currentView = inflater.inflate(R.layout.country_list_row_layout, null);
            CountryRowHolder holder = new CountryRowHolder();
            holder.nameView = (TextView) currentView.findViewById(R.id.country_name_textview);
            holder.flagView = (ImageView) currentView.findViewById(R.id.country_flag_imageview);
            currentView.setTag(holder);
        }
        // Every row passed through the block above, so the tag always holds a holder and recycled
        // rows skip findViewById.
        CountryRowHolder holder = (CountryRowHolder) currentView.getTag();
        
        String name = this.countryNames[position];
        holder.nameView.setText(name);
        
        int flagId = this.flagResIds[position];
        holder.flagView.setImageResource(flagId);
        return currentView;
    }
}
