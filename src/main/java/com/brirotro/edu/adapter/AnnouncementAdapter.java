/*
 * Shows a mixed RecyclerView list of announcements and ads, picking a row layout per item from its
 * isAd flag and reporting taps, long presses and ad taps to one AnnouncementListener.
 * onCreateViewHolder and onBindViewHolder both go through getItemViewType, so the holder cast
 * during binding always matches the inflated layout. highlightItem sets an item's read flag and
 * rebinds it so its highlighter blinks once. Each item's expanded flag serves as a selection mark:
 * getSelectedItems reads it, clearSelection resets it, and it is drawn as a background tint. The
 * list is kept by reference, so removeItems also changes the caller's list.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.brirotro.edu.R;
import com.brirotro.edu.beans.Announcement;
import com.brirotro.edu.utils.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter used for announcement listing
 */

public class AnnouncementAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<Announcement> items;
    private AnnouncementListener listener;
    /**
     * A single animation object shared by every row; binding starts it on a row's highlighter only
     * when that item's read flag is set.
     */
    private Animation highlightAnimation;

    /**
     * Resolved once here; a row gets highlightColor while its item is marked expanded (selected)
     * and defaultColor otherwise.
     */
    private final int highlightColor;
    private final int defaultColor;

    public AnnouncementAdapter(Context context, List<Announcement> items, AnnouncementListener listener) {
        this.context = context;
        this.listener = listener;
        this.items = items;

        // Fades from transparent to opaque over 700 ms; with REVERSE and two repeats it runs three
        // passes (in, out, in), about 2100 ms. No fill-after is set, so the highlighter then
        // returns to its own INVISIBLE state.
        highlightAnimation = new AlphaAnimation(0, 1);
        highlightAnimation.setDuration(700);
        highlightAnimation.setInterpolator(new DecelerateInterpolator());
        highlightAnimation.setRepeatMode(Animation.REVERSE);
        highlightAnimation.setRepeatCount(2);

        highlightColor = context.getResources().getColor(R.color.row_highlighted_background);
        defaultColor = context.getResources().getColor(R.color.transparent);
    }

    /**
     * Holder for ordinary announcement rows; the whole row is the click and long-click target, and
     * both forward the item at the holder's current adapter position.
     */
    public class AnnouncementViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        ImageView icon,highlighter;
        TextView title;
        TextView unpublishedLabel;
        TextView date,sender;

        private AnnouncementListener listener;

        public AnnouncementViewHolder(View itemView, AnnouncementListener listener) {
            super(itemView);
            this.icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            this.highlighter = (ImageView) itemView.findViewById(R.id.ivHighlighter);
            this.title = (TextView) itemView.findViewById(R.id.tv_title);
            this.unpublishedLabel = (TextView) itemView.findViewById(R.id.tv_unpublished);
            date = (TextView) itemView.findViewById(R.id.tv_date);
            this.sender = (TextView) itemView.findViewById(R.id.tvSender);

            this.listener = listener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // -1 means the holder is no longer tied to an adapter position, for example during a
            // removal animation, so there is no item to report.
            if (getAdapterPosition() == -1)
                return;

            highlighter.clearAnimation();   //Announcement is read,there is no need to show the highlight icon,so clear its animation if any.

            // The position is read at tap time rather than cached at bind time, so the reported
            // item stays right after rows shift.
            listener.onItemClick(items.get(getAdapterPosition()), getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (getAdapterPosition() == -1)
                return false;

            listener.onItemLongClick(items.get(getAdapterPosition()), getAdapterPosition());

            return false;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType returns 1 only for items whose isAd equals 1; every other item gets the
        // announcement row.
        if (viewType == 1)
            return new AdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_ad, parent, false), listener);

        return new AnnouncementViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_announcement, parent, false), listener);
    }

    @Override
    public int getItemViewType(int position) {
        // Must stay in step with the switch in onBindViewHolder, which casts the holder according
        // to this value.
        return items.get(position).isAd == 1 ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
        switch (getItemViewType(position)) {
            case 1:
                AdViewHolder adHolder = (AdViewHolder) holder1;

                // Picasso loads the ad image asynchronously and shows the launcher icon both while
                // loading and if the load fails.
                Picasso.with(context).load(items.get(position).adImage).error(R.mipmap.ic_launcher).placeholder(R.mipmap.ic_launcher).into(adHolder.icon);
                adHolder.title.setText(items.get(position).title);
                adHolder.description.setText(items.get(position).adDescription);

                // The ad's type picks the call-to-action label. Types 1 to 3 show the button with
                // their own text, and any other value hides it so a recycled row does not keep an
                // earlier label.
                switch (items.get(position).type) {
                    case 1:
                        adHolder.button.setVisibility(View.VISIBLE);
                        adHolder.button.setText("KNOW MORE");
                        break;
                    case 2:
                        adHolder.button.setVisibility(View.VISIBLE);
                        adHolder.button.setText("INQUIRY");
                        break;
                    case 3:
                        adHolder.button.setVisibility(View.VISIBLE);
                        adHolder.button.setText("CONTACT US");
                        break;
                    default:
                        adHolder.button.setVisibility(View.GONE);
                        break;
                }

                break;
            default:
                AnnouncementViewHolder holder = (AnnouncementViewHolder) holder1;

                Announcement announcement = items.get(position);

                holder.title.setText(announcement.title);

                // An empty or null sender hides the line rather than showing a bare "Sent By:"
                // prefix.
                if (!TextUtils.isEmpty(announcement.sentBy)) {
                    holder.sender.setVisibility(View.VISIBLE);
                    holder.sender.setText(Html.fromHtml("<b>Sent By: </b>" + announcement.sentBy));
                } else
                    holder.sender.setVisibility(View.GONE);

                try {
                    // Parses the date in the fixed server pattern with an English locale and
                    // reformats it through the app's display format; a string that does not match
                    // is shown as it came.
                    holder.date.setText(AppUtils.getDisplayDateFormat().format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(announcement.annDate)));
                } catch (ParseException e) {
                    holder.date.setText(announcement.annDate);
                    e.printStackTrace();
                }

                // The type picks the icon and its circle background. 1, 2 and 3 use the admin,
                // teacher and system icons, 4 and 5 share the cake icon, and any other value falls
                // back to the original admin icon on orange.
                switch (announcement.type) {
                    case 1:
                        holder.icon.setImageResource(R.drawable.ic_admin_announcement);
                        holder.icon.setBackgroundResource(R.drawable.circle_orange_filled);
                        break;
                    case 2:
                        holder.icon.setImageResource(R.drawable.ic_teacher_announcement);
                        holder.icon.setBackgroundResource(R.drawable.circle_orange_filled);
                        break;
                    case 3:
                        holder.icon.setImageResource(R.drawable.ic_system_announcement);
                        holder.icon.setBackgroundResource(R.drawable.circle_purple);
                        break;
                    case 4:
                    case 5:
                        holder.icon.setImageResource(R.drawable.ic_cake_24dp);
                        holder.icon.setBackgroundResource(R.drawable.circle_purple);
                        break;
                    default:
                        holder.icon.setImageResource(R.drawable.ic_original_admin_announcement);
                        holder.icon.setBackgroundResource(R.drawable.circle_orange_filled);
                        break;
                }

                // Only the value "0" (case ignored) shows the unpublished label; any other string
                // hides it.
                if (announcement.isPublished.equalsIgnoreCase("0"))
                    holder.unpublishedLabel.setVisibility(View.VISIBLE);
                else
                    holder.unpublishedLabel.setVisibility(View.GONE);

                // read is a one-shot request from highlightItem. It is cleared here so later
                // rebinds, such as scrolling back, do not replay the blink. The highlighter is set
                // INVISIBLE so it is seen only while the animation runs.
                if (announcement.read) {
                    announcement.read = false;
                    holder.highlighter.setVisibility(View.INVISIBLE);
                    holder.highlighter.startAnimation(highlightAnimation);
                } else
                    holder.highlighter.setVisibility(View.GONE);

                // Both outcomes set the background explicitly, so a recycled row never keeps a
                // previous item's selection tint.
                holder.itemView.setBackgroundColor(items.get(position).expanded ? highlightColor : defaultColor);
        }
    }

    /**
     * Holder for ad rows; only a plain tap is handled, and it is reported through onAdClick
     * instead of onItemClick.
     */
    private class AdViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView title;
        TextView description;
        TextView button;

        AnnouncementListener listener;

        AdViewHolder(View itemView, AnnouncementListener listener) {
            super(itemView);

            this.icon = (ImageView) itemView.findViewById(R.id.ivAdIcon);
            this.title = (TextView) itemView.findViewById(R.id.tvAdTitle);
            this.description = (TextView) itemView.findViewById(R.id.tvAdDescription);
            this.button = (TextView) itemView.findViewById(R.id.tvBtn);

            this.listener = listener;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == -1)
                        return;

                    AdViewHolder.this.listener.onAdClick(items.get(getAdapterPosition()), getAdapterPosition());
                }
            });
        }


    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface AnnouncementListener {
        void onItemClick(Announcement item, int index);

        void onItemLongClick(Announcement item, int index);

        void onAdClick(Announcement item, int index);
    }

    /**
     * Marks the item at index so its next bind plays the highlight once; notifyItemChanged
     * triggers that bind for this row only. index must lie within the list.
     */
    public void highlightItem(int index) {
        items.get(index).read = true;
        notifyItemChanged(index);
    }

    /**
     * Removes every item equal, by Announcement's equals, to one in the given list, then redraws
     * all rows because the removed positions are not tracked.
     */
    public void removeItems(List<Announcement> StudentMessages) {
        items.removeAll(StudentMessages);
        notifyDataSetChanged();
    }

    /**
     * Returns a new list of the items currently marked expanded, in list order; an empty result
     * means nothing is selected.
     */
    public List<Announcement> getSelectedItems() {
        List<Announcement> selectedItems = new ArrayList<>();
        for (Announcement Announcement : items)
            if (Announcement.expanded)
                selectedItems.add(Announcement);

        return selectedItems;
    }

    /**
     * Resets every expanded flag and redraws all rows so their tints fall back to defaultColor.
     */
    public void clearSelection() {
        for (Announcement Announcement : items)
            if (Announcement.expanded)
                Announcement.expanded = false;

        notifyDataSetChanged();
    }

}
