/*
 * Lets the user choose the pickup or drop trip for a child's transport and opens
 * RealtimeBusMapActivity with the userID argument and that direction. An isPickup argument other
 * than -1 opens the map once on its own, with 1 meaning pickup.
 */
package com.brirotro.edu.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brirotro.edu.R;
import com.brirotro.edu.activity.RealtimeBusMapActivity;
import com.brirotro.edu.activity.SuperActivity;

public class RouteChoiceSelectionFragment extends BaseFragment implements View.OnClickListener {

    CardView pickupCard, dropCard;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String childName = getArguments().getString("childName");
        // A null or empty name adds nothing to the title; otherwise " - " and the name are
        // appended to the transportation label.
        String childNameToShow = TextUtils.isEmpty(childName) ? "" : " - " + childName;
        if (((SuperActivity) getActivity()).getSupportActionBar() != null) {
            ((SuperActivity) getActivity()).setToolbarTitle(getString(R.string.text_dashboard_label_transportation) + childNameToShow);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_anandniketan_route_choice_selection, container, false);

        pickupCard = (CardView) view.findViewById(R.id.cvPickup);
        dropCard = (CardView) view.findViewById(R.id.cvDrop);

        pickupCard.setOnClickListener(this);
        dropCard.setOnClickListener(this);

        // The pushHandled flag is written back into the arguments bundle, which stays with the
        // fragment, so recreating the view does not open the map a second time.
        if (getArguments().getInt("isPickup") != -1 && !getArguments().getBoolean("pushHandled")) {
            getArguments().putBoolean("pushHandled", true);
            openBusMap((getArguments().getInt("isPickup") == 1));
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // Any click on a view other than the pickup card is treated as drop.
        openBusMap((v.getId() == R.id.cvPickup));
    }

    private void openBusMap(boolean isPickup) {
        Intent intent = new Intent(getActivity(), RealtimeBusMapActivity.class);
        intent.putExtra("userID", getArguments().getString("userID"));
        intent.putExtra("isPickup", isPickup);
        // fromPush is added whenever the isPickup argument is not -1, including later manual taps
        // on either card.
        if (getArguments().getInt("isPickup") != -1) {
            intent.putExtra("fromPush", true);
        }
        startActivity(intent);
    }
}
