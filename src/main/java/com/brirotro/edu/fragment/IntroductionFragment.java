/*
 * Builds one page of the introduction pager from a page index passed in the fragment arguments.
 * newInstance stores the index, onCreate reads it and rejects a bundle that lacks it, and
 * onCreateView fills an icon, a title and a description for that index. Page 0 hides the icon and
 * shows a separate first-page container instead. Each of the two branches in onCreateView has its
 * own page set: the first covers indexes 0 to 2 and ends with a transportation page, the second
 * covers 0 to 8.
 */
package com.brirotro.edu.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.R;

public class IntroductionFragment extends Fragment {

    /**
     * Read once in onCreate from the page argument.
     */
    private int pageIndex;

    /**
     * The index goes through arguments rather than a constructor, so it survives when the
     * framework recreates the fragment.
     */
    public static IntroductionFragment newInstance(int page) {
        IntroductionFragment fragment = new IntroductionFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("page", page);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing page key fails fast with a RuntimeException instead of silently showing page
        // 0.
        if(!getArguments().containsKey("page")){
            throw new RuntimeException("Fragment must contain a \"page\" argument!");
        }
        pageIndex = getArguments().getInt("page");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // Inflates with the activity's inflater rather than the one passed in; attachToRoot is
        // false, so the view is returned unattached.
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_introduction, container, false);
        ImageView icon = (ImageView) view.findViewById(R.id.computer);
        TextView tvTitle = (TextView) view.findViewById(R.id.title);
        TextView tvDesc = (TextView) view.findViewById(R.id.description);
        // Build-flavor specific set of introduction pages
        if ("edulive".equals("sampleschool")) {
            // Three pages here; an index of 3 or more matches no case and keeps the layout's
            // default icon and text.
            switch (pageIndex) {
                case 0:
                    // The first page shows its own container instead of the icon.
                    icon.setVisibility(View.GONE);
                    view.findViewById(R.id.firstPageContainer).setVisibility(View.VISIBLE);
                    tvTitle.setText(getString(R.string.intro_title_1));
                    tvDesc.setText(R.string.intro_description_1);
                    break;
                case 1:
                    icon.setImageResource(R.drawable.ic_dashboard_notification);
                    tvTitle.setText(R.string.intro_title_2);
                    tvDesc.setText(R.string.intro_description_2);
                    break;
                case 2:
                    icon.setImageResource(R.drawable.ic_dashboard_transportation);
                    tvTitle.setText(R.string.intro_title_transportation);
                    tvDesc.setText(R.string.intro_description_transportation);
                    break;
            }
        } else {
            // Nine pages, 0 to 8; any other index matches no case and keeps the layout defaults.
            switch (pageIndex) {
                case 0:
                    icon.setVisibility(View.GONE);
                    view.findViewById(R.id.firstPageContainer).setVisibility(View.VISIBLE);
                    tvTitle.setText(getString(R.string.intro_title_1));
                    tvDesc.setText(R.string.intro_description_1);
                    break;
                case 1:
                    icon.setImageResource(R.drawable.ic_dashboard_notification);
                    tvTitle.setText(R.string.intro_title_2);
                    tvDesc.setText(R.string.intro_description_2);
                    break;
                case 2:
                    icon.setImageResource(R.drawable.ic_dashboard_announcement);
                    tvTitle.setText(R.string.intro_title_3);
                    tvDesc.setText(R.string.intro_description_3);
                    break;
                case 3:
                    icon.setImageResource(R.drawable.ic_dashboard_schedule);
                    tvTitle.setText(R.string.intro_title_4);
                    tvDesc.setText(R.string.intro_description_4);
                    break;
                case 4:
                    icon.setImageResource(R.drawable.ic_dashboard_attendance);
                    tvTitle.setText(R.string.intro_title_5);
                    tvDesc.setText(R.string.intro_description_5);
                    break;
                case 5:
                    icon.setImageResource(R.drawable.ic_dashboard_exam);
                    tvTitle.setText(R.string.intro_title_6);
                    tvDesc.setText(R.string.intro_description_6);
                    break;
                case 6:
                    icon.setImageResource(R.drawable.ic_dashboard_results);
                    tvTitle.setText(R.string.intro_title_7);
                    tvDesc.setText(R.string.intro_description_7);
                    break;
                case 7:
                    icon.setImageResource(R.drawable.ic_dashboard_gallery);
                    tvTitle.setText(R.string.intro_title_8);
                    tvDesc.setText(R.string.intro_description_8);
                    break;
                case 8:
                    icon.setImageResource(R.drawable.ic_dashboard_suggestion);
                    tvTitle.setText(R.string.intro_title_9);
                    tvDesc.setText(R.string.intro_description_9);
                    break;
            }
        }
        // The root view is tagged with its index so that code holding the view can tell which page
        // it shows.
        view.setTag(pageIndex);
        return view;
    }

}
