/*
 * Shows a sorted list of rides as expandable cards in a RecyclerView. Each card gets its time,
 * fare, trip id, status label, vendor and images, and pickup and drop addresses are looked up only
 * on demand. onBindViewHolder turns the server status into a display label. For scheduled,
 * accepted and in-progress rides it attaches a tap action: a scheduled-trip dialog, a cab-tracking
 * request, or a call to the fragment listener to resume the ride. Cancelling runs from the trip
 * info dialog to a confirmation dialog, then to a cancel request whose response makes the listener
 * reload ride history. The three dialog fields let each dialog's own buttons dismiss it.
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
import com.veldavel.ozonerider.OngoingRideFragment;
import com.veldavel.ozonerider.R;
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

/**
 * Keeps the list it is given rather than a copy, so the constructor's sort reorders the caller's
 * list in place.
 */
public class OngoingRidesAdapter extends RecyclerView.Adapter<OngoingRidesAdapter.RideDetailsViewHolder> {

    /**
     * The reference is final but the contents are shared with the caller; getItemCount and
     * onBindViewHolder both read this same list.
     */
    public final ArrayList<RideDetails> rideList;
    /**
     * Supplies the activity used for colours, Glide and geocoding, plus the actions resumeRide,
     * showDialog, closeDialog and showRideHistory.
     */
    private final OngoingRideFragment.OnFragmentInteractionListener fragmentListener;

    /**
     * Each field is set from builder.show() and read by that dialog's own button handlers to
     * dismiss it, so it always points at the latest dialog of its kind.
     */
    AlertDialog confirmRideInfoAlert, prebookInfoAlert, cancelPrebookDialog;
    // Provide a reference to the views for each data item
    public class RideDetailsViewHolder extends RecyclerView.ViewHolder {

        /**
         * The holder keeps no view references; onBindViewHolder finds every view by id on each
         * bind.
         */
        public RideDetailsViewHolder(View itemView) {
            super(itemView);
        }
    }


