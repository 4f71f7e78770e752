/*
 * Shows the bill for a finished ride in a web view, collects a star rating and feedback, posts
 * them, and then hands control back to the host activity. The ride status arrives through
 * newInstance and is read back from the arguments in onCreate. Its bill HTML and optional feedback
 * menu drive the screen. With a menu, changing or submitting the rating opens a dialog whose
 * checkbox options depend on whether the rating is above 3; without one, submit sends the plain
 * text box directly. The host must implement the listener interface, which also toggles background
 * transparency across attach, resume and detach.
 */
package com.veldavel.ozonerider;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veldavel.ozonerider.err.ErrorLog;
import com.veldavel.ozonerider.models.CabTrackingStatus;
import com.veldavel.ozonerider.network.RestClient;
import com.veldavel.ozonerider.storage.SharedPrefs;

import java.util.HashSet;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment for displaying the ride bill and the feedback form after a ride
 */
public class BillFragment extends Fragment {
    private OnFragmentInteractionListener mListener;
    private LinearLayout root;
    /**
     * Set by any change on either rating bar. The dialog's OK button sends feedback only when this
     * is true.
     */
    boolean ratingGiven = false;
    CabTrackingStatus cabTrackingStatus;
    private String rideBill;
    private AppCompatRatingBar rating;
    /**
     * Feedback menu read from the ride status, with keys good_title, bad_title, good and bad. When
     * it is null, submit takes the older plain-text path.
     */
    JsonObject feedbackChoices;
    /**
     * The dialog currently on screen, kept so it can be dismissed before a new one is built.
     */
    AlertDialog feedbackAlert = null;
    GridLayout feedbackOptionsList = null;
    /**
     * Filled in by sendBookingResponse and sent as a JSON string.
     */
    JsonObject feedbackOutput = new JsonObject();
    /**
     * Holds the text of each ticked option. As a set, each option appears once in the sent array.
     * It is cleared whenever the option grid is rebuilt.
     */
    HashSet<String> feedbackSelectedOptions = new HashSet<>();

