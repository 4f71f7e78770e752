/*
 * Lists the rider's unfinished rides. onCreateView builds an adapter over an empty list, handing
 * it the host listener captured in onAttach, and then starts the ride-history request. The
 * Retrofit callback filters the rides straight into the adapter's public rideList, sorts them and
 * refreshes the view. The progress bar stays up until a non-empty result hides it, or a toast for
 * an error or an empty result does. The host must implement OnFragmentInteractionListener, or
 * onAttach throws.
 */
package com.veldavel.ozonerider;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veldavel.ozonerider.adapters.OngoingRidesAdapter;
import com.veldavel.ozonerider.models.RideDetails;
import com.veldavel.ozonerider.network.RestClient;

import java.util.ArrayList;
import java.util.Collections;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass listing the rides that are not finished yet (scheduled,
 * accepted, running); the counterpart of {@link CompletedRideFragment} in RideHistoryFragment2.
 * Activities that contain this fragment must implement the
 * {@link OngoingRideFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class OngoingRideFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; the adapter built in onCreateView receives it.
     */
    private OnFragmentInteractionListener mListener;
    private FrameLayout root;
    private OngoingRidesAdapter ongoingRidesAdapter;
    private ProgressBar progress;
    private RecyclerView recyclerView;

    public OngoingRideFragment() {
        // Required empty public constructor
    }

    public static OngoingRideFragment newInstance() {
        OngoingRideFragment fragment = new OngoingRideFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = (FrameLayout) inflater.inflate(R.layout.fragment_ongoing_ride, container, false);
        progress = (ProgressBar) root.findViewById(R.id.progress1);
        recyclerView = (RecyclerView) root.findViewById(R.id.rideHistoryContainer1);
        // onAttach runs before onCreateView, so mListener is already the host here. Each new view
        // gets a fresh empty list, so a rebuilt view fetches again instead of adding duplicate
        // rows.
        ongoingRidesAdapter = new OngoingRidesAdapter(mListener, new ArrayList<RideDetails>());
        recyclerView.setAdapter(ongoingRidesAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Called only after the adapter is attached, because the callback writes into
        // ongoingRidesAdapter.rideList and notifies it.
        getOngoingRides();
        return root;
    }

    /**
     * Fetches the whole ride history and keeps only the rides CompletedRideFragment leaves out:
     * SCHEDULED, ACCEPTED, START RIDE, ARRIVED, IN PROGRESS and PROCESSING.
     */
    void getOngoingRides() {
        RestClient.getRestService(getContext()).getRideHistory().enqueue(new Callback<ArrayList<RideDetails>>() {
            @Override
            public void onResponse(Call<ArrayList<RideDetails>> call, Response<ArrayList<RideDetails>> response) {
                // A non-2xx status stops here, leaving the list as it was.
                if (!response.isSuccessful()) {
                    showToast("Failed to get ride history");
                    return;
                }
                // A null body adds nothing, so it ends in the "No ongoing rides" branch below.
                if (response.body() != null) {
                    Log.d("ongoing json", response.body().toString());
                    for (RideDetails ride : response.body()) {
                        // Normalised as in CompletedRideFragment, so "in_progress" becomes "IN
                        // PROGRESS".
                        String rideStatus = ride.getStatus().toUpperCase().replace("_", " ");
                        // For example, "start_ride" becomes "START RIDE" and is kept, while
                        // "completed" is skipped. The lower-case "processing" still matches
                        // because the comparison ignores case.
                        if (rideStatus.equalsIgnoreCase("SCHEDULED")
                                || rideStatus.equalsIgnoreCase("ACCEPTED") || rideStatus.equalsIgnoreCase("START RIDE")
                                || rideStatus.equalsIgnoreCase("ARRIVED") || rideStatus.equalsIgnoreCase("IN PROGRESS")
                                || rideStatus.equalsIgnoreCase("processing")) {
                            ongoingRidesAdapter.rideList.add(ride);
                        }
                    }
                }
                // Only this branch hides the progress bar with GONE, and only when at least one
                // ride passed the filter.
                if (ongoingRidesAdapter.rideList.size() > 0) {
                    // Orders the rows by RideDetails' own compareTo.
                    Collections.sort(ongoingRidesAdapter.rideList);
                    ongoingRidesAdapter.notifyDataSetChanged();
                    // Lets RecyclerView keep up to one cached view per ride, so rows scrolled off
                    // screen come back without being bound again.
                    recyclerView.setItemViewCacheSize(ongoingRidesAdapter.rideList.size());
                    progress.setVisibility(View.GONE);
                } else {
                    showToast("No ongoing rides");
                }
            }

            @Override
            public void onFailure(Call<ArrayList<RideDetails>> call, Throwable t) {
                t.printStackTrace();
                showToast("Failed to get ride history");
            }

            // Shared by both error paths and the empty case. It also hides the progress bar, using
            // INVISIBLE, which keeps the bar's space in the layout.
            void showToast(final String msg) {
                // The reply may come after the fragment has left the screen.
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                        progress.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Failing fast here means the adapter and the callback can use mListener without checking
        // the host type.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, the fragment keeps no reference to the activity that hosted it.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        Activity getActivity();

        void onFragmentInteraction(Uri uri);

        void setTransparentBackground(boolean b);

        void showRideHistory();

        void resumeRide(String ride_id);

        void closeDialog();

        void showDialog(String s, Context context);
    }
}
