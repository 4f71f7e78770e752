/*
 * Shows completed rides fetched from the ride-history service. onCreateView attaches an empty
 * CompletedRideAdapter to the RecyclerView and then enqueues the history request. The response
 * callback drops rides whose status means pending or running, sorts the rest, refreshes the
 * adapter and hides the progress bar. Failed or empty replies show a toast instead. The host
 * activity must implement OnFragmentInteractionListener: it is captured in onAttach, handed to the
 * adapter, and has its background made opaque while the fragment is attached and transparent again
 * on detach.
 */
package com.veldavel.ozonerider;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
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

import com.veldavel.ozonerider.adapters.CompletedRideAdapter;
import com.veldavel.ozonerider.models.RideDetails;
import com.veldavel.ozonerider.network.RestClient;

import java.util.ArrayList;
import java.util.Collections;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link CompletedRideFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link CompletedRideFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CompletedRideFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach. The adapter keeps whatever value this held when
     * onCreateView ran.
     */
    private OnFragmentInteractionListener mListener;
    private FrameLayout root;
    private CompletedRideAdapter rideCompletedAdapter;
    private ProgressBar progress;
    private RecyclerView recyclerView;


    public CompletedRideFragment() {
        // Required empty public constructor
    }


    public static CompletedRideFragment newInstance() {
        CompletedRideFragment fragment = new CompletedRideFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = (FrameLayout) inflater.inflate(R.layout.fragment_completed_ride, container, false);
        progress = (ProgressBar)root.findViewById(R.id.progress2);
        recyclerView = (RecyclerView) root.findViewById(R.id.rideHistoryContainer2);
        // onAttach runs before onCreateView, so the listener is already set here. The adapter's
        // rideList starts empty and is filled directly by the response callback below.
        rideCompletedAdapter = new CompletedRideAdapter(mListener, new ArrayList<RideDetails>());
        recyclerView.setAdapter(rideCompletedAdapter);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // doInBackground only enqueues the Retrofit call, and enqueue does not wait for the reply,
        // so the task returns 0 at once. All the work happens later in the Callback.
        new AsyncTask<String, Double, Integer>() {
            @Override
            protected Integer doInBackground(String... params) {
                RestClient.getRestService(getContext()).getRideHistory().enqueue(new Callback<ArrayList<RideDetails>>() {
                    @Override
                    public void onResponse(Call<ArrayList<RideDetails>> call, Response<ArrayList<RideDetails>> response) {
                        if (response.isSuccessful()) {
                            // A null body and an empty list both lead to the "No rides to show"
                            // toast. showToast also hides the progress bar.
                            if (response.body() != null && response.body().size() > 0) {
                                Log.d("history json", response.body().toString());
                                ArrayList<RideDetails> items = new ArrayList<RideDetails>();
                                items.addAll(response.body());
                                // Only rides that are no longer pending or running are listed
                                for(int i =0 ; i < items.size(); i++){
                                    // Normalises the status so the checks below match regardless
                                    // of case or underscores. For example, "in_progress" becomes
                                    // "IN PROGRESS".
                                    String rideStatus=items.get(i).getStatus().toUpperCase().replace("_"," ");
                                    // The empty branch is the exclusion. A ride whose status
                                    // matches any of these six is skipped, and every other status
                                    // is listed. "processing" is compared ignoring case, so
                                    // "PROCESSING" also matches.
                                    if(rideStatus.equalsIgnoreCase("SCHEDULED")
                                            ||rideStatus.equalsIgnoreCase("ACCEPTED")||rideStatus.equalsIgnoreCase("START RIDE")
                                            ||rideStatus.equalsIgnoreCase("ARRIVED")||rideStatus.equalsIgnoreCase("IN PROGRESS")
                                            ||rideStatus.equalsIgnoreCase("processing")){
                                    }else{
                                        rideCompletedAdapter.rideList.add(items.get(i));
                                    }
                                }
                                // Ordering comes from RideDetails' own compareTo, which
                                // Collections.sort requires it to supply.
                                Collections.sort(rideCompletedAdapter.rideList);
                                rideCompletedAdapter.notifyDataSetChanged();
                                // Sized from the reply's full count, taken before filtering.
                                recyclerView.setItemViewCacheSize(response.body().size());
                                progress.setVisibility(View.GONE);
                            }else{
                                showToast("No rides to show");
                            }
                        }else{
                            showToast("Failed to get ride history");
                        }
                    }

                    @Override
                    public void onFailure(Call<ArrayList<RideDetails>> call, Throwable t) {
                        t.printStackTrace();
                        showToast("Failed to get ride history");
                    }

                    void showToast(final String msg){
                        // Marshals onto the UI thread for the toast and view change. The reply
                        // may come after the fragment has left the screen.
                        if (getActivity() == null)
                            return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(),msg,Toast.LENGTH_SHORT).show();
                                progress.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                });
                return 0;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        return root;
    }

    /**
     * Forwards to the host only while attached; after onDetach the call is ignored.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Any host that doesn't implement the listener fails fast with a RuntimeException during
        // attach.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // Paired with onDetach: the host background is opaque while this fragment is attached and
        // transparent again afterwards.
        if(mListener!=null)
        mListener.setTransparentBackground(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(mListener!=null)
            mListener.setTransparentBackground(true);
        mListener = null;
    }

    /**
     * Contract the host activity must fulfil. The adapter receives it too, so it can call back for
     * actions such as resumeRide or showDialog.
     */
    public interface OnFragmentInteractionListener {
        Activity getActivity();

        void onFragmentInteraction(Uri uri);

        void setTransparentBackground(boolean b);


        void showRideHistory();

        void resumeRide(String ride_id);



        void closeDialog();

        void showDialog(String s,Context context);
    }
}
