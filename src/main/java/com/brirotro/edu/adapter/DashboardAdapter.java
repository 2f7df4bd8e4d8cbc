/*
 * Fills a dashboard grid with one tile per menu item, showing its icon, its label and an unread
 * badge capped at "99+". Tiles get a minimum height that splits the parent's height between the
 * grid's rows, and tapping a tile starts SuperActivity with the item's static id, adding the whole
 * item list as JSON when the access list is shown.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.beans.UserInfo;

import java.util.List;

/**
 * The adapter class for showing the dashboard
 */


public class DashboardAdapter extends RecyclerView.Adapter<DashboardAdapter.DashboardViewHolder>{
	
	List<UserInfo> items;
	private Context context;
	/**
	 * When true, every tap also serialises the whole item list into the launch intent.
	 */
	private boolean showAccessList;
    private int highlightColor, orangeColor;

	public DashboardAdapter(Context context, List<UserInfo> items, boolean showAccessList) {
		
		this.items = items;
		this.context=context;
		this.showAccessList=showAccessList;

        highlightColor= ContextCompat.getColor(this.context, R.color.highlight_quiz_dashboard);
		orangeColor=ContextCompat.getColor(this.context, R.color.orange);
	}

	@Override
	public DashboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_dashboard, parent, false);
		//The minimum height of each grid item is the parent height divided by the row count (at least 4 rows)
		
		int newRows;
		// Ceiling of size/3 with integer division, for three columns: 7 items gives 6 < 7, so 3
		// rows; 6 items gives 2 rows.
		if(items.size()/3*3 < items.size())
		{
			newRows= 1+ (items.size()/ 3);
		}
		else
		{
			 newRows= (items.size()/ 3);
		}
		
		// With fewer than four rows the divisor stays 4, so short lists get tiles a quarter of the
		// parent's height rather than taller ones.
		if(newRows<4)
		{
			newRows = 4;
		}
		
		// Example: a parent 1200 pixels high with 14 items gives 5 rows and a minimum height of
		// 240. If the parent has not been laid out, its height is 0 and so is the minimum.
		int mHeight = parent.getHeight() / newRows;

		view.setMinimumHeight(mHeight);

		return new DashboardViewHolder(view);
	}

	@Override
	public void onBindViewHolder(DashboardViewHolder holder, int position) {

        UserInfo userInfo = items.get(position);

        // Any exception thrown while setting the icon is printed and the bind goes on to set the
        // label and badge.
        try
		{
            holder.iconImage.setImageResource(userInfo.iconResId);

            if("edulive".equals("munimji"))
			{
				holder.iconImage.setColorFilter(userInfo.appSideStaticId==29?highlightColor:orangeColor, PorterDuff.Mode.SRC_ATOP);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		holder.labelText.setText(userInfo.displayName);

        // Any non-zero count shows the badge: 5 shows "5" and 150 shows "99+".
        if(userInfo.flags!=0)
        {
            holder.unreadCountText.setText(userInfo.flags > 99 ?"99+":String.valueOf(userInfo.flags));
            holder.unreadCountText.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.unreadCountText.setVisibility(View.GONE);
        }
	}



	@Override
	public int getItemCount() {

		return items.size();
	}


	public class DashboardViewHolder extends RecyclerView.ViewHolder {

		ImageView iconImage;
		TextView labelText, unreadCountText;

		public DashboardViewHolder(View view) {

			super(view);

			iconImage = (ImageView) view.findViewById(R.id.iv);
			labelText = (TextView) view.findViewById(R.id.tv);
            unreadCountText = (TextView) view.findViewById(R.id.tvUnreadCount);


			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// A tap with no adapter position is ignored rather than reading the list at
					// -1.
					if(getAdapterPosition()==-1)
					{
						return;
					}

					Intent intent= new Intent(context, SuperActivity.class);
					// The extra is the tapped item's appSideStaticId under "menu_name", read from
					// the current list at click time.
					intent.putExtra("menu_name", items.get(getAdapterPosition()).appSideStaticId);

					if(showAccessList) //that means the access list is being shown
					{
						// Gson serialises every item in the list, not just the tapped one.
						intent.putExtra("accessListArray", new com.google.gson.Gson().toJson(items) );
					}
					context.startActivity(intent);
				}
			});
		}
	}
}
