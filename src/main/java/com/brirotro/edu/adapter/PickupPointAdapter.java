/*
 * Lists route stops with their pickup and drop times, and marks each stop whose gpsRouteId equals
 * the selected id with a notification icon. Taps pass the stop and its position to an optional
 * PickupPointListener, and setSelectedId moves the mark by rebinding every row.
 */
package com.brirotro.edu.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.beans.RouteStop;

import java.util.List;

public class PickupPointAdapter extends RecyclerView.Adapter<PickupPointAdapter.PickupPointViewHolder> {

    private List<RouteStop> points;
    private PickupPointListener listener;
    /**
     * May be null, in which case no stop matches and every icon is hidden.
     */
    private String selectedId;

    public PickupPointAdapter(List<RouteStop> points, PickupPointListener listener, String selectedId) {
        this.points = points;
        this.listener = listener;
        this.selectedId = selectedId;
    }

    @Override
    public PickupPointViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PickupPointViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_pickup_point, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(PickupPointViewHolder holder, int position) {
        RouteStop routeStop = points.get(position);
        holder.nameText.setText(routeStop.pointName);
        holder.pickupTimeText.setText("Pickup Time: " + routeStop.pickupTime);
        holder.dropTimeText.setText("Drop Time: " + routeStop.dropTime);
        // equals is called on gpsRouteId, so every stop needs a non-null gpsRouteId; if several
        // stops share the selected id, each of them shows the icon.
        holder.notifyIcon.setVisibility(routeStop.gpsRouteId.equals(selectedId) ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return points.size();
    }

    /**
     * Uses a full rebind because the adapter does not keep the position of the stop that was
     * marked before.
     */
    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
        notifyDataSetChanged();
    }

    public class PickupPointViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameText;
        TextView pickupTimeText;
        TextView dropTimeText;
        ImageView notifyIcon;

        private PickupPointListener listener;

        public PickupPointViewHolder(View itemView, PickupPointListener listener) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tvPickupPointName);
            pickupTimeText = (TextView) itemView.findViewById(R.id.tvPickupTime);
            dropTimeText = (TextView) itemView.findViewById(R.id.tvDropTime);
            notifyIcon = (ImageView) itemView.findViewById(R.id.ivNotification);
            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // With a null listener a tap does nothing instead of throwing.
            if (getAdapterPosition() == RecyclerView.NO_POSITION || listener == null) {
                return;
            }
            listener.onPointClick(points.get(getAdapterPosition()), getAdapterPosition());
        }
    }

    public interface PickupPointListener {
        void onPointClick(RouteStop routeStop, int position);
    }
}
