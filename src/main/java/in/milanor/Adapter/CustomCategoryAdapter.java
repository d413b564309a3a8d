/*
 * Shows a fixed list of categories, pairing the name at each position with the drawable ID at the
 * same position in a parallel array. Row views are inflated from the layout resource given to the
 * constructor and reused through a holder stored in the view tag.
 */
package in.milanor.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.milanor.R;

public class CustomCategoryAdapter extends BaseAdapter {
    Context mContext;
    int viewtResourceID;
    private String mcategory_name[];
    private Integer mImageIDs[];
    private LayoutInflater mInflater;

    public CustomCategoryAdapter(Context context, int resource, String[] category_name, Integer[] ImageIDs) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        viewtResourceID = resource;
        mcategory_name = category_name;
        mImageIDs = ImageIDs;
    }

    @Override
    public int getCount() {
        // The count comes from the names alone, so the image array needs at least as many entries
        // as there are names.
        return mcategory_name.length;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Inflation happens only without a recycled view; otherwise the holder saved in the tag is
        // reused.
        if (view == null) {
            view = mInflater.inflate(viewtResourceID, null);
            holder = new ViewHolder(view);
            if (position == 0) {
                view.setTag(holder);
            } else {
                view.setTag(holder);
            }
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.categoryName.setText(mcategory_name[position]);
        // Each Integer drawable ID is unboxed here, so no entry in mImageIDs may be null.
        holder.categoryImage.setImageResource(mImageIDs[position]);
        return view;
    }

    private class ViewHolder {
        TextView categoryName;
        ImageView categoryImage;

        public ViewHolder(View cellView) {
            categoryName = cellView.findViewById(R.id.category_name);
            categoryImage = cellView.findViewById(R.id.category_image);
        }
    }
}
