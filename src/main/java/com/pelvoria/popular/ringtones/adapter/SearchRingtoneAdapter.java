/*
 * Backs an autocomplete dropdown with up to five ringtone suggestions fetched from HttpGetService.
 * The filter queries only when the typed text is non-empty and differs from the last searched key.
 * It publishes the results into resultList, and getView shows each name in a font loaded from
 * assets.
 */
package com.pelvoria.popular.ringtones.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.pelvoria.popular.ringtones.R;
import com.pelvoria.popular.ringtones.model.Ringtone;
import com.pelvoria.popular.ringtones.request.HttpGetService;

import java.util.ArrayList;
import java.util.List;

public class SearchRingtoneAdapter extends BaseAdapter implements Filterable{

    private static final int MAX_RESULTS = 5;
    /**
     * Remembers the last queried text so an identical constraint skips the network;
     * setLastKeySearch lets the caller preset or reset it.
     */
    private String lastKeySearch = "";
    private Context mContext;
    private List<Ringtone> resultList = new ArrayList<Ringtone>();

    public SearchRingtoneAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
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
    public void setLastKeySearch(String keySearch){
        this.lastKeySearch = keySearch;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // If no inflater is available and there is no convertView, the method returns null.
            if (inflater!= null) {
                convertView = inflater.inflate(R.layout.dropdown_item_line, parent, false);
            }
        }
        TextView autoText = null;
        if (convertView!= null) 
             autoText = convertView.findViewById(R.id.text_display);
        if (autoText != null) {
            autoText.setText(getItem(position).getName());
            // The typeface is loaded from assets again on every bind.
            Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/UTMHelve_1.ttf");
            autoText.setTypeface(tf);
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Repeating a key clears it: with lastKeySearch "ab", typing "ab" returns empty
                // results and sets the key to "", so the next "ab" queries again.
                if (constraint!= null && constraint.length() > 0 && !lastKeySearch.equals(constraint.toString()) ) {
                    lastKeySearch = constraint.toString();
                    // performFiltering runs on the Filter's worker thread, so this network call
                    // stays off the main thread.
                    List<Ringtone> ringtones = findRingtone(mContext, constraint.toString());
                    filterResults.values = ringtones;
                    filterResults.count = ringtones.size();
                } else {
                    lastKeySearch = "";
                }
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Zero results leave the old resultList in place and only invalidate the dataset.
                if (results!= null && results.count > 0) {
                    resultList = (List<Ringtone>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }};
    }

    private List<Ringtone> findRingtone(Context context, String keySearch) {
        // The request asks for at most MAX_RESULTS suggestions, which is 5.
        return HttpGetService.getSuggestion(keySearch, MAX_RESULTS);    
    }
}
