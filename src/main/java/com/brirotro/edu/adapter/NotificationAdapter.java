/*
 * Lists notifications and ad rows in one RecyclerView, choosing between two row layouts by each
 * item's isAd flag, and reports taps, long presses and ad taps to a NotificationListener.
 * getItemViewType maps isAd 1 to view type 1 and any other value to 0; onCreateViewHolder and
 * onBindViewHolder both branch on that value, so the three must stay in step. Selection lives in
 * each Notification's selected flag: binding paints selected rows with the highlight color,
 * getSelectedItems collects them, and clearSelection and removeItems change the data and then
 * rebind every row. The list is held by reference, so changes made elsewhere need a notify call.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.brirotro.edu.R;
import com.brirotro.edu.beans.Notification;
import com.brirotro.edu.utils.myFont.TypefaceLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Package-private and shared with the caller; every holder reads from it by its current
     * adapter position.
     */
    List<Notification> items;
    private Context context;
    private final int highlightColor;
    private final int transparentColor;
    /**
     * Both formats are built once and reused on every bind; parseDateFormat reads the stored
     * notifDate, displayDateFormat writes the row text, and both use the device's default locale
     * for month names and AM/PM.
     */
    private final SimpleDateFormat displayDateFormat;
    private final SimpleDateFormat parseDateFormat;
    private NotificationListener listener;
    /**
     * Loaded once here, so binding a row only switches between two typefaces that are already
     * loaded.
     */
    private final Typeface regularFont;
    private final Typeface boldFont;

    public NotificationAdapter(Context context, List<Notification> items, NotificationListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        highlightColor = context.getResources().getColor(R.color.row_highlighted_background);
        transparentColor = context.getResources().getColor(R.color.transparent);
        displayDateFormat = new SimpleDateFormat("hh:mm a dd MMM", Locale.getDefault());
        parseDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        regularFont = TypefaceLoader.load("Nunito-Regular.ttf", context);
        boldFont = TypefaceLoader.load("Nunito-Bold.ttf", context);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            // View type 1 gets the ad layout; every other value, including 0, falls through to the
            // notification layout.
            case 1://ad
                return new AdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_ad, parent, false), listener);
        }
        return new NotificationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_notification, parent, false), listener);
    }

    @Override
    public int getItemViewType(int position) {
        // Only an isAd value of exactly 1 counts as an ad; any other value gives a plain
        // notification row.
        return items.get(position).isAd == 1 ? 1 : 0;
    }

    /**
     * Returns a new list of the items whose selected flag is set, in list order; it is empty when
     * no item is selected.
     */
    public List<Notification> getSelectedItems() {
        List<Notification> notifications = new ArrayList<>();
        for(Notification notification : items) {
            if(notification.selected) {
                notifications.add(notification);
            }
        }
        return notifications;
    }

    /**
     * Clears every selected flag and rebinds all rows, so highlighted backgrounds return to
     * transparent.
     */
    public void clearSelection() {
        for(Notification notification : items) {
            if(notification.selected) {
                notification.selected = false;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 0:
                NotificationViewHolder notifViewHolder = (NotificationViewHolder) holder;
                // A date that fails to parse leaves the date text empty; the rest of the binding
                // still runs so recycled rows do not keep another item's icon, font or background.
                try {
                    notifViewHolder.itemView.setClickable(true);
                    notifViewHolder.nameText.setText(items.get(position).title);
                    try {
                        // Example: a stored time of 14:30:00 comes out as "02:30 PM", followed by
                        // the two-digit day and the short month name, and the whole string is then
                        // uppercased.
                        notifViewHolder.dateText.setText(displayDateFormat.format(parseDateFormat.parse(items.get(position).notifDate)).toUpperCase());
                    } catch (Exception e) {
                        notifViewHolder.dateText.setText("");
                        e.printStackTrace();
                    }
                    // A notifIsRead of "0", in any case, gets the bold typeface and any other
                    // value gets the regular one; a null notifIsRead throws here, which skips the
                    // rest of this binding.
                    if (items.get(position).notifIsRead.equalsIgnoreCase("0")) {
                        notifViewHolder.nameText.setTypeface(boldFont, Typeface.BOLD);
                    } else {
                        notifViewHolder.nameText.setTypeface(regularFont, Typeface.NORMAL);
                    }
                    // Set to visible on every bind, so a recycled holder never keeps a hidden
                    // icon.
                    notifViewHolder.iconView.setVisibility(View.VISIBLE);
                    // Types 1 to 6 each get their own dashboard icon; any other type, including 0,
                    // gets the announcement icon.
                    switch (items.get(position).type) {
                        case 1:
                            notifViewHolder.iconView.setImageResource(R.drawable.ic_dashboard_results);
                            break;
                        case 2:
                            notifViewHolder.iconView.setImageResource(R.drawable.ic_dashboard_exam);
                            break;
                        case 3:
                            notifViewHolder.iconView.setImageResource(R.drawable.ic_dashboard_attendance);
                            break;
                        case 4:
                            notifViewHolder.iconView.setImageResource(R.drawable.ic_dashboard_fees);
                            break;
                        case 5:
                            notifViewHolder.iconView.setImageResource(R.drawable.ic_dashboard_placement);
                            break;
                        case 6:
                            notifViewHolder.iconView.setImageResource(R.drawable.ic_dashboard_syllabus_planner);
                            break;
                        default:
                            notifViewHolder.iconView.setImageResource(R.drawable.ic_dashboard_announcement);
                            break;
                    }
                    // The background is taken from the selected flag on every bind, so a recycled
                    // row cannot keep another item's highlight.
                    notifViewHolder.itemView.setBackgroundColor(items.get(position).selected ? highlightColor : transparentColor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                AdViewHolder adViewHolder = (AdViewHolder) holder;
                // Picasso shows the launcher icon while adImage loads and keeps showing it if the
                // load fails.
                Picasso.with(context).load(items.get(position).adImage).error(R.mipmap.ic_launcher).placeholder(R.mipmap.ic_launcher).into(adViewHolder.iconView);
                adViewHolder.titleText.setText(items.get(position).title);
                adViewHolder.descriptionText.setText(items.get(position).adDescription);
                // For ad rows the same type field picks the button: 1, 2 and 3 show it with
                // different labels, while 0 and any other value hide it.
                switch (items.get(position).type) {
                    case 1://Info
                        adViewHolder.actionButton.setVisibility(View.VISIBLE);
                        adViewHolder.actionButton.setText("KNOW MORE");
                        break;
                    case 2://Inquiry
                        adViewHolder.actionButton.setVisibility(View.VISIBLE);
                        adViewHolder.actionButton.setText("INQUIRY");
                        break;
                    case 3://Contact
                        adViewHolder.actionButton.setVisibility(View.VISIBLE);
                        adViewHolder.actionButton.setText("CONTACT US");
                        break;
                    case 0:
                    default:
                        adViewHolder.actionButton.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * List.removeAll removes every element of items that equals any element of notifications,
     * duplicates included, and the whole list is then rebound.
     */
    public void removeItems(List<Notification> notifications) {
        items.removeAll(notifications);
        notifyDataSetChanged();
    }

    /**
     * An inner class, so its handlers read the adapter's items list at the current position.
     */
    class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        ImageView iconView;
        TextView nameText;
        TextView dateText;

        NotificationListener listener;

        public NotificationViewHolder(View itemView, NotificationListener listener) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.iv);
            nameText = (TextView) itemView.findViewById(R.id.notification_name);
            dateText = (TextView) itemView.findViewById(R.id.notification_date);
            this.listener = listener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION means the row is being removed or awaits a layout, so there is no item
            // to report.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            listener.onItemClick(items.get(getAdapterPosition()), getAdapterPosition());
        }

        /**
         * Like onClick this has a NO_POSITION guard. Returning false lets the framework also
         * deliver a normal click after the long press.
         */
        @Override
        public boolean onLongClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return false;
            }
            listener.onItemLongClick(items.get(getAdapterPosition()), getAdapterPosition());
            return false;
        }
    }

    /**
     * Ad rows respond only to a plain tap on the whole row and register no long-click handler, so
     * ads never reach onItemLongClick.
     */
    private class AdViewHolder extends RecyclerView.ViewHolder {

        ImageView iconView;
        TextView titleText;
        TextView descriptionText;
        TextView actionButton;

        NotificationListener listener;

        AdViewHolder(View itemView, NotificationListener listener) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.ivAdIcon);
            titleText = (TextView) itemView.findViewById(R.id.tvAdTitle);
            descriptionText = (TextView) itemView.findViewById(R.id.tvAdDescription);
            actionButton = (TextView) itemView.findViewById(R.id.tvBtn);
            this.listener = listener;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    AdViewHolder.this.listener.onAdClick(items.get(getAdapterPosition()), getAdapterPosition());
                }
            });
        }
    }

    /**
     * onItemClick and onItemLongClick come only from notification rows, and onAdClick comes only
     * from ad rows.
     */
    public interface NotificationListener {
        void onItemClick(Notification item, int position);
        void onItemLongClick(Notification item, int position);
        void onAdClick(Notification notification, int position);
    }
}