    // Provide a suitable constructor (depends on the kind of data set)
    public OngoingRidesAdapter(OngoingRideFragment.OnFragmentInteractionListener fragmentListener, ArrayList<RideDetails> rides ) {
        rideList = rides;
        // Sorting uses RideDetails' own compareTo, so the card order is whatever that class
        // defines; it runs once here, and items added later are not re-sorted.
        Collections.sort(rideList);
        this.fragmentListener=fragmentListener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RideDetailsViewHolder onCreateViewHolder(ViewGroup parent,
                                                    int viewType) {
        // create a new view

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ride_details_card, parent, false);
        // The card is inflated with attachToRoot false because the RecyclerView attaches item
        // views itself.
        return new RideDetailsViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final RideDetailsViewHolder holder, final int position) {
        try {
        holder.itemView.setId(position);
        // With an empty list the bind stops here, before get(position) could throw.
        if(rideList.size()<=0)
            return;
        final RideDetails rideDetails = rideList.get(position);
        // Holds the upper-cased status with underscores turned to spaces, then the display label,
        // e.g. "in_progress" becomes "IN PROGRESS" and then "TRACK RIDE >".
        String status;
        final CardView cardView = (CardView) holder.itemView.findViewById(R.id.card_view);
        final TextView rideTime = (TextView)holder.itemView.findViewById(R.id.rideTime);
        final TextView rideStatus = (TextView)holder.itemView.findViewById(R.id.rideStatus);
        final TextView rideId = (TextView)holder.itemView.findViewById(R.id.rideId);
        final TextView vendorName =(TextView) holder.itemView.findViewById(R.id.vendorName);
        final TextView fare = (TextView)holder.itemView.findViewById(R.id.fare);
        TextView bookingId = (TextView)holder.itemView.findViewById(R.id.bookingId);
        final LinearLayout tripLocations = (LinearLayout)holder.itemView.findViewById(R.id.tripLocations);
        final TextView moreDetails = (TextView) holder.itemView.findViewById(R.id.moreDetails);
        final TextView lessDetails = (TextView) holder.itemView.findViewById(R.id.lessDetails);
        final TextView pickupText = (TextView)holder.itemView.findViewById(R.id.pickup);
        final TextView dropText = (TextView)holder.itemView.findViewById(R.id.drop);
        final ImageView pickupdrop =(ImageView) holder.itemView.findViewById(R.id.pickupdrop);
        final ImageView vendorImage = (ImageView) holder.itemView.findViewById(R.id.vendorImg);
        final WebView invoiceView = (WebView)holder.itemView.findViewById(R.id.invoiceView);
        final ProgressBar loadingLocation = (ProgressBar) holder.itemView.findViewById(R.id.geocodingProgress);

        // Locations are looked up only when the card is expanded. Each expansion starts a new
        // lookup for both pickup and drop. A recycled card starts closed, as a new one does.
        tripLocations.setVisibility(View.GONE);
        moreDetails.setVisibility(View.VISIBLE);
        moreDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expanding shows the locations block and hides the "more" link; the "less" link
                // below reverses this.
                tripLocations.setVisibility(View.VISIBLE);
                moreDetails.setVisibility(View.GONE);
                try{
                    // Pickup and drop sit in separate try blocks, so a missing pickup (getPickup()
                    // returning null throws here) still lets the drop lookup run; only the failing
                    // side shows "Not available".
                    LatLng pickupLoc = new LatLng(rideDetails.getPickup().getLat(), rideDetails.getPickup().getLng());
                    reverseGeoPickupLocation(pickupLoc,pickupText,pickupdrop,loadingLocation);
                }catch (Exception e){
                    Log.e("Failed to load location",e.getLocalizedMessage());
                    pickupText.setText("Not available");
                }
                try{
                    LatLng dropLoc = new LatLng(rideDetails.getDestination().getLat(), rideDetails.getDestination().getLng());
                    // Both lookups share one icon and one spinner, so whichever result arrives
                    // first shows the icon and hides the spinner.
                    reverseGeoPickupLocation(dropLoc,dropText,pickupdrop,loadingLocation);
                }catch (Exception e){
                    Log.e("Failed to load location",e.getLocalizedMessage());
                    dropText.setText("Not available");
                }
            }
        });
        lessDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collapsing only hides the block; addresses already filled in stay in their text
                // views until the next expansion looks them up again.
                tripLocations.setVisibility(View.GONE);
                moreDetails.setVisibility(View.VISIBLE);
            }
        });
        final ImageView cabIcon = (ImageView) holder.itemView.findViewById(R.id.imgCabIcon);
        final AppCompatRatingBar rating = (AppCompatRatingBar) holder.itemView.findViewById(R.id.rating);

            try {
                // Prefers the ride's start time when it is present and non-empty, otherwise the
                // creation time. For most statuses the switch below then overwrites this with the
                // trip time.
                if(rideDetails.getRideTimes() !=null && rideDetails.getRideTimes().getStartRide()!= null && !rideDetails.getRideTimes().getStartRide().isEmpty())
                    rideTime.setText(rideDetails.getRideTimes().getStartRide());
                else
                rideTime.setText(rideDetails.getCreatedAt());
            } catch (Exception e) {
                try{
                    Log.e("Time error",e.getLocalizedMessage());
                    rideTime.setText(rideDetails.getCreatedAt());
                }catch (Exception e1) {
                    e1.printStackTrace();
                    return;
                }
            }
            try {
                // The total is appended after the rupee sign and a space. A null bill throws here
                // and the card shows "₹0.0" instead.
                fare.setText("₹ "+rideDetails.getRideBill().getTotalBill());
            } catch (Exception e) {
                try {
                    fare.setText("₹0.0");
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return;
                }
            }
            try {
                // A null order id leaves the trip id line empty rather than showing "Trip # null".
                if(rideDetails.getOrderId()!=null)
                    rideId.setText("Trip # "+rideDetails.getOrderId());
                else
                    rideId.setText("");
            } catch (Exception e) {
                    e.printStackTrace();
                    return;
            }
            try {
                // A null status throws here, and the catch below labels the card "UNKNOWN".
                status = rideDetails.getStatus().toUpperCase().replace("_"," ");
                // A recycled card drops the tap actions, the invoice and the hidden trip id of the
                // ride it showed before.
                holder.itemView.setOnClickListener(null);
                rideStatus.setOnClickListener(null);
                invoiceView.setVisibility(View.GONE);
                rideId.setVisibility(View.VISIBLE);
                // A status not listed in any case keeps its normalized text as the label and gets
                // no tap action.
                switch (status) {
                    case "SCHEDULED":
                        // For a scheduled ride the whole card is tappable and opens the trip info
                        // dialog, which offers cancellation.
                        status="SCHEDULED >";
                        rideTime.setText(rideDetails.getTripTime());
                        rideTime.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),R.color.actionbar));
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showTripInfoDialog(rideDetails,holder.itemView.getContext());
                            }
                        });
                        rideStatus.setTextColor(ContextCompat.getColor(fragmentListener.getActivity(),R.color.actionbar));
                        break;
                    case "ACCEPTED":
                        rideTime.setText(rideDetails.getTripTime());
                        rideTime.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),R.color.actionbar));

                        // A prebooked accepted ride is labelled CONFIRMED and hides its trip id.
                        // Tapping it fetches the cab's tracking status for the booking.
                        if(rideDetails.isPrebooked()) {
                            status="CONFIRMED >";
                            rideId.setVisibility(View.GONE);
                            holder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // A new request is made on every tap, and its result is
                                    // handled in the Retrofit callback.
                                    Call<CabTrackingStatus> call = RestClient.getRestService(holder.itemView.getContext()).trackCab(rideDetails.getBookingId());
                                    call.enqueue(new Callback<CabTrackingStatus>() {
                                        @Override
                                        public void onResponse(Call<CabTrackingStatus> call, Response<CabTrackingStatus> response) {
                                            // Only a successful response with a driver and
                                            // vehicle opens their dialog.
                                            if(response.isSuccessful() && response.body()!=null && response.body().getDriver()!=null && response.body().getVehicle()!=null){
                                                CabTrackingStatus cabTrackingStatus = response.body();
                                                showConfirmRideDialog(cabTrackingStatus,holder.itemView.getContext());
                                            }else{
                                                // Any other response or a network failure falls
                                                // back to the scheduled-trip dialog, which offers
                                                // cancellation.
                                                showTripInfoDialog(rideDetails,holder.itemView.getContext());
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<CabTrackingStatus> call, Throwable t) {
                                            Log.e("RideHistoryCall"," "+t.getLocalizedMessage());
                                            showTripInfoDialog(rideDetails,holder.itemView.getContext());
                                        }
                                    });
                                }
                            });
                        }else{
                            // An accepted ride that is not prebooked hands its booking id to the
                            // listener to resume tracking.
                            holder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    fragmentListener.resumeRide(rideDetails.getBookingId());
                                }
                            });
                            status="TRACK RIDE >";
                        }
                        rideStatus.setTextColor(ContextCompat.getColor(fragmentListener.getActivity(),R.color.actionbar));

                        break;
                    case "ARRIVED":
                    // "START RIDE" and "IN PROGRESS" match statuses such as START_RIDE or
                    // IN_PROGRESS after the underscore replacement. In these cases only the status
                    // text, not the whole card, is tappable.
                    case "START RIDE":
                    case "IN PROGRESS":
                        rideTime.setText(rideDetails.getTripTime());
                        rideTime.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),R.color.actionbar));
                        rideStatus.setTextColor(ContextCompat.getColor(fragmentListener.getActivity(),R.color.actionbar));
                        rideStatus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                fragmentListener.resumeRide(rideDetails.getBookingId());
                            }
                        });
                        status="TRACK RIDE >";
                        break;
                    // Five ended or failed statuses all show as CANCELED with no tap action.
                    case "TIME OUT":
                    case "FAILED":
                    case "REJECTED":
                    case "DRIVER CANCELED":
                    case "RIDER CANCELED":
                        rideTime.setText(rideDetails.getTripTime());
                        rideTime.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),R.color.actionbar));
                        status="CANCELED";
                        break;
                    // Completed rides show their invoice in the card's WebView when one is
                    // present.
                    case "RIDE COMPLETE":
                    case "END RIDE":
                        status="COMPLETED";
                        rideTime.setText(rideDetails.getTripTime());
                        rideTime.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),R.color.actionbar));

                        if(rideDetails.getInvoice()!=null) {
                            invoiceView.setVisibility(View.VISIBLE);
                            invoiceView.getSettings().setJavaScriptEnabled(true);
                            // The invoice is an HTML string loaded directly into the WebView as
                            // UTF-8 text/html, not fetched from a URL.
                            invoiceView.loadDataWithBaseURL("", rideDetails.getInvoice(), "text/html", "UTF-8", "");
                        }
                        break;
                }
                // The label is set after the switch so each case can replace the normalized status
                // first.
                rideStatus.setText(status);
            } catch (Exception e) {
                try{
                    Log.e("status",e.getLocalizedMessage());
                rideStatus.setText("UNKNOWN");
            } catch (Exception e1) {
                    e1.printStackTrace();
                    return;
                }
            }

            try {
                // Prefers the name from the vendor object, then the plain vendor name; if both are
                // null the text is not changed.
                if(rideDetails.getVendor()!=null)
                    vendorName.setText(rideDetails.getVendor().getName());
                else if(rideDetails.getVendorName()!=null)
                    vendorName.setText(rideDetails.getVendorName());
            } catch (Exception e) {
                    e.printStackTrace();
                    return;
            }

            try {
                // Glide shows the placeholder until the cab image loads; an exception thrown while
                // starting the load falls back to the same drawable.
                Glide.with(fragmentListener.getActivity()).load(rideDetails.getImage())
                        .asBitmap()
                        .placeholder(R.drawable.monouberx)
                        .into(cabIcon);
                cabIcon.buildDrawingCache(true);
            } catch (Exception e) {
                try{
                    Log.e("Failed to load image",e.getLocalizedMessage());
                cabIcon.setImageResource(R.drawable.monouberx);
            } catch (Exception e1) {
                    e1.printStackTrace();
                    return;
                }
            }
            // The vendor image is hidden on every bind; the load below still sets its bitmap.
            vendorImage.setVisibility(View.GONE);
            try {
                Glide.with(fragmentListener.getActivity()).load(rideDetails.getVendorImage())
                        .asBitmap()
                        .into(vendorImage);
                vendorImage.buildDrawingCache(true);
            } catch (Exception e) {
                try{
                    Log.e("Failed to load image",e.getLocalizedMessage());
                vendorImage.setImageResource(R.mipmap.ozone_icon);
            } catch (Exception e1) {
                    e1.printStackTrace();
            }
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the scheduled-trip dialog from the shared common_alert layout, relabelling its
     * buttons HIDE and CANCEL RIDE. CANCEL RIDE closes this dialog before opening the cancel
     * confirmation.
     */
    private void showTripInfoDialog(final RideDetails rideDetails, Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Get the layout inflater
        LinearLayout v = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.common_alert,null);

        TextView title = (TextView)v.findViewById(R.id.title);
        TextView msg = (TextView)v.findViewById(R.id.msg);
        Button okButton = (Button)v.findViewById(R.id.okButton);
        Button cancelButton = (Button)v.findViewById(R.id.cancelButton);
        cancelButton.setText("HIDE");
        title.setText(context.getString(R.string.prebook_title));
        // With a trip time of "10:30" and a vendor "Acme", the message reads a blank line, "You've
        // scheduled a ride at:", "10:30", then "Vendor:" and "Acme" separated by a tab.
        String message = "\nYou've scheduled a ride at:\n"+rideDetails.getTripTime();
        if(rideDetails.getVendorName()!=null)
            message = message+"\nVendor:\t"+rideDetails.getVendorName();
        msg.setText(message);
        okButton.setText("CANCEL RIDE");
        okButton.setTextColor(ContextCompat.getColor(context,R.color.colorRed));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // By the time a button can be clicked, prebookInfoAlert already holds this dialog,
                // because show() returns before any click can happen.
                prebookInfoAlert.dismiss();
                showConfirmCancelDialog(rideDetails,context);
            }
        });
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prebookInfoAlert.dismiss();
            }
        });
        builder.setView(v);
        prebookInfoAlert = builder.show();
    }

    /**
     * The response body must carry driver and vehicle, as the caller checks; a missing one would
     * throw here, before the dialog is shown.
     */
    private void showConfirmRideDialog(CabTrackingStatus cabTrackingStatus, final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LinearLayout v = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.confirmed_ride_alert,null);
        TextView driverName = (TextView)v.findViewById(R.id.name);
        TextView cabReg = (TextView)v.findViewById(R.id.reg);
        TextView cabModel = (TextView)v.findViewById(R.id.model);
        TextView driverMobile = (TextView)v.findViewById(R.id.phone);
        ImageView callButton = (ImageView)v.findViewById(R.id.callButton);
        RoundedImageView image = (RoundedImageView)v.findViewById(R.id.profilePic);
        Button okButton = (Button)v.findViewById(R.id.okButton);

        // Driver and vehicle are read without null checks; the caller has already checked both.
        driverName.setText(cabTrackingStatus.getDriver().getName());
        cabModel.setText(cabTrackingStatus.getVehicle().getModel());
        cabReg.setText(cabTrackingStatus.getVehicle().getLicensePlate());
        driverMobile.setText(cabTrackingStatus.getDriver().getPhoneNumber());

        try {
            // An exception thrown while starting the load shows the default profile image instead.
            Glide.with(context).load(cabTrackingStatus.getDriver().getPictureUrl())
                    .asBitmap()
                    .placeholder(R.mipmap.profile)
                    .into(image);
        } catch (Exception e) {
            Log.e("Failed to load image",e.getLocalizedMessage());
            image.setImageResource(R.mipmap.profile);
        }
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmRideInfoAlert.dismiss();
                // ACTION_DIAL opens the dialer with the driver's number filled in but does not
                // place the call. The dialog is dismissed first.
                String callNo = "tel:"+cabTrackingStatus.getDriver().getPhoneNumber();
                Log.d("callLayout intent ",callNo);
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(callNo));
                context.startActivity(intent);
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmRideInfoAlert.dismiss();
            }
        });
        builder.setView(v);
        confirmRideInfoAlert = builder.show();
    }

    /**
     * Confirmation step of cancelling a prebooked trip, reusing common_alert with YES and NO
     * buttons.
     */
    private void showConfirmCancelDialog(final RideDetails rideDetails, final Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Get the layout inflater
        LinearLayout v = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.common_alert,null);

        TextView title = (TextView)v.findViewById(R.id.title);
        TextView msg = (TextView)v.findViewById(R.id.msg);
        Button okButton = (Button)v.findViewById(R.id.okButton);
        Button cancelButton = (Button)v.findViewById(R.id.cancelButton);
        cancelButton.setText("NO");
        title.setText("Cancel "+context.getString(R.string.prebook_title));
        String message = "Are you sure you want to cancel this trip?\nTrip Time:\t"+rideDetails.getTripTime();
        if(rideDetails.getVendorName()!=null)
            message = message+"\nVendor:\t"+rideDetails.getVendorName();
        msg.setText(message);
        okButton.setText("YES");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the confirmation, shows the listener's progress dialog, then sends the
                // cancel request for this booking id.
                cancelPrebookDialog.dismiss();
                fragmentListener.showDialog("Cancelling trip...",context);
                Call<JsonObject> call = RestClient.getRestService(context).cancelPrebookedTrip(rideDetails.getBookingId());

                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // The progress dialog is closed on both the response and the failure
                        // paths.
                        fragmentListener.closeDialog();
                        if(response.isSuccessful())
                            Toast.makeText(context,"Advanced Booking has been cancelled",Toast.LENGTH_SHORT).show();
                        else{
                            // Expects the error body to be JSON with a string "message", e.g.
                            // {"message":"Too late"} gives "Error: Too late". A parse failure or
                            // missing field gives the generic toast, and a null error body gives
                            // no toast.
                            if(response.errorBody()!=null){
                                try {
                                    // string() reads the response body once, so it is read into a
                                    // local before parsing.
                                    String errorBody = response.errorBody().string();
                                    JsonObject errorJson = new Gson().fromJson(errorBody, JsonObject.class);
                                    Toast.makeText(context, "Error: " + errorJson.get("message").getAsString(), Toast.LENGTH_SHORT).show();

                                } catch (Exception e) {
                                    Toast.makeText(context,"Failed to cancel Advanced Booking",Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        // History is reloaded after any HTTP response, success or not, but not
                        // after a network failure.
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
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelPrebookDialog.dismiss();
            }
        });
        builder.setView(v);
        cancelPrebookDialog = builder.show();
    }

    /**
     * Runs a reverse-geocoding task for one location and writes its first address into the given
     * text view. The pickup and drop lookups both use this method.
     */
    private void reverseGeoPickupLocation(LatLng loc, final TextView text, final ImageView icons, final ProgressBar loading) {
        GeocodingTask geocodingTask =
                new GeocodingTask(fragmentListener.getActivity()) {
                    @Override
                    public void onResult(final City city) {
                        try{
                            // An empty or null address list throws and is logged, and the text
                            // keeps its previous value.
                            text.setText(city.getAddressList().get(0));
                        }catch(Exception e){
                            Log.e("geocode"," "+e.getLocalizedMessage());
                        }
                        // The icon is shown and the spinner hidden even when the lookup gave no
                        // address.
                        icons.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.INVISIBLE);
                    }
                };
        geocodingTask.execute(loc);
    }

    @Override
    public long getItemId(int i) {
        // Returns the base adapter's value, which by default is RecyclerView.NO_ID because no
        // stable ids are set.
        return super.getItemId(i);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Reads the shared list, so its size at the moment of the call decides how many cards
        // exist.
        return rideList.size();
    }
}
