/*
 * Autocomplete adapter whose filter fetches up to five suggestions for the typed text and shows
 * their names. Filtering runs on the Filter's worker thread and publishing runs on the UI thread.
 * lastKeySearch is shared by both steps and can be set from outside; it skips a fetch when the
 * same text is filtered twice in a row.
 */
package com.dorrorix.kpop.ringtones.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dorrorix.kpop.ringtones.R;
import com.dorrorix.kpop.ringtones.model.Ringtone;
import com.dorrorix.kpop.ringtones.request.HttpGetService;

import java.util.ArrayList;
import java.util.List;

public class SearchRingtoneAdapter extends BaseAdapter implements Filterable {
    /**
     * Number of results.
     */
    private static final int MAX_RESULTS = 5;

    /**
     * Context.
     */
    private Context mContext;

    /**
     * List of suggested ringtones.
     */
    private List<Ringtone> resultList = new ArrayList<>();
    private String lastKeySearch = "";

    public SearchRingtoneAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        // Counts the last published results; an empty or repeated query leaves the previous list
        // in place.
        return resultList.size();
    }

    @Override
    public Ringtone getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Presetting the key makes the next filter with exactly that text skip the fetch and return no
     * results.
     */
    public void setLastKeySearch(String lastKeySearch) {
        this.lastKeySearch = lastKeySearch;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.dropdown_item_line, parent, false);
        }
        TextView textDisplay = convertView.findViewById(R.id.text_display);
        Ringtone item = getItem(position);
        textDisplay.setText(item.getName());
        // The font is loaded from assets on every getView call.
        Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/UTM_Helve_1.ttf");
        textDisplay.setTypeface(typeface);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // check lastKeySearch != constraint.toString()
                if (constraint != null && constraint.length() > 0 && !lastKeySearch.equals(constraint.toString())) {
                    lastKeySearch = constraint.toString();
                    List<Ringtone> ringtones = findRingtone(mContext, constraint.toString());
                    // Assign the data to the FilterResults
                    filterResults.values = ringtones;
                    filterResults.count = ringtones.size();
                } else {
                    lastKeySearch = "";
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.count > 0) {
                    // Only a non-empty result replaces the list; a zero count invalidates the view
                    // but keeps the old resultList.
                    resultList = (List<Ringtone>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }};
    }

    /**
     * search ringtones with key.
     */
    private List<Ringtone> findRingtone(Context context, String subKeyword) {
        // Called from performFiltering, so it runs on the filter's worker thread rather than the
        // UI thread.
        return HttpGetService.getSuggestion(subKeyword, MAX_RESULTS);
    }
}
