/*
 * Loads policy HTML from the REST service into a WebView, hiding the progress bar once the request
 * ends either way. If the request fails or the reply can't be read, it lays a static help layout
 * over the fragment's root view instead. While attached, the fragment asks its host to turn off
 * the transparent background, and it turns it back on at detach. The host must implement
 * OnFragmentInteractionListener.
 */
package com.veldavel.ozonerider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.veldavel.ozonerider.err.ErrorLog;
import com.veldavel.ozonerider.models.ContactDetails;
import com.veldavel.ozonerider.network.RestClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ViewUsageTermsFragment extends Fragment{
    OnFragmentInteractionListener mListener;
    WebView webView ;
    private View root;
    private ProgressBar progressBar;

    public static ViewUsageTermsFragment newInstance() {
        ViewUsageTermsFragment fragment = new ViewUsageTermsFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host context does not implement the listener
        // interface.
        mListener = (OnFragmentInteractionListener) context;
        if (mListener != null) {
            mListener.setTransparentBackground(false);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mListener != null) {
            mListener.setTransparentBackground(true);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root =  inflater.inflate(R.layout.fragment_terms, container, false);
        webView = root.findViewById(R.id.webview);
        progressBar = root.findViewById(R.id.loading);

        // Each call to onCreateView sends a new request. The callbacks reach the views through the
        // fields set above.
        RestClient.getRestService(getContext()).getPolicyContentCall().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                progressBar.setVisibility(View.GONE);
               // Any exception here ends in the static help, for example a null body on an
               // unsuccessful response or a missing "content" key.
               try {
                   webView.getSettings().setJavaScriptEnabled(true);
                   // The content is rendered as an HTML string, with an empty base URL and an
                   // empty history URL.
                   webView.loadDataWithBaseURL("", response.body().get("content").getAsString(), "text/html", "UTF-8", "");

               }
               catch (Exception e){
                   ErrorLog.add(ErrorLog.SEVERE, "terms_error",e);
                   showStaticHelp();
               }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable throwable) {
                progressBar.setVisibility(View.GONE);
                showStaticHelp();
            }
        });
        return root;
    }
    private void showStaticHelp() {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                // Posted to the main looper because inflating views must happen on the UI thread.
                // The help is added over the WebView, unless the fragment has been detached.
                if (getContext() == null) return;
                // Passing root as the parent attaches the help layout to root and returns root
                // itself. This relies on root being a ViewGroup.
                root = LayoutInflater.from((getContext())).inflate(R.layout.help_fragment, (ViewGroup) root);

                }
        });

    }
    /**
     * Of these callbacks, this fragment only calls setTransparentBackground.
     */
    public interface OnFragmentInteractionListener {
        void getCallPermission();
        void call(String phoneNumber);
        void onListFragmentInteraction(ContactDetails item);
        void setTransparentBackground(boolean toSet);
    }
}
