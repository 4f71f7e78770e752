/*
 * Shows the referral offer. onCreateView inflates the root layout and calls updateReferralInfo,
 * which takes the host's current location, requests the server status for those coordinates and
 * fills in the message, share button, icon and bonus value. A successful status that carries
 * referral info is stored in the static HomeScreen.currentStatus, which other screens share. When
 * a later step throws, or the network fails, the bonus from that stored status is shown instead.
 * The host must implement the listener interface, or onAttach throws.
 */
package com.veldavel.ozonerider;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.veldavel.ozonerider.models.overview.Status;
import com.veldavel.ozonerider.network.RestClient;

import java.text.DecimalFormat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReferralFragment extends Fragment {

    /**
     * Set in onAttach, which runs before onCreateView, so it is non-null when updateReferralInfo
     * reads the location.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Inflated layout that the callbacks search for their views. It is a field so the callbacks
     * can use it after onCreateView returns.
     */
    private FrameLayout root;
    private Button shareButton;


    public ReferralFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment ReferralFragment.
     */
    public static ReferralFragment newInstance() {
        return new ReferralFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = (FrameLayout) inflater.inflate(R.layout.fragment_referral, container, false);

        updateReferralInfo();

        return root;
    }

    /**
     * Asks the server for status at the current location and fills the referral views from it.
     * Before the device's first fix getCurrentLocation returns null and nothing is asked.
     */
    private void updateReferralInfo(){

        Location currentLocation = mListener.getCurrentLocation();
        if (currentLocation == null) return;

        // Latitude and longitude of the current fix are sent as query values for the status.
        Call<Status> call = RestClient.getRestService(getActivity()).getStatus(currentLocation.getLatitude(),currentLocation.getLongitude());

        call.enqueue(new Callback<Status>() {
            @Override
            public void onResponse(final Call<Status> call, final Response<Status> response) {
                // On a non-success response nothing is stored, and the progress bar stays visible.
                if (!response.isSuccessful())
                  return;

                try {

                    Status status = response.body();

                    // Without referral info the method returns before the shared status is
                    // overwritten. The previous status stays available to other screens.
                    if(status.getReferralInfo() == null)
                    {
                        return;
                    }

                    // Stored before use. The share click handler reads the referral code from this
                    // static field at click time, so a status stored later by other code changes
                    // what gets shared.
                    HomeScreen.currentStatus = status;
                    final double newUserBenefit = HomeScreen.currentStatus.getReferralInfo().getNewUserBenefit();
                    final double referrerBenefit = HomeScreen.currentStatus.getReferralInfo().getReferrerBenefit();

                    TextView msgView = (TextView) root.findViewById(R.id.msg);

                    // "####.#" keeps at most one decimal and drops a trailing zero: 50.0 prints as
                    // "50" and 12.34 as "12.3".
                    msgView.setText("Friend gets "
                                +(new DecimalFormat("####.#")).format(newUserBenefit) + " bonus points on sign-up!"
                                +"\n\n You get "
                                +(new DecimalFormat("####.#")).format(referrerBenefit)+" bonus points when your friend takes their first ride "
                                +"\n\n 1 Bonus point = 1 Rupee"
                    );

                    shareButton = (Button) root.findViewById(R.id.shareButton);
                    shareButton.setText(HomeScreen.currentStatus.getReferralInfo().getReferralCode());

                    shareButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            // The benefit is appended as a raw double, so 50.0 appears as "50.0"
                            // here, unlike the formatted message above.
                            sendIntent.putExtra(Intent.EXTRA_TEXT, "Hi! Signup with Ozone using my referral code:\n"
                                            + HomeScreen.currentStatus.getReferralInfo().getReferralCode() + "\n & Get Rs. "
                                            + newUserBenefit+" OFF on your first ride!\n"
                                            + "Download now: https://app-download.example/get"
                            );
                            sendIntent.setType("text/plain");
                            startActivity(sendIntent);
                        }
                    });

                    final TextView bonusValue = (TextView) root.findViewById(R.id.bonusValue);
                    final ProgressBar progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
                    final ImageView referIcon = (ImageView) root.findViewById(R.id.referIcon);
                    // The progress bar is swapped for the bonus value only after the message and
                    // share button are filled.
                    progressBar.setVisibility(View.GONE);
                    bonusValue.setVisibility(View.VISIBLE);

                    // The icon is loaded only when a URL is present. Any Glide exception is
                    // swallowed, so the bonus text below is still set.
                    if (status.getReferralInfo().getImage_url() != null) {
                        try {
                            Glide.with(getActivity())
                                    .load(status.getReferralInfo().getImage_url())
                                    .asBitmap()
                                    .into(referIcon);
                        } catch (Exception e) {
                        }
                    }



                    // Shows the bonus with a rupee prefix, for example "₹ 100".
                    bonusValue.setText("₹ " + HomeScreen.currentStatus.getReferralInfo().getReferralBonus());


                }
                catch(Exception e)
                {
                    // Any exception above, such as a null body, falls back to the last stored
                    // status, if one exists, keeping the rupee prefix. With no stored status, the
                    // progress bar stays visible.
                    if(HomeScreen.currentStatus != null){
                        final TextView bonusValue = (TextView) root.findViewById(R.id.bonusValue);
                        final ProgressBar progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
                        progressBar.setVisibility(View.GONE);
                        bonusValue.setVisibility(View.VISIBLE);
                        bonusValue.setText("₹ " + HomeScreen.currentStatus.getReferralInfo().getReferralBonus());
                    }
                }

            }

            @Override
            public void onFailure(final Call<Status> call, final Throwable throwable) {
                // On a network failure the bonus from the last stored status is shown, without the
                // rupee prefix, in place of the progress bar.
                if(HomeScreen.currentStatus != null){
                    final TextView bonusValue = (TextView) root.findViewById(R.id.bonusValue);
                    final ProgressBar progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
                    progressBar.setVisibility(View.GONE);
                    bonusValue.setVisibility(View.VISIBLE);
                    bonusValue.setText(""+HomeScreen.currentStatus.getReferralInfo().getReferralBonus());
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the interface throws immediately, rather
        // than failing later in updateReferralInfo.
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
        // Cleared on detach. Only updateReferralInfo reads the listener, and the network callbacks
        // do not check it.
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
        Location getCurrentLocation();
    }
}
