/*
 * Shows the rider's SOS contacts and keeps the local per-user store and the server's copy in step.
 * Each time the view is built, setupAdapter loads the list from UserDatabaseHelper, keyed by the
 * email in SharedPrefs. It then fetches the server list, merges both into the adapter and writes
 * the union back locally. addContact and removeContact change the local store and, on success,
 * upload the full list; the upload's response triggers another reload and merge. Contact picking
 * is started on the host activity, so the picked result goes to that activity's onActivityResult
 * rather than to this fragment's.
 */
package com.veldavel.ozonerider;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.veldavel.ozonerider.adapters.SosContactRecyclerViewAdapter;
import com.veldavel.ozonerider.models.ContactDetails;
import com.veldavel.ozonerider.models.SosData;
import com.veldavel.ozonerider.network.RestClient;
import com.veldavel.ozonerider.storage.SharedPrefs;
import com.veldavel.ozonerider.storage.UserDatabaseHelper;

import java.util.HashSet;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A fragment representing the list of SOS contacts.
 */
public class SosFragment extends Fragment {
    /**
     * Set from the host context in onAttach; the cast throws if the host does not implement the
     * interface.
     */
    OnFragmentInteractionListener mListener;
    private SosContactRecyclerViewAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Static, so the trip request id set by newInstance(String) is shared by every instance; the
     * no-argument factory leaves the previous value in place.
     */
    public static String requestId;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SosFragment() {
    }

    public static SosFragment newInstance(String trip_request_id) {
        SosFragment fragment = new SosFragment();
        // The id goes into the static field, not into the fragment's arguments bundle.
        requestId = trip_request_id;
        return fragment;
    }

    public static SosFragment newInstance() {
        SosFragment fragment = new SosFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_list, container, false);
        FloatingActionButton addButton = (FloatingActionButton) view.findViewById(R.id.add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContacts();
            }
        });
        recyclerView = view.findViewById(R.id.list);
        // Set the adapter
        Context context = view.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Fills the list from local storage first, then starts the server fetch.
        setupAdapter();
        // Without contacts permission the host is asked to obtain it, and the list is still built.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            mListener.getCallPermission();
        return view;
    }

    public void setupAdapter() {
        SosData sosData = UserDatabaseHelper.getInstance(getActivity().getApplicationContext(), SharedPrefs.getInstance(getActivity().getApplicationContext()).getEmail()).getSosList();
        // The host is cast to HomeScreen, so this fragment can only be shown inside that activity.
        adapter = new SosContactRecyclerViewAdapter(sosData.sosList, ((HomeScreen) getActivity()));
        recyclerView.setAdapter(adapter);
        // Runs on every setupAdapter call, including after each postSOS response, so every upload
        // is followed by a fresh download and merge.
        getSOS();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (OnFragmentInteractionListener) context;
        // The host gets an opaque background while this fragment is attached and a transparent one
        // again on detach.
        if (mListener != null) mListener.setTransparentBackground(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mListener != null) mListener.setTransparentBackground(true);
    }

    public void showContacts() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        // Request code 333 marks the contact pick in the host activity's onActivityResult.
        getActivity().startActivityForResult(intent, 333);
    }

    public void addContact(ContactDetails details) {
        // The server is synced only when the local insert reports success; otherwise a generic
        // error toast appears and nothing is uploaded.
        if (UserDatabaseHelper.getInstance(getActivity().getApplicationContext(), SharedPrefs.getInstance(getActivity().getApplicationContext()).getEmail()).addSosContact(details)) {
            postSOS();
        } else
            Toast.makeText(getContext(), getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
    }

    public void removeContact(ContactDetails details) {
        // Same rule as addContact: the upload happens only after a successful local removal.
        if (UserDatabaseHelper.getInstance(getActivity().getApplicationContext(), SharedPrefs.getInstance(getActivity().getApplicationContext()).getEmail()).removeSosContact(details)) {
            postSOS();
            Toast.makeText(getContext(), getString(R.string.contact_removed), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uploads the whole local SOS list and reloads the adapter on any response, successful or not,
     * while the fragment is still added.
     */
    void postSOS() {
        try {
            // getActivity() returns null once the fragment is detached; the catch around the whole
            // body turns any such exception into a printed stack trace.
            SosData sosList = UserDatabaseHelper.getInstance(getActivity().getApplicationContext(), SharedPrefs.getInstance(getActivity().getApplicationContext()).getEmail()).getSosList();
            RestClient.getRestService(getContext()).postSOS(sosList).enqueue(new Callback<Object>() {
                @Override
                public void onResponse(Call<Object> call, Response<Object> response) {
                    Log.d("POSTSOS", "" + response.isSuccessful());
                    // isAdded guards the UI work because the callback can arrive after the
                    // fragment has left its activity.
                    if (!isAdded()) return;
                    setupAdapter();
                }

                @Override
                public void onFailure(Call<Object> call, Throwable t) {
                    if (!isAdded()) return;
                    Toast.makeText(getContext(), "Failed to sync SOS" + t.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    Log.e("POSTSOS ERROR", "" + t.getLocalizedMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void getSOS() {
        try {
            RestClient.getRestService(getContext()).getSosList().enqueue(new Callback<SosData>() {
                @Override
                public void onResponse(Call<SosData> call, Response<SosData> response) {
                    Log.d("GETSOS", "" + response.isSuccessful());
                    if (!isAdded()) return;
                    if (response.isSuccessful() && response.body() != null) {
                        // Merges by set union, with duplicates removed by ContactDetails equality
                        // and hashCode, and the HashSet's order replaces the adapter's previous
                        // order. Example: local {A, B} and server {B, C} give three items A, B, C
                        // in hash order.
                        Set<ContactDetails> sosContacts = new HashSet<>(adapter.items);
                        sosContacts.addAll(response.body().getSosList());
                        adapter.items.clear();
                        adapter.items.addAll(sosContacts);
                        adapter.notifyDataSetChanged();
                        // Every merged contact is written back through addSosContact, so contacts
                        // that came only from the server end up in local storage too.
                        for (ContactDetails cd : sosContacts)
                            UserDatabaseHelper.getInstance(getActivity().getApplicationContext(), SharedPrefs.getInstance(getActivity().getApplicationContext()).getEmail()).addSosContact(cd);
                    }
                }

                @Override
                public void onFailure(Call<SosData> call, Throwable t) {
                    try {
                        Log.e("GETSOS ERROR", "" + t.getLocalizedMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void setTransparentBackground(boolean visibility);

        void onListFragmentInteraction(ContactDetails item);

        void removeContact(ContactDetails contact);

        void call(String phone);

        /**
         * Called from onCreateView when READ_CONTACTS has not been granted.
         */
        void getCallPermission();
    }
}
