/*
 * Shows the school verification layout with a ViewPager whose pages come from a CustomPagerAdapter
 * given the six drawable ids below.
 */
package in.milanor;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.milanor.CustomAdapters.CustomPagerAdapter;

public class ViewScreenFragment extends Fragment{

    int[] image_array = {R.drawable.myschool_1,R.drawable.myschool_2,R.drawable.myschool_3,R.drawable.myschool_4,R.drawable.myschool_5,R.drawable.myschool_6};
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null root means the layout's top-level layout params are not resolved against
        // container.
        View v = inflater.inflate(R.layout.school_verification_screen_layout, null);
        Context context = getActivity().getBaseContext();
        ViewPager viewPager =v.findViewById(R.id.viewpager);
        viewPager.setAdapter(new CustomPagerAdapter(context, image_array));
        return v;
    }
}
