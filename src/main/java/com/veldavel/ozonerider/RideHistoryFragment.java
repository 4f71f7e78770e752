package com.veldavel.ozonerider;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Older all-in-one ride history. HomeScreen shows RideHistoryFragment2 instead, so only the
 * listener that RideHistoryAdapter is typed against is used.
 */
public class RideHistoryFragment extends Fragment {

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        Activity getActivity();

        void showRideHistory();

        void resumeRide(String ride_id);

        void closeDialog();

        void showDialog(String s, Context context);
    }
}
