/*
 * Builds one ListView row per parent, with the name, a tappable mobile number and one small text
 * line for each child. Rows are recycled: a holder is created and stored as the view's tag only
 * when a new view is inflated. Every call rebinds all fields and rebuilds the children lines, so a
 * reused row never keeps another parent's data.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.beans.ParentBean;
import com.brirotro.edu.utils.AppUtils;
import com.brirotro.edu.utils.myFont.MyTextView;

import java.util.ArrayList;

public class ViewStatusParentListAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<ParentBean> parents;
    /**
     * One LayoutParams instance is shared by every child TextView that getView creates.
     */
    LinearLayout.LayoutParams rowLayoutParams;
    private LayoutInflater inflater;

    public ViewStatusParentListAdapter(Context context, ArrayList<ParentBean> parents) {
        this.context = context;
        this.parents = parents;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public int getCount() {
        return parents.size();
    }

    @Override
    public Object getItem(int position) {
        return parents.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position also serves as the item id.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {


        // A null view means there is no recycled row, so one is inflated and its lookups are
        // cached in the tag. Later calls with a reused view skip findViewById.
        if (view == null) {
            view = inflater.inflate(R.layout.list_row_view_status_parent_list, parent, false);

            ParentViewHolder parentViewHolder = new ParentViewHolder();
            parentViewHolder.nameView = (TextView) view.findViewById(R.id.parent_name);
            parentViewHolder.mobileView = (TextView) view.findViewById(R.id.parent_mobile_number);
            parentViewHolder.childrenLayout = (LinearLayout) view.findViewById(R.id.childrenLayout);
            view.setTag(parentViewHolder);
        }

        ParentViewHolder holder = (ParentViewHolder) view.getTag();

        holder.nameView.setText(parents.get(position).getName());
        holder.mobileView.setText(parents.get(position).getMobileNumber());

        // The listener reads the number from the tapped view at click time. A recycled row
        // therefore dials whatever number was bound to it last.
        holder.mobileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.dialPhone(context,((TextView)view).getText().toString());
            }
        });
        // A recycled row still holds the previous parent's children, so clearing them first
        // prevents duplicated lines.
        holder.childrenLayout.removeAllViews();
        for (int i = 0; i < parents.get(position).getChildren().size(); i++) {
            rowLayoutParams.gravity = Gravity.BOTTOM;
            TextView textView = new MyTextView(context);
            textView.setLayoutParams(rowLayoutParams);
            // The size is in sp, the default unit of setTextSize(float).
            textView.setTextSize(12);
            textView.setText(parents.get(position).getChildren().get(i));
            holder.childrenLayout.addView(textView);
        }

        return view;
    }

    private class ParentViewHolder {

        private TextView nameView;
        private TextView mobileView;
        private LinearLayout childrenLayout;
    }
}
