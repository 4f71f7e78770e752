package com.veldavel.ozonerider;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veldavel.ozonerider.adapters.NotificationDataRecyclerViewAdapter;

/**
 * A fragment representing the list of active offers. The adapter fetches them itself (POST
 * user/offers) and closes the "Please wait" dialog shown here when the answer comes.
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class NotificationDataFragment extends Fragment {
    String TAG = "Notifications";

    /**
     * Static because the adapter reads it from its network callback: set in onCreateView, before
     * the adapter sends its request.
     */
    public static TextView promptText;

    private OnListFragmentInteractionListener mListener;
    private RecyclerView recyclerView;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public NotificationDataFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notificationdata_list, container, false);
        promptText = (TextView) view.findViewById(R.id.promptText);
        recyclerView = (RecyclerView) view.findViewById(R.id.notificationList);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        mListener.showDialog("Please wait", getContext());
        recyclerView.setAdapter(new NotificationDataRecyclerViewAdapter(mListener, getContext()));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        HomeScreen.fragmentTag = TAG;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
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
    public interface OnListFragmentInteractionListener {
        void setTransparentBackground(boolean b);

        void closeDialog();

        void showDialog(String s, Context context);
    }
}
