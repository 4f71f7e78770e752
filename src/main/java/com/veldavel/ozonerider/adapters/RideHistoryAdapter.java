/*
 * Shows a rider's trips as cards in a RecyclerView, sorting the given list once and filling each
 * card in onBindViewHolder. Time, fare, trip number, status, vendor and images are each set in
 * their own try block, so a failure uses a fallback value or ends binding early. The status text
 * picks the card's label, colour and tap action: scheduled and prebooked rides open dialogs, live
 * rides call the listener's resumeRide, and completed rides show an HTML invoice. Cancelling goes
 * from the trip info dialog to a confirm dialog, then a REST call, then the listener reloads the
 * history.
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
import com.veldavel.ozonerider.R;
import com.veldavel.ozonerider.RideHistoryFragment;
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

public class RideHistoryAdapter extends RecyclerView.Adapter<RideHistoryAdapter.RideDetailsViewHolder> {

    /**
     * Holds the caller's own list, not a copy, so the sort in the constructor reorders the
     * caller's list too. getItemCount and onBindViewHolder both read it directly.
     */
    public final ArrayList<RideDetails> rideList;
    /**
     * Supplies the activity used for colours and Glide, the progress dialog, resumeRide and
     * showRideHistory. Every card and dialog calls back through it.
     */
    private final RideHistoryFragment.OnFragmentInteractionListener fragmentListener;

    /**
     * Each field keeps the last dialog of its kind returned by builder.show(). The buttons inside
     * that dialog dismiss it through this field, so they act on the most recently shown one.
     */
    AlertDialog cancelPrebookDialog;
    AlertDialog prebookInfoAlert;
    AlertDialog confirmRideInfoAlert;

    /**
     * Sorts in place with RideDetails' natural ordering before any binding, so positions match the
     * sorted order.
     */
    public RideHistoryAdapter(RideHistoryFragment.OnFragmentInteractionListener listener, ArrayList<RideDetails> rideDetailsList){
        rideList=rideDetailsList;
        Collections.sort(rideList);
        fragmentListener=listener;
    }

    @Override
    public RideDetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater= LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the item view to the parent itself;
        // passing parent still applies its layout params.
        View v= layoutInflater.inflate(R.layout.ride_details_card, parent, false);
        return  new RideDetailsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RideDetailsViewHolder holder, int position) {
        // Made final so the anonymous click listeners and callbacks below can capture it.
        final View itemViewFinal=holder.itemView;
        try{

            itemViewFinal.setId(position);

            // Returns early when the list is empty. An index past the size would instead throw
            // from get and be caught by the outer catch.
            if (rideList.size()<=0){return;}

            final RideDetails rideDetails=rideList.get(position);

            CardView cardView=(CardView) itemViewFinal.findViewById(R.id.card_view);
            TextView rideTimeText=(TextView) itemViewFinal.findViewById(R.id.rideTime);
            TextView statusText=(TextView) itemViewFinal.findViewById(R.id.rideStatus);
            TextView rideIdText=(TextView) itemViewFinal.findViewById(R.id.rideId);
            TextView vendorNameText=(TextView) itemViewFinal.findViewById(R.id.vendorName);
            TextView fareText=(TextView) itemViewFinal.findViewById(R.id.fare);
            TextView bookingIdText=(TextView) itemViewFinal.findViewById(R.id.bookingId);
            final LinearLayout tripLocations=(LinearLayout) itemViewFinal.findViewById(R.id.tripLocations);
            final TextView moreDetails=(TextView) itemViewFinal.findViewById(R.id.moreDetails);
            final TextView lessDetails=(TextView) itemViewFinal.findViewById(R.id.lessDetails);
            final TextView pickupText=(TextView)itemViewFinal.findViewById(R.id.pickup);
            final TextView dropText=(TextView)itemViewFinal.findViewById(R.id.drop);
            final ImageView pickupdrop=(ImageView)itemViewFinal.findViewById(R.id.pickupdrop);
            final ImageView vendorImage=(ImageView)itemViewFinal.findViewById(R.id.vendorImg);
            final WebView invoiceView=(WebView) itemViewFinal.findViewById(R.id.invoiceView);
            final ProgressBar loadingLocation=(ProgressBar) itemViewFinal.findViewById(R.id.geocodingProgress);

            // Expanding shows the location block and starts two reverse-geocoding tasks, one for
            // pickup and one for drop. Both share pickupdrop and loadingLocation, so whichever
            // finishes first shows the icon and hides the spinner.
            moreDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tripLocations.setVisibility(View.VISIBLE);
                    moreDetails.setVisibility(View.GONE);

                    try{
                        // A null pickup object throws here. The catch then shows "Not available"
                        // in place of an address, and the drop lookup below still runs.
                        LatLng from=new LatLng(rideDetails.getPickup().getLat(),rideDetails.getPickup().getLng());
                        reverseGeoPickupLocation(from,pickupText,pickupdrop,loadingLocation);
                    }catch (Exception e){
                        Log.e("Failed to load location",e.getLocalizedMessage());
                        pickupText.setText("Not available");
                    }

                    try{

                        LatLng to=new LatLng(rideDetails.getDestination().getLat(),rideDetails.getDestination().getLng());
                        reverseGeoPickupLocation(to,dropText,pickupdrop,loadingLocation);
                    }catch (Exception e){
                        Log.e("Failed to load location",e.getLocalizedMessage());
                        dropText.setText("Not available");
                    }
                }
            });

            // Collapsing only hides the block and keeps the resolved addresses. Expanding again
            // starts new geocoding tasks.
            lessDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tripLocations.setVisibility(View.GONE);
                    moreDetails.setVisibility(View.VISIBLE);
                }
            });

            ImageView cabIcon=(ImageView)itemViewFinal.findViewById(R.id.imgCabIcon);
            AppCompatRatingBar  ratingBar =(AppCompatRatingBar)itemViewFinal.findViewById(R.id.rating);

            // A failure while recovering from an error stops binding the rest of the card.
            try{
                // Prefers the ride start time when it is present and non-empty; a null RideTimes,
                // null start or "" falls back to the creation time. Several status cases below
                // overwrite this with the trip time.
                if ( rideDetails.getRideTimes()!=null && rideDetails.getRideTimes().getStartRide()!=null && !rideDetails.getRideTimes().getStartRide().isEmpty()) {
                    rideTimeText.setText(rideDetails.getRideTimes().getStartRide());
                }else{
                    rideTimeText.setText(rideDetails.getCreatedAt());
                }


            }catch(Exception e){
                try{
                    Log.e("Time error",e.getLocalizedMessage());
                    rideTimeText.setText(rideDetails.getCreatedAt());
                }catch (Exception e1){
                    e1.printStackTrace();
                    return;
                }
            }

            try{
                // Shows the rupee sign, a space and the total, e.g. a total of 250.0 gives "₹
                // 250.0". A null bill throws, and the catch writes "₹0.0" instead.
                fareText.setText("\u20B9 "+rideDetails.getRideBill().getTotalBill());
            }catch (Exception e){
                try{
                    fareText.setText("\u20B90.0");
                }catch (Exception e1){
                    e1.printStackTrace();
                    return;
                }
            }

            try{
                // A null order id clears the text, so a recycled card does not keep another ride's
                // number.
                if (rideDetails.getOrderId()!=null){
                    rideIdText.setText("Trip # "+rideDetails.getOrderId());
                }else{
                    rideIdText.setText("");
                }

            }catch (Exception e){
                e.printStackTrace();
                return;
            }

            try{
                // Normalises the raw status before the switch, e.g. "driver_canceled" becomes
                // "DRIVER CANCELED". A null status throws here and the catch shows "UNKNOWN". A
                // value that matches no case is shown as the normalised text with no tap action.
                String status=rideDetails.getStatus().toUpperCase().replace("_"," ");
                // A recycled view drops the tap actions and the invoice of the ride it showed
                // before.
                itemViewFinal.setOnClickListener(null);
                statusText.setOnClickListener(null);
                invoiceView.setVisibility(View.GONE);
                switch (status){
                    case "SCHEDULED":
                        status="SCHEDULED >";


                        // Scheduled trips show the planned trip time in the action-bar colour, and
                        // tapping anywhere on the card opens the scheduled-trip dialog.
                        rideTimeText.setText(rideDetails.getTripTime());
                        rideTimeText.setTextColor(ContextCompat.getColor(itemViewFinal.getContext(), R.color.actionbar));

                        itemViewFinal.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showTripInfoDialog(rideDetails,itemViewFinal.getContext());
                            }
                        });

                        statusText.setTextColor(ContextCompat.getColor(fragmentListener.getActivity(), R.color.actionbar));
                        break;

                    case "ACCEPTED":

                        rideTimeText.setText(rideDetails.getTripTime());
                        rideTimeText.setTextColor(ContextCompat.getColor(itemViewFinal.getContext(), R.color.actionbar));

                        // A prebooked accepted ride hides the trip number. A tap asks the server
                        // for cab tracking by booking id, so driver details are fetched fresh on
                        // each tap rather than at bind time.
                        if (rideDetails.isPrebooked()) {
                            status="CONFIRMED >";

                            rideIdText.setVisibility(View.GONE);
                            itemViewFinal.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The request runs asynchronously through Retrofit's enqueue,
                                    // and the dialog opens from the callback with the card's
                                    // context.
                                    RestClient.getRestService(itemViewFinal.getContext()).trackCab(rideDetails.getBookingId()).enqueue(new Callback<CabTrackingStatus>() {
                                        @Override
                                        public void onResponse(Call<CabTrackingStatus> call, Response<CabTrackingStatus> response) {

                                            // A reply without a driver or vehicle shows the
                                            // scheduled-trip dialog, as a failed one does.
                                            if (response.isSuccessful() && response.body()!=null && response.body().getDriver()!=null && response.body().getVehicle()!=null){
                                                CabTrackingStatus cabTrackingStatus =response.body();
                                                showConfirmRideDialog(cabTrackingStatus,itemViewFinal.getContext());
                                            }else{
                                                showTripInfoDialog(rideDetails,itemViewFinal.getContext());
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<CabTrackingStatus> call, Throwable t) {
                                            Log.e("RideHistoryCall"," "+t.getLocalizedMessage());
                                            showTripInfoDialog(rideDetails,itemViewFinal.getContext());
                                        }
                                    });

                                }
                            });


                        }else{
                            // A ride accepted without prebooking resumes live tracking from a tap
                            // anywhere on the card.
                            itemViewFinal.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    fragmentListener.resumeRide(rideDetails.getBookingId());
                                }
                            });
                            status="TRACK RIDE >";
                        }


                        statusText.setTextColor(ContextCompat.getColor(fragmentListener.getActivity(), R.color.actionbar));
                        break;

                    case "START RIDE":
                    case "ARRIVED":
                    case "IN PROGRESS":

                        rideTimeText.setText(rideDetails.getTripTime());
                        rideTimeText.setTextColor(ContextCompat.getColor(itemViewFinal.getContext(), R.color.actionbar));

                        statusText.setTextColor(ContextCompat.getColor(fragmentListener.getActivity(), R.color.actionbar));
                        // For rides under way only the status label is tappable, not the whole
                        // card, and it resumes tracking through the listener.
                        statusText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fragmentListener.resumeRide(rideDetails.getBookingId());
                            }
                        });


                        status="TRACK RIDE >";
                        break;

                    // Failed and timed-out rides show as CANCELED, the same label as rejected and
                    // cancelled ones. Their tap listeners were already cleared above, so these
                    // cards do nothing when tapped.
                    case "FAILED":
                    case "TIME OUT":
                        status="CANCELED";

                        rideTimeText.setText(rideDetails.getTripTime());
                        rideTimeText.setTextColor(ContextCompat.getColor(itemViewFinal.getContext(), R.color.actionbar));

                        break;

                    case "REJECTED":
                    case "DRIVER CANCELED":
                    case "RIDER CANCELED":
                        status="CANCELED";

                        rideTimeText.setText(rideDetails.getTripTime());
                        rideTimeText.setTextColor(ContextCompat.getColor(itemViewFinal.getContext(), R.color.actionbar));

                        break;

                    case "END RIDE":
                    case "RIDE COMPLETE":
                        status="COMPLETED";

                        rideTimeText.setText(rideDetails.getTripTime());
                        rideTimeText.setTextColor(ContextCompat.getColor(itemViewFinal.getContext(), R.color.actionbar));

                        // Only completed rides with an invoice show the WebView. The HTML string
                        // is loaded with an empty base URL. Other cards keep it hidden because it
                        // was set to GONE before the switch.
                        if (rideDetails.getInvoice()!=null){
                            invoiceView.setVisibility(View.VISIBLE);
                            invoiceView.getSettings().setJavaScriptEnabled(true);
                            invoiceView.loadDataWithBaseURL("", rideDetails.getInvoice(), "text/html", "UTF-8", "");
                        }

                        break;
                }
                // Runs after the switch so the label shows the mapped value, e.g. "RIDE COMPLETE"
                // shows as "COMPLETED".
                statusText.setText(status);
            }catch(Exception e){
                try{
                    Log.e("status",e.getLocalizedMessage());
                    statusText.setText("UNKNOWN");


                }catch (Exception e1){
                    e1.printStackTrace();
                    return;
                }
            }

            try{
                // The vendor object's name takes priority over the flat vendorName field. When
                // both are null the text is left as it is.
                if (rideDetails.getVendor()!= null )
                vendorNameText.setText(rideDetails.getVendor().getName());
                else if (rideDetails.getVendorName()!= null )
                    vendorNameText.setText(rideDetails.getVendorName());
            }catch (Exception e){
                e.printStackTrace();
                return;
            }

            try {
                // Glide loads the cab image as a bitmap with a placeholder. Only exceptions thrown
                // while building the request reach the catch, which sets the same placeholder
                // drawable.
                Glide.with(fragmentListener.getActivity()).load(rideDetails.getImage()).asBitmap().placeholder(R.drawable.monouberx).into(cabIcon);
                cabIcon.buildDrawingCache(true);
            } catch (Exception e) {
                try{
                    Log.e("Failed to load image", e.getLocalizedMessage());
                    cabIcon.setImageResource(R.drawable.monouberx);

                }catch(Exception e1){
                    e1.printStackTrace();
                    return;
                }
            }

            try {
                // The vendor image has no placeholder. A synchronous failure falls back to the app
                // icon, and this catch does not return because binding is finished.
                Glide.with(fragmentListener.getActivity()).load(rideDetails.getVendorImage()).asBitmap().into(vendorImage);
                cabIcon.buildDrawingCache(true);
            } catch (Exception e) {
                try{
                    Log.e("Failed to load image", e.getLocalizedMessage());
                    vendorImage.setImageResource(R.mipmap.ozone_icon);

                }catch(Exception e1){
                    e1.printStackTrace();
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        // An empty list gives zero cards, so onBindViewHolder is not called for it.
        return rideList.size();
    }

    /**
     * Holds only the root view. onBindViewHolder looks up each child by id on every bind, not once
     * per holder.
     */
    public class RideDetailsViewHolder extends RecyclerView.ViewHolder {
        public RideDetailsViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Builds the scheduled-trip dialog from the shared common_alert layout. The primary button is
     * turned into a red "CANCEL RIDE" that opens the confirm step, and the secondary button hides
     * the dialog.
     */
    private void showTripInfoDialog(final RideDetails rideDetails, final Context context){
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        LayoutInflater inflater=LayoutInflater.from(context);
        LinearLayout dialogLayout=(LinearLayout)inflater.inflate(R.layout.common_alert,null);
        TextView title=(TextView)dialogLayout.findViewById(R.id.title);
        TextView msg=(TextView)dialogLayout.findViewById(R.id.msg);
        Button okButton=(Button)dialogLayout.findViewById(R.id.okButton);
        Button cancelButton=(Button)dialogLayout.findViewById(R.id.cancelButton);
        cancelButton.setText("HIDE");

        title.setText(context.getString(R.string.prebook_title));
        // With trip time T and vendor V the message reads "\nYou've scheduled a ride
        // at:\nT\nVendor:\tV". The vendor line is added only when a vendor name exists.
        String message="\nYou've scheduled a ride at:\n"+rideDetails.getTripTime();
        if (rideDetails.getVendorName()!=null){
            message+="\nVendor:\t"+rideDetails.getVendorName();
        }

        msg.setText(message);
        okButton.setText("CANCEL RIDE");
        okButton.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses this dialog before opening the confirm dialog, so only one of the two
                // is on screen.
                prebookInfoAlert.dismiss();
                showConfirmCancelDialog(rideDetails,context);
            }
        });
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prebookInfoAlert.dismiss();
            }
        });
        builder.setView(dialogLayout);

        // Assigned before any click can happen, so the dismiss calls in both button listeners find
        // this dialog.
        prebookInfoAlert = builder.show();
    }

    /**
     * Displays the driver and vehicle details for a confirmed ride. The caller checks that neither
     * is null, since a null one would throw before the dialog is shown.
     */
    private void showConfirmRideDialog(final CabTrackingStatus cabTrackingStatus, final Context context){
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        LayoutInflater inflater=LayoutInflater.from(context);
        LinearLayout dialogLayout=(LinearLayout)inflater.inflate(R.layout.confirmed_ride_alert,null);
        TextView name=(TextView)dialogLayout.findViewById(R.id.name);
        TextView reg = (TextView) dialogLayout.findViewById(R.id.reg);
        TextView model = (TextView) dialogLayout.findViewById(R.id.model);
        TextView phone = (TextView) dialogLayout.findViewById(R.id.phone);
        ImageView callButton=(ImageView)dialogLayout.findViewById(R.id.callButton);
        RoundedImageView profilePic = (RoundedImageView) dialogLayout.findViewById(R.id.profilePic);
        Button okButton=(Button)dialogLayout.findViewById(R.id.okButton);

        name.setText(cabTrackingStatus.getDriver().getName());
        model.setText(cabTrackingStatus.getVehicle().getModel());
        reg.setText(cabTrackingStatus.getVehicle().getLicensePlate());
        phone.setText(cabTrackingStatus.getDriver().getPhoneNumber());
        try{
            // A synchronous Glide failure leaves the profile placeholder in the round image view.
            Glide.with(context).load(cabTrackingStatus.getDriver().getPictureUrl()).asBitmap().placeholder(R.mipmap.profile).into(profilePic);
        }catch (Exception e){
            Log.e("Failed to load image", e.getLocalizedMessage());
            profilePic.setImageResource(R.mipmap.profile);
        }


        // Dismisses the dialog, then opens the dialer with the driver's number filled in, e.g.
        // "98765" becomes "tel:98765". ACTION_DIAL only fills in the number; the rider still has
        // to place the call.
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRideInfoAlert.dismiss();
                String uri = "tel:"+cabTrackingStatus.getDriver().getPhoneNumber();
                Log.d("callLayout intent ", uri);
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(uri));
                context.startActivity(intent);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRideInfoAlert.dismiss();
            }
        });

        builder.setView(dialogLayout);

        // Stored so the call and OK buttons can dismiss it through the field.
        confirmRideInfoAlert = builder.show();
    }

    /**
     * Asks for confirmation before cancelling a prebooked trip, reusing common_alert with "YES"
     * and "NO" buttons. The message repeats the trip time and, when present, the vendor name.
     */
    private void showConfirmCancelDialog(final RideDetails rideDetails, final Context context){
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        LayoutInflater inflater=LayoutInflater.from(context);
        LinearLayout dialogLayout=(LinearLayout)inflater.inflate(R.layout.common_alert,null);
        TextView title=(TextView)dialogLayout.findViewById(R.id.title);
        TextView msg=(TextView)dialogLayout.findViewById(R.id.msg);
        Button okButton=(Button)dialogLayout.findViewById(R.id.okButton);
        Button cancelButton=(Button)dialogLayout.findViewById(R.id.cancelButton);
        cancelButton.setText("NO");

        title.setText("Cancel "+context.getString(R.string.prebook_title));
        String message="Are you sure you want to cancel this trip?\nTrip Time:\t"+rideDetails.getTripTime();
        if (rideDetails.getVendorName()!=null){
            message+="\nVendor:\t"+rideDetails.getVendorName();
        }

        msg.setText(message);
        okButton.setText("YES");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelPrebookDialog.dismiss();

                // The progress dialog opens before the request and is closed in both callbacks, so
                // it never stays open after a reply or a network failure.
                fragmentListener.showDialog("Cancelling trip...",context);

                RestClient.getRestService(context).cancelPrebookedTrip(rideDetails.getBookingId()).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        fragmentListener.closeDialog();

                        // A successful reply confirms the cancellation. Otherwise the JSON error
                        // body's "message" field is shown. If parsing fails or that field is
                        // missing, a generic message is shown instead. A null error body shows no
                        // toast.
                        if (response.isSuccessful()){
                            Toast.makeText(context,"Advanced Booking has been cancelled",Toast.LENGTH_SHORT).show();
                        }else{
                            if (response.errorBody() != null){
                                try {
                                    JsonObject jsonError = new Gson().fromJson(response.errorBody().string(), JsonObject.class);
                                    Toast.makeText(context,"Error: "+jsonError.get("message").getAsString(),Toast.LENGTH_SHORT).show();
                                }catch (Exception e){
                                    Toast.makeText(context,"Failed to cancel Advanced Booking",Toast.LENGTH_SHORT).show();
                                }
                            }

                        }
                        // The history reloads after every server reply, successful or not, so the
                        // list shows the server's current state. A network failure does not reload
                        // it.
                        fragmentListener.showRideHistory();
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        fragmentListener.closeDialog();
                        // Only the toast reports a failed network call; the list and the confirm
                        // dialog stay as they were.
                        Toast.makeText(context,"Failed to cancel trip",Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelPrebookDialog.dismiss();
            }
        });
        builder.setView(dialogLayout);

        cancelPrebookDialog = builder.show();
    }
    /**
     * Resolves a coordinate to an address on a GeocodingTask created with the activity, then
     * writes the first address into the given text view. The same method serves both pickup and
     * drop, despite its name.
     */
    private void reverseGeoPickupLocation(LatLng pick_up,final TextView pickup, final ImageView pickupdrop, final ProgressBar loadingLocation){

        new GeocodingTask(fragmentListener.getActivity()){
            @Override
            public void onResult(City city) {
                try{
                    // A null city or an empty address list throws here and is only logged, so the
                    // text view keeps its earlier text.
                    pickup.setText(city.getAddressList().get(0));
                }catch (Exception e){
                    Log.e("geocode"," "+e.getLocalizedMessage());
                }

                // Runs whether or not an address was found, so the spinner is always hidden once a
                // result arrives.
                pickupdrop.setVisibility(View.VISIBLE);
                loadingLocation.setVisibility(View.INVISIBLE);
            }
        }.execute(pick_up);
    }
}