    /**
     * Runs on every creation, including when the system recreates the fragment, so the app-wide
     * passive booking details are cleared each time.
     */
    public BillFragment() {
        // Required empty public constructor
        VeldavelApp.passiveBookingDetails = null;
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param status CabTrackingStatus object of the finished ride
     * @return A new instance of fragment BillFragment.
     */
    public static BillFragment newInstance(CabTrackingStatus status) {
        // The status is also kept in arguments, so onCreate finds it again after the system
        // recreates the fragment.
        BillFragment fragment = new BillFragment();
        fragment.setCabTrackingStatus(status);
        Bundle args = new Bundle();
        args.putParcelable("status", status);
        fragment.setArguments(args);
        return fragment;
    }

    void setCabTrackingStatus(CabTrackingStatus cab) {
        this.cabTrackingStatus = cab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the value set by newInstance with the parcelled copy, so recreation ends up in
        // the same state. This requires the arguments that newInstance sets.
        cabTrackingStatus = getArguments().getParcelable("status");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = (LinearLayout) inflater.inflate(R.layout.fragment_bill, container, false);

        try {
            // If the status has no usable bill string, a toast is shown and rideBill keeps its
            // earlier value (null on first creation).
            rideBill = (String) cabTrackingStatus.getRideBill();
        } catch (Exception e) {
            Log.e("bill", " " + e.getLocalizedMessage());
            Toast.makeText(getContext(), "Failed to get bill details", Toast.LENGTH_LONG).show();
        }

        try {
            feedbackChoices = cabTrackingStatus.getFeedbackMenu();
        } catch (Exception e) {
            ErrorLog.add(ErrorLog.SEVERE, getString(R.string.new_feedback), e);
        }

        WebView billWebView = (WebView) root.findViewById(R.id.billWebView);

        billWebView.getSettings().setJavaScriptEnabled(true);
        // Loads the bill HTML with an empty base URL and JavaScript enabled, so scripts inside the
        // bill can run.
        billWebView.loadDataWithBaseURL("", rideBill, "text/html", "UTF-8", "");
        rating = (AppCompatRatingBar) root.findViewById(R.id.rating);
        final EditText feedback = (EditText) root.findViewById(R.id.feedback);
        // Any change marks a rating as given and opens the feedback dialog for the new value.
        rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                ratingGiven = true;
                float currentRating = rating.getRating();
                showFeedbackAlert(currentRating);
            }
        });


        final Button submit = (Button) root.findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final float currentRating = rating.getRating();
                // A zero rating blocks submission with a toast. With a feedback menu, submit
                // reopens the dialog; otherwise it sends the screen's text box right away.
                if (currentRating > 0) {
                    if (feedbackChoices != null) { //New feedback dialog
                        showFeedbackAlert(currentRating);
                    } else { //Old feedback format
                        if (feedback.getText() != null) {
                            sendBookingResponse("RIDE COMPLETE", feedback.getText().toString());
                        } else {
                            sendBookingResponse("RIDE COMPLETE", "NA");
                        }
                    }

                } else {
                    Toast.makeText(getContext(), "Please provide rating", Toast.LENGTH_SHORT).show();
                }

            }

        });

        return root;


    }


    private void showFeedbackAlert(float currentRating) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            LayoutInflater inflater = LayoutInflater.from(getContext());
            LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.feedback_dialog, null);
            TextView title = (TextView) dialogLayout.findViewById(R.id.title);

            JsonElement t;
            // Ratings above 3 use the good title and options, and anything else uses the bad ones;
            // for example, 4 picks good_title and 3 picks bad_title. A missing key throws when
            // read, the error is logged, and no dialog is shown.
            if (currentRating > 3) {
                t = feedbackChoices.get("good_title");
            } else {
                t = feedbackChoices.get("bad_title");
            }
            title.setText(t.getAsString());

            feedbackOptionsList = ((GridLayout) dialogLayout.findViewById(R.id.feedbackOptions));
            Button ok = (Button) dialogLayout.findViewById(R.id.okButton);

            AppCompatRatingBar alertRating = ((AppCompatRatingBar) dialogLayout.findViewById(R.id.rating));
            final EditText feedbackText = (EditText) dialogLayout.findViewById(R.id.feedback);

            alertRating.setRating(currentRating);
            // Changing stars inside the dialog copies the value to the main bar and rebuilds the
            // dialog, so its title and options match the new band.
            alertRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                    ratingGiven = true;
                    rating.setRating(v);
                    feedbackAlert.dismiss();
                    showFeedbackAlert(v);
                }
            });


            showFeedbackOptions(currentRating);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // OK sends the dialog's own text box, not the one on the bill screen.
                    feedbackAlert.dismiss();
                    if (ratingGiven) {
                        sendBookingResponse("RIDE COMPLETE", feedbackText.getText().toString());
                    } else {
                        Toast.makeText(getContext(), "Please provide rating", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            builder.setView(dialogLayout);
            // The earlier dialog is dismissed before the new one is shown, so only one feedback
            // dialog stays open.
            if (feedbackAlert != null) {
                feedbackAlert.dismiss();
            }
            feedbackAlert = builder.show();

        } catch (Exception e) {
            ErrorLog.add(ErrorLog.SEVERE, getString(R.string.new_feedback), e);
        }

    }

    /**
     * Rebuilds the checkbox grid for the rating band. The new boxes start unchecked, so the
     * selections made in the old grid are cleared with them.
     */
    private void showFeedbackOptions(float rating) {
        try {
            feedbackOptionsList.removeAllViews();
            feedbackSelectedOptions.clear();
            JsonArray options;
            if (rating > 3) {
                options = feedbackChoices.get("good").getAsJsonArray();

            } else {
                options = feedbackChoices.get("bad").getAsJsonArray();
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // One params object is shared by every checkbox. The margins are raw pixels, not dp.
            layoutParams.setMargins(20, 8, 25, 8);


            for (int i = 0; i < options.size(); i++) {
                final CheckBox option = new CheckBox(getContext());
                option.setText(options.get(i).getAsString());
                option.setLayoutParams(layoutParams);
                // The tag tracks the selection by hand: false at first and flipped on each click.
                // Its old value decides whether the option text is removed from or added to the
                // selected set.
                option.setTag(false);
                option.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
                option.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean checked = (boolean) v.getTag();
                        if (checked) {
                            feedbackSelectedOptions.remove(option.getText().toString());
                        } else {
                            feedbackSelectedOptions.add(option.getText().toString());
                        }

                        v.setTag(!checked);
                    }
                });
                feedbackOptionsList.addView(option);
            }
        } catch (Exception e) {
            ErrorLog.add(ErrorLog.SEVERE, getString(R.string.new_feedback), e);
        }

    }

    private void sendBookingResponse(String status, String feedback) {
        try {
            JSONObject json = new JSONObject();
            json.put("rating", rating.getRating());
            JsonArray arrayChosen = new JsonArray();
            for (String s : feedbackSelectedOptions) {
                arrayChosen.add(s);
            }

            // Chosen options are filed under good for ratings above 3 and under bad otherwise,
            // matching the band the dialog showed. The other field holds the free text.
            if (rating.getRating() > 3) {
                feedbackOutput.add("good", arrayChosen);
            } else {
                feedbackOutput.add("bad", arrayChosen);
            }

            feedbackOutput.addProperty("other", feedback);

            json.put("feedback", feedbackOutput);
            json.put("request_id", SharedPrefs.getInstance(getContext()).getCurrentRequestId());
            // The request carries the stored current request id, the rating, and the feedback
            // object as a JSON string.
            Call<Object> call = RestClient
                    .getRestService(getContext())
                    .sendRideFeedback(SharedPrefs.getInstance(getContext()).getCurrentRequestId(), rating.getRating(), feedbackOutput.toString());
            // mListener is null after detach, so a reply arriving after the fragment leaves is
            // dropped in the callbacks.
            mListener.showDialog("Completing ride", getContext());

            call.enqueue(new Callback<Object>() {
                @Override
                public void onResponse(Call<Object> call, Response<Object> response) {
                    Log.d("Feedback", "Sent");
                    // On success the host closes the progress dialog, may show a store rating
                    // prompt, returns home and refreshes status at the current position. On
                    // failure it only closes the dialog and returns home, so the feedback is not
                    // resent.
                    if (mListener == null) return;
                    mListener.closeDialog();
                    if (SharedPrefs.getInstance(getContext()).showRatingPrompt()) {
                        mListener.showPlayStoreRatingPrompt();
                    }
                    mListener.gotoHome("BillFragment");
                    mListener.showStatus(mListener.getCurrentLatLng());
                }

                @Override
                public void onFailure(Call<Object> call, Throwable t) {
                    Log.d("Feedback", "Error" + t.getLocalizedMessage());
                    if (mListener == null) return;
                    mListener.closeDialog();
                    mListener.gotoHome("BillFragment");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Forwards the URI to the host only while attached; after detach it does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at once with a runtime exception.
        // While attached and resumed, the bill asks the host for an opaque background, and it
        // restores transparency on detach.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        if (mListener != null)
            mListener.setTransparentBackground(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mListener != null)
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
     * Host callbacks the bill relies on: progress dialog control, navigation home, background
     * transparency, a store rating prompt, and a status refresh at the current position.
     */
    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Uri uri);

        void setTransparentBackground(boolean background);

        void showDialog(String msg, Context context);

        void showPlayStoreRatingPrompt();

        void gotoHome(String fragmentName);

        void showStatus(LatLng currentLatLng);

        LatLng getCurrentLatLng();

        void closeDialog();
    }
}
