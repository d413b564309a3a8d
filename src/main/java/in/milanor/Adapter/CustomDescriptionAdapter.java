/*
 * Lists work entries, with each CategoryUtility supplying a title, a description and a work date
 * for the three text views of a row. The data lives in mDescription rather than in the
 * ArrayAdapter's own storage, so getCount and getItem are overridden to read that list.
 */
package in.milanor.Adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import in.milanor.GetterSetter.CategoryUtility;
import in.milanor.R;

import java.util.List;

public class CustomDescriptionAdapter extends ArrayAdapter<CategoryUtility> {
    /**
     * Held by reference, so edits to the caller's list appear once the adapter is told the data
     * changed.
     */
    public List<CategoryUtility> mDescription;
    int viewtResourceID;
    private LayoutInflater mInflater;


    public CustomDescriptionAdapter(Context context, int resource, List<CategoryUtility> description) {
        // The list is not passed to super; the base adapter's own storage stays empty and the
        // overrides below supply the data.
        super(context, resource);
        mDescription = description;
        mInflater = LayoutInflater.from(context);
        viewtResourceID = resource;
    }

    @Override
    public int getCount() {
        return mDescription.size();
    }

    @Override
    public CategoryUtility getItem(int i) {
        return mDescription.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        // Inflates only when no recycled view is given; the holder in the tag limits view lookups
        // to once per row view.
        if (view == null) {
            view = mInflater.inflate(viewtResourceID, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder= (ViewHolder) view.getTag();
        }
        Log.d (mDescription.get(i).getDescription(), "getDescription");
        holder.description.setText(mDescription.get(i).getDescription());
        holder.title.setText(mDescription.get(i).getTitle());
        holder.date.setText(mDescription.get(i).getWorkdate());
        return view;
    }



    private class ViewHolder {

        TextView title;
        TextView description;
        TextView date;


        public ViewHolder(View cellView) {
            title = cellView.findViewById(R.id.work_title);
            description = cellView.findViewById(R.id.description_id);
            date = cellView.findViewById(R.id.date_id);
        }
    }

}
