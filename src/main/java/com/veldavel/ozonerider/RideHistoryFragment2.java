package com.veldavel.ozonerider;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Ride history: two tabs, the rides not finished yet ({@link OngoingRideFragment}) and the
 * finished ones ({@link CompletedRideFragment}). Both lists are child fragments; a list is added
 * the first time its tab is opened and later only shown or hidden, so it is not fetched again.
 * Activities that contain this fragment must implement the
 * {@link RideHistoryFragment2.OnFragmentInteractionListener} interface
 * to handle interaction events; the two lists need their own listeners from the same activity.
 */
public class RideHistoryFragment2 extends Fragment implements View.OnClickListener {
    String TAG = "RideHistory";
    private static final String ONGOING = "OngoingRides";
    private static final String COMPLETED = "CompletedRides";

    private OnFragmentInteractionListener mListener;
    TextView ongoingTab, completedTab;

    public RideHistoryFragment2() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ride_history2, container, false);
        ongoingTab = (TextView) view.findViewById(R.id.ongoingRidesTab);
        completedTab = (TextView) view.findViewById(R.id.completedRidesTab);
        ongoingTab.setOnClickListener(this);
        completedTab.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showList(ONGOING);
    }

    @Override
    public void onResume() {
        super.onResume();
        HomeScreen.fragmentTag = TAG;
    }

    /**
     * Shows the list with the given tag, adding it on first use, and hides the other one.
     */
    void showList(String tag) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        Fragment list = fm.findFragmentByTag(tag);
        if (list == null)
            t.add(R.id.rideHistoryTabContainer, ONGOING.equals(tag) ? OngoingRideFragment.newInstance() : CompletedRideFragment.newInstance(), tag);
        else
            t.show(list);
        Fragment other = fm.findFragmentByTag(ONGOING.equals(tag) ? COMPLETED : ONGOING);
        if (other != null)
            t.hide(other);
        t.commit();
        ongoingTab.setSelected(ONGOING.equals(tag));
        completedTab.setSelected(COMPLETED.equals(tag));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ongoingRidesTab:
                showList(ONGOING);
                break;
            case R.id.completedRidesTab:
                showList(COMPLETED);
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        mListener.setTransparentBackground(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mListener != null)
            mListener.setTransparentBackground(true);
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        void setTransparentBackground(boolean b);
    }
}
