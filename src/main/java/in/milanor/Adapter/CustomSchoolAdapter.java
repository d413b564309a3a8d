/*
 * Offers school suggestions that match typed text, with each row showing a school's name and
 * address over alternating blue backgrounds. The constructor keeps three lists: mListschool is the
 * list handed to ArrayAdapter, so clear and add in the filter change it; tempSchool is a copy that
 * holds every school and is what each search scans; suggestions holds the latest matches. A filter
 * pass runs performFiltering, then publishResults replaces the shown rows with the matches.
 */
package in.milanor.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import in.milanor.GetterSetter.CategoryUtility;
import in.milanor.R;

import java.util.ArrayList;

public class CustomSchoolAdapter extends ArrayAdapter<CategoryUtility> implements Filterable {

    Context mContext;
    private ArrayList<CategoryUtility> mListschool;
    private ArrayList<CategoryUtility> suggestions;
    private ArrayList<CategoryUtility> tempSchool;

    public CustomSchoolAdapter(Context context, ArrayList<CategoryUtility> schoolName) {
        super (context,android.R.layout.simple_list_item_multiple_choice, schoolName);
        mContext = context;
        mListschool = schoolName;
        // Copied so the full set survives when publishResults clears the shown list.
        tempSchool = new ArrayList<CategoryUtility>(schoolName);
        suggestions = new ArrayList<CategoryUtility>(schoolName);
    }

    public CategoryUtility getItem(int i) {
        // Reads the list that clear and add rewrite, so a position refers to the current filtered
        // rows.
        return mListschool.get(i);
    }

    public View getView(int position, View view, ViewGroup viewGroup) {
        CategoryUtility getschool = getItem(position);
        int previousType = getItemViewType(position);


        if (view == null) {
            // Passing the parent with attachToRoot false gives the row the parent's layout params
            // without adding it to the parent.
            view = LayoutInflater.from(getContext()).inflate
                    (R.layout.custom_school_list, viewGroup, false);
        }

        TextView txtSchool = view.findViewById(R.id.school_name);
        // alternate row colours
        if (position%2==0){
            txtSchool.setBackgroundColor(Color.parseColor("#055882"));
        }
        else {
            txtSchool.setBackgroundColor(Color.parseColor("#37799b"));
        }

        if (txtSchool!=null){
            // Unlike convertResultToString, this row text puts a space after the newline before
            // the address.
            txtSchool.setText(getschool.getSchool_name()+"\n "+getschool.getSchool_address());
        }

       return view;

    }

    Filter myFilter = new Filter() {

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            CategoryUtility school = ((CategoryUtility) resultValue);
            return school.getSchool_name() + "\n" + school.getSchool_address();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // A null constraint returns empty results with count 0, so publishResults keeps the
            // current rows.
            if(constraint != null) {
                // A new suggestions list for each constraint: this runs off the UI thread, where
                // the previous list may still be being shown.
                suggestions = new ArrayList<CategoryUtility>();
                String cons= String.valueOf(constraint);
                Log.d (cons, "constrainst");
                for (CategoryUtility school : tempSchool) {
                    // Matching is a case-insensitive substring test on the name only; for example,
                    // "high" matches "Central High School", but a match in the address alone does
                    // not count.
                    if(school.getSchool_name().toLowerCase().contains(constraint.toString().toLowerCase())){
                        suggestions.add(school);
                        Log.d (String.valueOf(suggestions), "suggestion");
                    }
                }
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<CategoryUtility> s = (ArrayList<CategoryUtility>) results.values;
            // Only a non-empty match list replaces the rows; zero matches leave the previous rows
            // in place.
            if (results != null && results.count > 0) {
                clear();
                for (CategoryUtility sch : s) {
                    add(sch);
                    notifyDataSetChanged();
                }
            }

            
        }
    };

    public Filter getFilter() {
        return myFilter;
    }
}
