package com.veldavel.ozonerider;

import android.net.Uri;

import androidx.fragment.app.Fragment;

/**
 * Help screen. The drawer's Help entry opens WebViewActivity instead, so only the listener that
 * HomeScreen implements is used.
 */
public class HelpFragment extends Fragment {

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
