/*
 * Binds a list of rides to cards in a RecyclerView, sorting the rides once when the adapter is
 * built. For each card, onBindViewHolder turns the ride's status into a label, a colour and a tap
 * action. Tap actions either call the fragment listener to resume a ride, or fetch cab tracking
 * data through RestClient and then show a driver dialog or open ShowCompleteRideActivity. A
 * scheduled ride's dialog leads to a cancel-confirmation dialog, which calls the cancel endpoint
 * and asks the listener to reload the ride history. Expanding a card reverse-geocodes the pickup
 * and drop points into its address fields.
 */
package com.veldavel.ozonerider.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.veldavel.ozonerider.CompletedRideFragment;
import com.veldavel.ozonerider.R;
import com.veldavel.ozonerider.ShowCompleteRideActivity;
import com.veldavel.ozonerider.location.GeocodingTask;
import com.veldavel.ozonerider.models.CabTrackingStatus;
import com.veldavel.ozonerider.models.City;
import com.veldavel.ozonerider.models.RideDetails;
import com.veldavel.ozonerider.network.RestClient;
import com.veldavel.ozonerider.utils.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CompletedRideAdapter extends RecyclerView.Adapter<CompletedRideAdapter.RideDetailsViewHolder> {

    /**
     * The list is stored by reference, so the constructor's sort reorders the caller's list as
     * well. Item count and binding read this same list.
     */
    public final ArrayList<RideDetails> rideList;
    /**
     * Each field holds the dialog last shown by its matching show method, and that dialog's
     * buttons dismiss it through the field. Each stays null until its show method first runs.
     */
    AlertDialog confirmRideInfoAlert, prebookInfoAlert, cancelPrebookDialog;

    /**
     * Supplies the hosting activity (used for Glide, colours and geocoding), the progress dialog,
     * resuming a ride and reloading the ride history.
     */
    private final CompletedRideFragment.OnFragmentInteractionListener fragmentListener;

    public CompletedRideAdapter(CompletedRideFragment.OnFragmentInteractionListener listener, ArrayList<RideDetails> rideList) {
        this.rideList = rideList;
        // RideDetails must be Comparable, and the card order is its compareTo order. The list is
        // sorted only here, so items added later are not re-sorted.
        Collections.sort(this.rideList);
        fragmentListener = listener;
    }

    @Override
    public RideDetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the card itself. Passing the parent
        // still lets the card's layout params resolve.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ride_details_card, parent, false);
        return new RideDetailsViewHolder(v);
    }

    @Override
    public long getItemId(int position) {
        // The base adapter returns RecyclerView.NO_ID, so items have no stable IDs.
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return rideList.size();
    }

    @Override
    public void onBindViewHolder(final RideDetailsViewHolder holder, int position) {
        try {
            // The card's view id becomes its adapter position at bind time, and it is overwritten
            // whenever the view is rebound.
            holder.itemView.setId(position);
            // Returns before rideList.get(position), which would throw on an empty list.
            if (rideList.size() <= 0)
                return;
            final RideDetails rideDetails = rideList.get(position);

            CardView cardView = (CardView) holder.itemView.findViewById(R.id.card_view);

            TextView rideTime = (TextView) holder.itemView.findViewById(R.id.rideTime);
            TextView rideStatus = (TextView) holder.itemView.findViewById(R.id.rideStatus);
            TextView fareTxt = (TextView) holder.itemView.findViewById(R.id.fare);
            TextView bookingIdTxt = (TextView) holder.itemView.findViewById(R.id.bookingId);
            TextView rideIdTxt = (TextView) holder.itemView.findViewById(R.id.rideId);
            TextView vendorNameText = (TextView) holder.itemView.findViewById(R.id.vendorName);
            final LinearLayout tripLocations = (LinearLayout) holder.itemView.findViewById(R.id.tripLocations);
            final TextView moreDetails = (TextView) holder.itemView.findViewById(R.id.moreDetails);
            TextView lessDetails = (TextView) holder.itemView.findViewById(R.id.lessDetails);
             final TextView pickupText = (TextView) holder.itemView.findViewById(R.id.pickup);
             final TextView dropText = (TextView) holder.itemView.findViewById(R.id.drop);
             final ImageView pickupdrop = (ImageView) holder.itemView.findViewById(R.id.pickupdrop);
            final ImageView vendorImage = (ImageView) holder.itemView.findViewById(R.id.vendorImg);
            WebView invoiceView = (WebView) holder.itemView.findViewById(R.id.invoiceView);

             // The same spinner is passed to both the pickup and the drop lookup, so whichever
             // lookup finishes first hides it.
             final ProgressBar loadingLocation = (ProgressBar)holder.itemView.findViewById(R.id.geocodingProgress);

             // The expand link starts hidden. Only "less details" makes it visible again. A
             // recycled card closes the previous ride's locations.
             moreDetails.setVisibility(View.GONE);
             tripLocations.setVisibility(View.GONE);

            // Expanding starts two independent reverse-geocode lookups, one per address view. A
            // missing pickup or destination throws when its LatLng is built, which is caught so
            // that the field shows "Not available" while the other lookup still runs.
            moreDetails.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    tripLocations.setVisibility(View.VISIBLE);
                    moreDetails.setVisibility(View.GONE);
                    //load address here
                    try {
                        LatLng pLatLng = new LatLng(rideDetails.getPickup().getLat(), rideDetails.getPickup().getLng());
                        reverseGeoPickupLocation(pLatLng, pickupText, pickupdrop, loadingLocation);
                    } catch (Exception ex){
                        Log.e("Failed to load location",ex.getLocalizedMessage());
                        pickupText.setText("Not available");
                    }
                    try {
                        LatLng dLatLng = new LatLng(rideDetails.getDestination().getLat(), rideDetails.getDestination().getLng());
                        // The drop lookup gets the same pickup/drop icon and spinner as the pickup
                        // lookup.
                        reverseGeoPickupLocation(dLatLng, dropText, pickupdrop, loadingLocation);
                    } catch (Exception ex){
                        Log.e("Failed to load location",ex.getLocalizedMessage());
                        dropText.setText("Not available");
                    }
                }
            });

            // Collapsing only toggles visibility, so addresses already filled stay in the text
            // views, and the next expand runs both lookups again.
            lessDetails.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    tripLocations.setVisibility(View.GONE);
                    moreDetails.setVisibility(View.VISIBLE);
                }
            });

            ImageView cabImage = (ImageView) holder.itemView.findViewById(R.id.imgCabIcon);

            AppCompatRatingBar rating = (AppCompatRatingBar) holder.itemView.findViewById(R.id.rating);

            try{
                // The start time wins only when it is present and non-empty; otherwise the
                // creation time is shown. For example, a startRide of "" falls back to createdAt.
                // Most status cases below overwrite this with the trip time.
                if (rideDetails.getRideTimes() != null && rideDetails.getRideTimes().getStartRide()!= null && !rideDetails.getRideTimes().getStartRide().isEmpty()){
                    rideTime.setText(rideDetails.getRideTimes().getStartRide());
                } else {
                    rideTime.setText(rideDetails.getCreatedAt());
                }
            } catch (Exception ex){
                Log.e("Time error", ex.getLocalizedMessage());
                rideTime.setText(rideDetails.getCreatedAt());
            }

            try {
                // The total is prefixed with the rupee sign and a space, so a total of 250.5 shows
                // as "₹ 250.5". A null bill throws and shows the fixed "₹0.0" instead.
                fareTxt.setText("\u20B9 " + rideDetails.getRideBill().getTotalBill());
            } catch (Exception ex) {
                fareTxt.setText("\u20B90.0");
            }

            // The text is cleared when there is no order id so that a recycled card does not keep
            // the previous ride's trip number.
            if (rideDetails.getOrderId() != null) {
                rideIdTxt.setText("Trip # " + rideDetails.getOrderId());
            } else {
                rideIdTxt.setText("");
            }

            String status = null;
            try {
                // The status is normalised to match the case labels below: "end_ride" becomes "END
                // RIDE" and "time_out" becomes "TIME OUT". Only underscores are replaced. A null
                // status throws here, leaving status null.
                status = rideDetails.getStatus().toUpperCase().replace("_"," ");
            } catch (Exception ex){
                Log.e("status", ex.getLocalizedMessage());
                rideStatus.setText("UNKNOWN");
            }

            // A recycled card drops the tap actions and the invoice of the ride it showed before.
            holder.itemView.setOnClickListener(null);
            rideStatus.setOnClickListener(null);
            invoiceView.setVisibility(View.GONE);
            // status stays null when it could not be read; "UNKNOWN" is already shown then
            if (status != null) switch (status){
                case "FAILED":
                case "TIME OUT": try {
                    rideStatus.setText("CANCELED");
                    rideTime.setText(rideDetails.getTripTime());

                    rideTime.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),R.color.actionbar));
                }catch (Exception ex){
                    Log.e("status", ex.getLocalizedMessage());
                    rideStatus.setText("UNKNOWN");
                }
                break;
                case "SCHEDULED": try {
                    rideStatus.setText("SCHEDULED >");
                    rideTime.setText(rideDetails.getTripTime());

                    rideTime.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),R.color.actionbar));
                    // Tapping a scheduled card shows the trip dialog, which offers cancellation.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showTripInfoDialog(rideDetails, holder.itemView.getContext());
                        }
                    });
                    // This colour comes from the listener's activity, not the card's context.
                    rideStatus.setTextColor(ContextCompat.getColor(fragmentListener.getActivity(),R.color.actionbar));
                }catch (Exception ex){
                    Log.e("status", ex.getLocalizedMessage());
                    rideStatus.setText("UNKNOWN");
                }
                break;
                case "ACCEPTED": try {
                    rideTime.setText(rideDetails.getTripTime());

                    rideTime.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),R.color.actionbar));
                    // Tapping a prebooked accepted ride fetches tracking data by booking id. On
                    // success it shows the driver and vehicle dialog. On an HTTP error or a
                    // network failure it falls back to the scheduled-trip dialog.
                    if (rideDetails.isPrebooked()) {
                        rideStatus.setText("CONFIRMED >");
                        rideIdTxt.setVisibility(View.GONE);
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                RestClient.getRestService(holder.itemView.getContext()).trackCab(rideDetails.getBookingId()).enqueue(new Callback<CabTrackingStatus>() {
                                    @Override
                                    public void onResponse(Call<CabTrackingStatus> call, Response<CabTrackingStatus> response) {
                                        if (response.isSuccessful()){
                                            CabTrackingStatus cabTrackingStatus = response.body();
                                            showConfirmRideDialog(cabTrackingStatus, holder.itemView.getContext());
                                        } else {
                                            showTripInfoDialog(rideDetails, holder.itemView.getContext());
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<CabTrackingStatus> call, Throwable t) {
                                        Log.e("RideHistoryCall", " " + t.getLocalizedMessage());
                                        showTripInfoDialog(rideDetails, holder.itemView.getContext());
                                    }
                                });
                            }
                        });
                    } else {
                        rideStatus.setText("TRACK RIDE >");
                        // A ride that was not prebooked resumes live tracking through the listener
                        // when the whole card is tapped.
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fragmentListener.resumeRide(rideDetails.getBookingId());
                            }
                        });
                    }
                    rideStatus.setTextColor(ContextCompat.getColor(fragmentListener.getActivity(),R.color.actionbar));
                }catch (Exception ex){
                    Log.e("status", ex.getLocalizedMessage());
                    rideStatus.setText("UNKNOWN");
                }
                break;
                case "START RIDE":
                case "ARRIVED":
                case "IN PROGRESS": try {
                    rideTime.setText(rideDetails.getTripTime());

                    rideTime.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),R.color.actionbar));
                    rideStatus.setText("TRACK RIDE >");
                    rideStatus.setTextColor(ContextCompat.getColor(fragmentListener.getActivity(),R.color.actionbar));
                    // For the live states the tap listener is attached to the status label only.
                    // The card's own listener stays cleared from the reset above.
                    rideStatus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragmentListener.resumeRide(rideDetails.getBookingId());
                        }
                    });
                }catch (Exception ex){
                    Log.e("status", ex.getLocalizedMessage());
                    rideStatus.setText("UNKNOWN");
                }
                break;
                case "REJECTED":
                case "DRIVER CANCELED":
                case "RIDER CANCELED": try {
                    rideTime.setText(rideDetails.getTripTime());
                    rideStatus.setText("CANCELED");
                    rideTime.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),R.color.actionbar));
                }catch (Exception ex){
                    Log.e("status",ex.getLocalizedMessage());
                    rideStatus.setText("UNKNOWN");
                }
                break;
                case "RIDE COMPLETE":
                case "END RIDE": try {
                    rideStatus.setText("COMPLETED");
                    rideTime.setText(rideDetails.getTripTime());

                    rideTime.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),R.color.actionbar));
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The tracking call is made only to get pickup and destination
                            // coordinates for the summary screen. A non-successful response does
                            // nothing, and a network failure is only logged, so the user sees no
                            // feedback in either case.
                            RestClient.getRestService(holder.itemView.getContext()).trackCab(rideDetails.getBookingId()).enqueue(new Callback<CabTrackingStatus>() {
                                @Override
                                public void onResponse(Call<CabTrackingStatus> call, Response<CabTrackingStatus> response) {
                                    if (response.isSuccessful()){
                                        CabTrackingStatus cabTrackingStatus = response.body();

                                        Intent showCompleteRideIntent = new Intent(holder.itemView.getContext(), ShowCompleteRideActivity.class);
                                        // putExtra with these objects compiles only because
                                        // RideDetails and CabTrackingStatus are Parcelable or
                                        // Serializable. The receiving activity must read these
                                        // extras under the same key names.
                                        showCompleteRideIntent.putExtra("ride_details", rideDetails);
                                        showCompleteRideIntent.putExtra("pick_lat", cabTrackingStatus.getPickup().getLat());
                                        showCompleteRideIntent.putExtra("pick_lon", cabTrackingStatus.getPickup().getLng());
                                        showCompleteRideIntent.putExtra("end_lat", cabTrackingStatus.getDestination().getLat());
                                        showCompleteRideIntent.putExtra("end_lon", cabTrackingStatus.getDestination().getLng());
                                        showCompleteRideIntent.putExtra("status",cabTrackingStatus);
                                        holder.itemView.getContext().startActivity(showCompleteRideIntent);
                                    }
                                }

                                @Override
                                public void onFailure(Call<CabTrackingStatus> call, Throwable t) {
                                    Log.e("RideHistoryCall", " " + t.getLocalizedMessage());
                                }
                            });
                        }
                    });
                    // The invoice HTML is rendered with JavaScript enabled and an empty base URL.
                    if (rideDetails.getInvoice() != null){
                        invoiceView.setVisibility(View.VISIBLE);
                        invoiceView.getSettings().setJavaScriptEnabled(true);
                        invoiceView.loadDataWithBaseURL("",rideDetails.getInvoice(),"text/html", "UTF-8","");
                    }
                }catch (Exception ex){
                    Log.e("status",ex.getLocalizedMessage());
                    rideStatus.setText("UNKNOWN");
                }
                break;
                // Any other status is shown in its normalised form, so an unlisted value such as
                // "on_hold" would appear as "ON HOLD" with no tap action.
                default: rideStatus.setText(status);
                    break;
            }

            // The vendor object's name takes priority over the plain vendor name. When neither is
            // present the text view is left as it was.
            if (rideDetails.getVendor() != null) {
                vendorNameText.setText(rideDetails.getVendor().getName());
            } else if (rideDetails.getVendorName() != null){
                vendorNameText.setText(rideDetails.getVendorName());
            }

            try {
                // The placeholder shows until the bitmap arrives. If building the request throws,
                // the catch sets the same drawable directly.
                Glide.with(fragmentListener.getActivity())
                        .load(rideDetails.getImage())
                        .asBitmap()
                        .placeholder(R.drawable.monouberx)
                        .into(cabImage);
                cabImage.buildDrawingCache(true);
            }catch (Exception ex){
                Log.e("Failed to load image",ex.getLocalizedMessage());
                cabImage.setImageResource(R.drawable.monouberx);
            }

            vendorImage.setVisibility(View.GONE);
            try {
                // If the vendor image request throws, the catch sets the app icon in its place.
                Glide.with(fragmentListener.getActivity())
                        .load(rideDetails.getVendorImage())
                        .asBitmap()
                        .into(vendorImage);
                vendorImage.buildDrawingCache(true);
            }catch (Exception ex){
                Log.e("Failed to load image",ex.getLocalizedMessage());
                vendorImage.setImageResource(R.mipmap.ozone_icon);
            }

        }catch (Exception ex){
            // Any failure not caught above is only printed, and the card keeps whatever had been
            // set before it.
            ex.printStackTrace();
        }

    }

    /**
     * Holds no view references; onBindViewHolder finds every view through itemView.
     */
    public class RideDetailsViewHolder extends RecyclerView.ViewHolder {

        public RideDetailsViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Reuses the common_alert layout. Its OK button becomes a red "CANCEL RIDE" that closes this
     * dialog and opens the confirmation, and its cancel button becomes "HIDE", which only closes
     * it. The click handlers read prebookInfoAlert, which show() assigns before any click can run.
     */
    private void showTripInfoDialog(final RideDetails rideDetails, final Context context){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.common_alert, null);

        TextView title = (TextView) layout.findViewById(R.id.title);
        TextView msg = (TextView) layout.findViewById(R.id.msg);
        Button okButton = (Button) layout.findViewById(R.id.okButton);
        Button hideButton = (Button) layout.findViewById(R.id.cancelButton);

        hideButton.setText("HIDE");

        title.setText(context.getString(R.string.prebook_title));
        // The message starts with a blank line, so a trip time of "10:30 AM" renders as an empty
        // line, the prompt, then "10:30 AM". The vendor line is added only when a vendor name
        // exists.
        String msgTxt = "\nYou've scheduled a ride at:\n" + rideDetails.getTripTime();
        if (rideDetails.getVendorName() != null){
            msgTxt += "\nVendor:\t" + rideDetails.getVendorName();
        }
        msg.setText(msgTxt);
        okButton.setText("CANCEL RIDE");
        okButton.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The info dialog is dismissed first so that the confirmation does not stack on
                // top of it.
                prebookInfoAlert.dismiss();
                showConfirmCancelDialog(rideDetails, context);
            }
        });
        hideButton.setVisibility(View.VISIBLE);
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prebookInfoAlert.dismiss();
            }
        });

        alertDialogBuilder.setView(layout);
        prebookInfoAlert = alertDialogBuilder.show();
    }

    /**
     * Shows the driver's name and phone number and the vehicle's model and plate from a successful
     * tracking response. The status must carry a driver and a vehicle, because their getters are
     * dereferenced outside any try. The call icon closes the dialog and hands the number to the
     * dialer.
     */
    private void showConfirmRideDialog(final CabTrackingStatus cabTrackingStatus, final Context context){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.confirmed_ride_alert, null);

        TextView driverName = (TextView) layout.findViewById(R.id.name);
        TextView regNo = (TextView) layout.findViewById(R.id.reg);
        TextView carModel = (TextView) layout.findViewById(R.id.model);
        TextView phoneNo = (TextView) layout.findViewById(R.id.phone);

        ImageView callLayout = (ImageView) layout.findViewById(R.id.callButton);
        RoundedImageView profilePic = (RoundedImageView) layout.findViewById(R.id.profilePic);
        Button okButton = (Button) layout.findViewById(R.id.okButton);

        driverName.setText(cabTrackingStatus.getDriver().getName());
        carModel.setText(cabTrackingStatus.getVehicle().getModel());
        regNo.setText(cabTrackingStatus.getVehicle().getLicensePlate());
        phoneNo.setText(cabTrackingStatus.getDriver().getPhoneNumber());

        try {
            // A failure to start the picture load falls back to the default profile image, which
            // is also the placeholder while loading.
            Glide.with(context)
                    .load(cabTrackingStatus.getDriver().getPictureUrl())
                    .asBitmap()
                    .placeholder(R.mipmap.profile)
                    .into(profilePic);
        } catch (Exception ex){
            Log.e("Failed to load image",ex.getLocalizedMessage());
            profilePic.setImageResource(R.mipmap.profile);
        }

        callLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRideInfoAlert.dismiss();
                // For a phone number of 9876543210 the URI becomes "tel:9876543210". ACTION_DIAL
                // opens the dialer pre-filled and does not place the call itself.
                String callNo = "tel:"+cabTrackingStatus.getDriver().getPhoneNumber();
                Log.d("callLayout intent ",callNo);
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse(callNo));
                context.startActivity(callIntent);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRideInfoAlert.dismiss();
            }
        });

        alertDialogBuilder.setView(layout);
        confirmRideInfoAlert = alertDialogBuilder.show();

    }

    /**
     * YES closes this dialog, shows a progress dialog through the listener and calls the cancel
     * endpoint with the booking id. Every outcome closes the progress dialog. Only an HTTP
     * response, success or error, triggers a history reload, while a network failure just shows a
     * toast.
     */
    private void showConfirmCancelDialog(final RideDetails rideDetails, final Context context){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.common_alert, null);

        TextView title = (TextView) layout.findViewById(R.id.title);
        TextView msg = (TextView) layout.findViewById(R.id.msg);
        Button yesButton = (Button) layout.findViewById(R.id.okButton);
        Button noButton = (Button) layout.findViewById(R.id.cancelButton);

        noButton.setText("NO");

        title.setText("Cancel " +context.getString(R.string.prebook_title));
        String msgTxt = "Are you sure you want to cancel this trip?\nTrip Time:\t" + rideDetails.getTripTime();
        if (rideDetails.getVendorName() != null){
            msgTxt += "\nVendor:\t" + rideDetails.getVendorName();
        }
        msg.setText(msgTxt);

        yesButton.setText("YES");
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelPrebookDialog.dismiss();
                fragmentListener.showDialog("Cancelling trip...",context);
                RestClient.getRestService(context).cancelPrebookedTrip(rideDetails.getBookingId()).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        fragmentListener.closeDialog();
                        if (response.isSuccessful()){
                            Toast.makeText(context,"Advanced Booking has been cancelled",Toast.LENGTH_SHORT).show();
                        } else {
                            // When an error response has no body, no toast is shown, but the
                            // history is still reloaded.
                            if (response.errorBody() != null){
                                try {
                                    // The error body is parsed as JSON and its "message" field is
                                    // shown. A body that is not JSON or has no "message" throws
                                    // and falls back to the generic toast.
                                    JsonObject errorJson = new Gson().fromJson(response.errorBody().string(), JsonObject.class);
                                    Toast.makeText(context, "Error: " + errorJson.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                                } catch (Exception ex){
                                    Toast.makeText(context,"Failed to cancel Advanced Booking",Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        // Reloading after every HTTP response makes the list reflect the server's
                        // state whether or not the cancel succeeded.
                        fragmentListener.showRideHistory();
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        fragmentListener.closeDialog();
                        Toast.makeText(context,"Failed to cancel trip",Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        noButton.setVisibility(View.VISIBLE);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelPrebookDialog.dismiss();
            }
        });

        alertDialogBuilder.setView(layout);
        cancelPrebookDialog = alertDialogBuilder.show();
    }

    /**
     * Used for both the pickup and the drop address despite its name. An anonymous GeocodingTask
     * is executed with the point, and its onResult writes the first returned address into the
     * given view.
     */
    private void reverseGeoPickupLocation(LatLng latLng, final TextView addressText, final ImageView pickupDropIcon, final ProgressBar loading) {
        new GeocodingTask(fragmentListener.getActivity()) {
            @Override
            public void onResult(City result) {
                try {
                    // An empty or null address list throws and is only logged.
                    addressText.setText(result.getAddressList().get(0));
                } catch (Exception ex){
                    Log.e("geocode"," " + ex.getLocalizedMessage());
                }
                // These run even when no address was found, so the spinner is always hidden once a
                // result arrives.
                pickupDropIcon.setVisibility(View.VISIBLE);
                loading.setVisibility(View.INVISIBLE);
            }
        }.execute(latLng);
    }

}
