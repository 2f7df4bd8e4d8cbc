/*
 * Lists bus routes with the route name, driver name and bus number, one row per BusRoute, and
 * reports row taps with the route and its position to an optional RouteListener. The list is held
 * by reference, so the caller must notify the adapter after changing it.
 */
package com.brirotro.edu.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirotro.edu.R;
import com.brirotro.edu.beans.BusRoute;

import java.util.List;

public class RouteAdapter extends RecyclerView.Adapter<RouteAdapter.RouteViewHolder> {

    private List<BusRoute> routes;
    private RouteListener listener;

    public RouteAdapter(List<BusRoute> routes, RouteListener listener) {
        this.routes = routes;
        this.listener = listener;
    }

    @Override
    public RouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RouteViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_route, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(RouteViewHolder holder, int position) {
        // Every text field is overwritten on each bind, so a recycled row keeps nothing from an
        // earlier route.
        BusRoute route = routes.get(position);
        holder.routeNameText.setText(route.routeName);
        holder.driverNameText.setText(route.driverName);
        holder.busNumberText.setText(route.busNumber);
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    public class RouteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView routeNameText;
        TextView driverNameText;
        TextView busNumberText;

        private RouteListener listener;

        public RouteViewHolder(View itemView, RouteListener routeListener) {
            super(itemView);
            routeNameText = (TextView) itemView.findViewById(R.id.tvRouteName);
            driverNameText = (TextView) itemView.findViewById(R.id.tvDriverName);
            busNumberText = (TextView) itemView.findViewById(R.id.tvBusNumber);
            this.listener = routeListener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A tap is ignored while the row has no adapter position, as during removal or a
            // pending layout, and also when no listener was given.
            if (getAdapterPosition() == RecyclerView.NO_POSITION || listener == null) {
                return;
            }
            listener.onRouteClick(routes.get(getAdapterPosition()), getAdapterPosition());
        }
    }

    public interface RouteListener {
        void onRouteClick(BusRoute route, int position);
    }
}
