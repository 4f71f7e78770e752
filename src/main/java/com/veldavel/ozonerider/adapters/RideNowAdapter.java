/*
 * Shows one card per tariff in a RecyclerView and runs the booking flow started from a card. Each
 * bind fills either outstation pricing or a local fare table, and wires the card's Book button to
 * a wallet balance check and then a confirmation dialog. Confirming fills the shared
 * PrebookRequest and posts it. An accepted or arrived reply shows a confirmed dialog at once; any
 * other status starts a countdown timer that polls the trip by order id until it is accepted or
 * time runs out. The dialog fields, the progress dialog and the timer are shared across these
 * callbacks, together with static flags on RideNowFragment, HomeScreen and CouponFragment.
 */
package com.veldavel.ozonerider.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.veldavel.ozonerider.CouponFragment;
import com.veldavel.ozonerider.HomeScreen;
import com.veldavel.ozonerider.R;
import com.veldavel.ozonerider.RideNowFragment;
import com.veldavel.ozonerider.err.ErrorLog;
import com.veldavel.ozonerider.models.BookNow;
import com.veldavel.ozonerider.models.CabCategoryList;
import com.veldavel.ozonerider.models.Estimation;
import com.veldavel.ozonerider.models.PrebookRequest;
import com.veldavel.ozonerider.models.Tariff;
import com.veldavel.ozonerider.models.Vendor;
import com.veldavel.ozonerider.network.RestClient;
import com.veldavel.ozonerider.utils.GIFView;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RideNowAdapter extends RecyclerView.Adapter<RideNowAdapter.VendorViewHolder> {

    private final ArrayList<CabCategoryList> cabCategoryLists;
    private final RideNowFragment.OnFragmentInteractionListener mListener;
    private final PrebookRequest prebookRequest;
    private final String outstationType;
    /**
     * One card is shown per entry, in list order; getItemCount and onBindViewHolder both index
     * this list.
     */
    ArrayList<Tariff> tariffList = new ArrayList<>();
    /**
     * Keyed by the vendor id that each tariff carries in getVendor(), so a card can find its
     * vendor's id and name.
     */
    HashMap<String, Vendor> vendorMap = new HashMap<>();
    /**
     * Holds whichever booking-result dialog is showing: confirmed, or no cabs. Each path dismisses
     * the previous one before replacing it, so only one stays open.
     */
    AlertDialog commonAlert = null;
    /**
     * Created when the first reply is not yet accepted. It is dismissed when a poll sees
     * acceptance or when the timer finishes.
     */
    ProgressDialog progressdialog = null;
    /**
     * Stays null until polling starts, which is why the first confirmed dialog's buttons check for
     * null before cancelling it.
     */
    CountDownTimer waitTimer;
    Button nearestButton, priceButton, ratingButton, selectedSort;
    /**
     * Kept so that the confirmation dialog's own buttons can dismiss it.
     */
    AlertDialog confirmAlert = null;


    /**
     * Stores the lists, the listener and the request by reference, so the adapter reads whatever
     * the caller later puts in them. The PrebookRequest is reused and changed by every booking
     * made from these cards.
     */
    public RideNowAdapter(ArrayList<CabCategoryList> cabCategoryLists, ArrayList<Tariff> tariffList, HashMap<String, Vendor> vendorList, RideNowFragment.OnFragmentInteractionListener listener,
                          PrebookRequest prebookRequest, String outstationType) {
        this.cabCategoryLists = cabCategoryLists;
        mListener = listener;
        this.vendorMap = vendorList;
        this.tariffList = tariffList;
        this.prebookRequest = prebookRequest;
        this.outstationType = outstationType;
    }

    // called when ride is booked
    public void createPrebookRequest(String id, PrebookRequest prebookRequest, final Context context, String category) {
        // Sends the booking and branches on the status in the reply. An accepted or arrived status
        // gives an immediate confirmation; anything else hands over to showFindingPopUp for
        // polling.
        Log.d("FlowCame", "0.1");
        prebookRequest.setCategory(category);
        prebookRequest.setVendorId(id);
        Call<BookNow> prebookRequestCall = RestClient.getRestService(context).bookNowRequest(prebookRequest);
        Log.d("FlowCame", "0.2");
        prebookRequestCall.enqueue(new Callback<BookNow>() {
            @Override
            public void onResponse(Call<BookNow> call, Response<BookNow> response) {
                // Closes the please-wait dialog opened by the confirmation handler; the failure
                // callback below does the same, so it never stays open.
                mListener.closeDialog();
                if (response.isSuccessful()) {
                    if (commonAlert != null)
                        commonAlert.dismiss();
                    try {
                        Log.d("FlowCame", "0.3");
                        BookNow myRes = response.body();
                        String status = myRes.getStatus();
                        String order_id = myRes.getOrder_id();
                        String booking_id = myRes.getId();
                        // Comparison ignores case, so "Accepted" and "ARRIVED" also count. A null
                        // body or status throws here and lands in the catch below.
                        if (status.equalsIgnoreCase("accepted") || status.equalsIgnoreCase("arrived")) {
                            Log.d("FlowCame", "0.4");
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setCancelable(false);
                            // Set on both confirmation paths, the immediate one here and the
                            // polled one.
                            HomeScreen.isHomeCleared = true;
                            LayoutInflater inflater = LayoutInflater.from(context);
                            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.common_alert2, null);
                            ((TextView) layout.findViewById(R.id.msg)).setText("Request for ride has been successfully registered!" + "\n\n" + "You can check booking status from\n My Rides");
                            ((TextView) layout.findViewById(R.id.title)).setText("Booking Confirmed");
                            GIFView progressImage = ((GIFView) layout.findViewById(R.id.animation));
                            progressImage.setGIFResource("success.gif");
                            final Button cancel = (Button) layout.findViewById(R.id.cancelButton);
                            Button done = (Button) layout.findViewById(R.id.okButton);
                            done.setText("Track Now");
                            cancel.setText("Close");
                            cancel.setVisibility(View.VISIBLE);
                            done.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    commonAlert.dismiss();
                                    // no search timer runs when the ride was accepted at once
                                    if (waitTimer != null)
                                        waitTimer.cancel();
                                    // Cleared before handing the booking id to the listener's
                                    // resumeRide for tracking.
                                    HomeScreen.isRideNow = false;
                                    gotoRideTracking(booking_id);
                                }
                            });
                            cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    commonAlert.dismiss();
                                    if (waitTimer != null)
                                        waitTimer.cancel();
                                    // Close goes home with the "RideLater" tag, the same target
                                    // the no-cabs dialog uses.
                                    mListener.gotoHome("RideLater");
                                }
                            });
                            builder.setView(layout);
                            // Stored in the field so the button handlers and later poll replies
                            // can dismiss it.
                            commonAlert = builder.show();
                        } else {
                            Log.d("FlowCame", "0.5");
                            // The progress dialog cannot be cancelled, so it stays up until a poll
                            // sees acceptance or the timer ends.
                            progressdialog = new ProgressDialog(context);
                            progressdialog.setMessage("Finding your ride");
                            progressdialog.setCancelable(false);
                            progressdialog.show();
                            // The order id from this reply, not the booking id, is the key used
                            // for every poll.
                            showFindingPopUp(context, order_id);
                        }

                    } catch (Exception e) {
                        Log.d("FlowCame", "0.6");
                        e.printStackTrace();
                    }

                } else {
                    try {
                        // The error body is expected to be JSON with a "message" field. An
                        // unreadable body or a missing field throws, and the generic toast below
                        // is shown instead.
                        JsonObject myRes = new Gson().fromJson(response.errorBody().string(), JsonObject.class);
                        Toast.makeText(context, "Booking Failed:" + myRes.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        ErrorLog.add(ErrorLog.SEVERE, "prebook_err", ex);
                        Toast.makeText(context, "Booking Failed. Please try again", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<BookNow> call, Throwable t) {
                mListener.closeDialog();
                Toast.makeText(context, "Booking Failed", Toast.LENGTH_SHORT).show();
                Log.e("PrebookRequestCall", " " + t.getLocalizedMessage());
            }
        });
    }

    private void gotoRideTracking(String bookingId) {
        mListener.resumeRide(bookingId);
    }

    private void showFindingPopUp(final Context context, final String order_id) {
        Log.d("FlowCame", "1.0");
        // Polls about every 10 seconds over 62 seconds. Each tick sends one status request, and
        // onFinish reports failure if no tick saw acceptance first.
        waitTimer = new CountDownTimer(62000, 10000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d("FlowCame", "1.1");
                // The poll body is a single JSON property, {"order_id": value}.
                JsonObject request = new JsonObject();
                try {
                    request.addProperty("order_id", order_id);
                } catch (Exception e) {
                    // ignore error
                }
                Log.d("FlowCame", "1.2");
                Call<BookNow> bookRequestCall = RestClient.getRestService(context).bookNowTripData(request);
                Log.d("FlowCame", "1.3");
                bookRequestCall.enqueue(new Callback<BookNow>() {
                    @Override
                    public void onResponse(Call<BookNow> call, Response<BookNow> response) {
                        // Called on every poll reply, even though the please-wait dialog was
                        // already closed after the first booking call.
                        mListener.closeDialog();
                        if (response.isSuccessful()) {
                            // Every successful poll dismisses any showing result dialog, even when
                            // the status is still not accepted.
                            if (commonAlert != null)
                                commonAlert.dismiss();
                            Log.d("FlowCame", "1.4");
                            try {
                                BookNow myRes = response.body();
                                String status = myRes.getStatus();
                                String order_id = myRes.getOrder_id();
                                String booking_id = myRes.getId();
                                Log.d("FlowCame", "1.5");
                                // Other statuses fall through without action, leaving the timer to
                                // send the next poll on its next tick.
                                if (status.equalsIgnoreCase("accepted") || status.equalsIgnoreCase("arrived")) {
                                    Log.d("FlowCame", "1.6");
                                    // progressdialog was created in createPrebookRequest just
                                    // before polling began, so it is set by the time a poll
                                    // replies.
                                    progressdialog.dismiss();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setCancelable(false);
                                    Log.d("FlowCame", "1.7");
                                    HomeScreen.isHomeCleared = true;
                                    LayoutInflater inflater = LayoutInflater.from(context);
                                    LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.common_alert2, null);
                                    ((TextView) layout.findViewById(R.id.msg)).setText("Request for ride has been successfully registered!" + "\n\n" + "You can check booking status from\n My Rides");
                                    ((TextView) layout.findViewById(R.id.title)).setText("Booking Confirmed");
                                    GIFView progressImage = ((GIFView) layout.findViewById(R.id.animation));

                                    progressImage.setGIFResource("success.gif");

                                    final Button cancel = (Button) layout.findViewById(R.id.cancelButton);
                                    Button done = (Button) layout.findViewById(R.id.okButton);
                                    done.setText("Track Now");
                                    cancel.setVisibility(View.VISIBLE);
                                    cancel.setText("Close");
                                    Log.d("FlowCame", "1.8");
                                    // Cancelling here stops further ticks and keeps onFinish from
                                    // showing the no-cabs dialog over this confirmation.
                                    waitTimer.cancel();
                                    done.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            commonAlert.dismiss();
                                            waitTimer.cancel();
                                            HomeScreen.isRideNow = false;
                                            gotoRideTracking(booking_id);
                                        }
                                    });
                                    cancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            commonAlert.dismiss();
                                            waitTimer.cancel();
                                            mListener.gotoHome("RideLater");
                                        }
                                    });
                                    builder.setView(layout);
                                    commonAlert = builder.show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BookNow> call, Throwable t) {
                        Log.e("bookRequestCall", " " + t.getLocalizedMessage());
                    }
                });
            }

            @Override
            public void onFinish() {
                waitTimer.cancel();
                Log.d("FlowCame", "2.1");
                // Removes the non-cancellable progress dialog before the failure dialog replaces
                // it.
                progressdialog.dismiss();
                if (commonAlert != null)
                    commonAlert.dismiss();
                Log.d("FlowCame", "2.2");
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(false);
                LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.common_alert, null);
                ((TextView) layout.findViewById(R.id.msg)).setText("Currently no cabs are available!"
                        + "\n\n" + "You can try booking later");
                ((TextView) layout.findViewById(R.id.title)).setText("Booking Failed");
                Log.d("FlowCame", "2.3");
                Button okButton = layout.findViewById(R.id.okButton);
                // The single button closes the dialog and returns home with the same "RideLater"
                // tag used by the confirmed dialog's Close.
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        commonAlert.dismiss();
                        mListener.gotoHome("RideLater");
                    }
                });
                builder.setView(layout);
                commonAlert = builder.show();
            }
        };
        waitTimer.start();
    }

    /**
     * The card is inflated against the parent without attaching it, so RecyclerView adds it and
     * its layout params follow the parent.
     */
    @Override
    public VendorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vendor_details_card, parent, false);
        return new VendorViewHolder(view);
    }


    /**
     * Returns true when the wallet balance held in HomeScreen.currentStatus covers the ride. With
     * an estimate, it needs the larger of the minimum balance and the estimate plus 100. Without
     * one, the minimum balance alone is enough.
     */
    private boolean isSufficientPaytmBalance(Estimation estimation, Context context) {
        try {
            double balance = HomeScreen.currentStatus.getPaytmStatus().getBalance();
            double minBal = HomeScreen.currentStatus.getPaytmStatus().getMinBalance();
            if (estimation != null) {
                // Example: an estimate of 250 with a minimum of 200 gives 350 required. A balance
                // of 350 fails, because the test below is strictly greater, and 350.01 passes.
                Double amtReq = Double.valueOf(estimation.getTripEstimation()) + 100.0;
                if (balance > (HomeScreen.currentStatus.getPaytmStatus().getMinBalance() > amtReq ? HomeScreen.currentStatus.getPaytmStatus().getMinBalance() : amtReq))
                    return true;
                else
                    return false;
            } else {
                // With no estimate, equality passes: a balance of 200 against a minimum of 200 is
                // enough.
                if (balance >= HomeScreen.currentStatus.getPaytmStatus().getMinBalance()) {
                    return true;
                } else
                    return false;
            }
        } catch (Exception e) {
            // Any failure, such as missing wallet status or an estimate that cannot be parsed,
            // counts as insufficient, so the booking is blocked with the low balance toast.
            return false;
        }
    }

    /**
     * Fills the card at this position from its tariff and vendor, then wires its Book button. The
     * shared static price estimate is written here, but the button writes it again on click, so a
     * click always sends the clicked card's value.
     */
    @Override
    public void onBindViewHolder(VendorViewHolder holder, int index) {
        CardView root = (CardView) holder.itemView;
        Tariff tariff = tariffList.get(index);
        // Looked up by the tariff's vendor id; the click handler reads this vendor's id and name.
        Vendor vendor = vendorMap.get(tariff.getVendor());
        ImageView imageView = (ImageView) root.findViewById(R.id.cabImage);
        final Button button = (Button) root.findViewById(R.id.book);
        try {
            // The placeholder drawable shows while the image loads. If the load throws, the catch
            // sets that same drawable directly.
            Glide.with(root.getContext()).load(tariff.getImageUrl()).asBitmap()
                    .placeholder(R.drawable.monouberx)
                    .into(imageView);
        } catch (Exception e) {
            ErrorLog.add(ErrorLog.SEVERE, "vendor_img", e);
            imageView.setImageDrawable(ContextCompat.getDrawable(root.getContext(), R.drawable.monouberx));
        }


        try {
            TextView weekRentEstFare = root.findViewById(R.id.minRateAndKm);
            TextView outstation_cost_per_km = root.findViewById(R.id.costPerKm);
            TextView outstation_price = root.findViewById(R.id.price);
            TextView baseFare = root.findViewById(R.id.baseFare);
            TextView ratePerKm = root.findViewById(R.id.ratePerKM);
            TextView distance = root.findViewById(R.id.distance);
            TextView estFare = root.findViewById(R.id.estFare);
            TableLayout layout = root.findViewById(R.id.tableLayout);
            if (outstationType != null) {
                Log.d("outstation1", outstationType);
            } else {
                Log.d("outstation2", "outstationType" + outstationType);
            }

            // A non-null outstationType selects outstation pricing. Otherwise the local fare table
            // is shown, and in both cases the weekly rent text is hidden.
            if(outstationType != null) {
                weekRentEstFare.setVisibility(View.GONE);
                layout.setVisibility(View.GONE);
                outstation_cost_per_km.setVisibility(View.VISIBLE);
                outstation_price.setVisibility(View.VISIBLE);
                // The layout text, kept by the holder, serves as the format pattern, so it must
                // contain a placeholder that fits a double, such as %f.
                outstation_cost_per_km.setText(String.format(holder.costPerKm, Double.parseDouble(tariff.getOutStationCharge().getRate_per_km())));
                // The price pattern gets a string argument, the estimate joined to the one-way
                // suffix, so its placeholder must accept text.
                outstation_price.setText(String.format(holder.price, tariff.getEstimation().getTripEstimation() + " for oneway trip"));
                // This static is overwritten by every bind; the card's Book button sets it again to
                // its own estimate, which the confirmation handler sends as the trip estimation.
                RideNowFragment.price_estimation = tariff.getEstimation().getTripEstimation();
            }else {
                weekRentEstFare.setVisibility(View.GONE);
                outstation_cost_per_km.setVisibility(View.GONE);
                outstation_price.setVisibility(View.GONE);
                layout.setVisibility(View.VISIBLE);
                baseFare.setText("\u20B9"+tariff.getMinFare());
                ratePerKm.setText("\u20B9"+tariff.getRatePerKm());
                // The trip distance is divided by 1000, so 12500 is shown as 12.5.
                distance.setText(String.valueOf(tariff.getEstimation().getTripDistance().doubleValue()/1000.0));
                estFare.setText("\u20B9" + tariff.getEstimation().getTripEstimation());
                RideNowFragment.price_estimation = tariff.getEstimation().getTripEstimation();
            }
        } catch (Exception exception) {
            // A failure anywhere in the pricing block, such as a missing estimation, is logged.
            // The card keeps whatever texts it already had, and the button below is still wired.
            ErrorLog.add(ErrorLog.SEVERE, "set_tariff", exception);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Payment mode 1 requires the balance check; other modes go straight to
                // confirmation.
                if (RideNowFragment.paymentMode == 1 && !isSufficientPaytmBalance(tariff.getEstimation(), root.getContext())) {
                    Toast.makeText(root.getContext(), "You have low balance in PayTm. Please Recharge", Toast.LENGTH_LONG).show();
                } else {
                    RideNowFragment.price_estimation = tariff.getEstimation().getTripEstimation();
                    showConfirmationDialog(root.getContext(), vendor.getId(), vendor.getName(), tariff.getCategory());
                }
            }
        });

        // Called after every bind to close the loading dialog opened by the listener.
        mListener.closeDialog();

    }


    /**
     * Asks the user to confirm the category. On OK it copies vendor, category, estimate and
     * discount choice into the shared request, shows a please-wait dialog and calls
     * createPrebookRequest.
     */
    private void showConfirmationDialog(final Context context, final String id, final String vendorName, final String category) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.common_alert, null);

        TextView title = (TextView) layout.findViewById(R.id.title);
        TextView msg = (TextView) layout.findViewById(R.id.msg);
        Button okButton = (Button) layout.findViewById(R.id.okButton);
        Button cancelButton = (Button) layout.findViewById(R.id.cancelButton);
        Log.d("isisis", "ride5 : " + HomeScreen.isRideNow + " : " + CouponFragment.isRideNowCoupon);
        title.setText("Booking Confirmation");
        // The category is uppercased only for display; the request gets it unchanged.
        msg.setText("Are you sure you want to confirm this booking?" + "\n\n" + "Ride Type:" + "\t" + category.toUpperCase());
        // The condition reduces to "isRideNow is false and isRideNowCoupon is true", which sets
        // isRideNow to true. For example, false and true becomes true, while true stays true
        // whatever the coupon flag is.
        if ((HomeScreen.isRideNow || CouponFragment.isRideNowCoupon) && (!HomeScreen.isRideNow)) {
            HomeScreen.isRideNow = CouponFragment.isRideNowCoupon;
        }
        okButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // The confirmation is dismissed before the request is sent, so only the
                // please-wait dialog shows during the call.
                confirmAlert.dismiss();
                prebookRequest.setCategory(category);
                prebookRequest.setVendorId(id);
                prebookRequest.setTrip_estimation(RideNowFragment.price_estimation);
                // A referral bonus takes precedence over a coupon. "NA" means no coupon. Both
                // fields are cleared first, so values left by an earlier booking do not stay on
                // the shared request.
                prebookRequest.setApply_user_referral_bonus(false);
                prebookRequest.setCoupon(null);
                if (RideNowFragment.apply_user_referral_bonus) {
                    prebookRequest.setApply_user_referral_bonus(true);
                } else if (!RideNowFragment.coupon_id.equalsIgnoreCase("NA")) {
                    prebookRequest.setApply_user_referral_bonus(false);
                    prebookRequest.setCoupon(RideNowFragment.coupon_id);
                }


                // This dialog is closed by the listener's closeDialog in both callbacks of
                // createPrebookRequest.
                mListener.showDialog(context.getString(R.string.please_wait), context);
                createPrebookRequest(id, prebookRequest, context, category);
            }
        });

        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // Cancel only closes the dialog; the shared request is left untouched because
                // nothing was filled yet.
                confirmAlert.dismiss();
                confirmAlert.hide();
            }
        });

        builder.setView(layout);
        // builder.show() returns the dialog, which is stored for the button handlers above.
        confirmAlert = builder.show();
    }

    @Override
    public int getItemCount() {
        // The count comes from tariffList, so cabCategoryLists has no effect on how many cards
        // appear.
        return tariffList.size();
    }

    public class VendorViewHolder extends RecyclerView.ViewHolder {
        // The outstation patterns of the layout, before a bind replaces the texts.
        final String costPerKm, price;

        /**
         * Reads the layout's initial texts at creation, before any bind overwrites them. A
         * recycled holder therefore keeps the original patterns rather than the last formatted
         * values.
         */
        public VendorViewHolder(View itemView) {
            super(itemView);
            costPerKm = ((TextView) itemView.findViewById(R.id.costPerKm)).getText().toString();
            price = ((TextView) itemView.findViewById(R.id.price)).getText().toString();
        }
    }
}
