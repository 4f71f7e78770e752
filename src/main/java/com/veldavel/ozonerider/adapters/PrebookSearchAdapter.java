/*
 * Shows one card per tariff for an advance booking and sends the booking the user confirms. Each
 * card finds its vendor in the vendor map by the tariff's vendor key. It shows either an
 * outstation per-km rate and one-way price or a local fare table, depending on whether
 * outstationType is null. Book checks the Paytm balance when needed, stores the card's estimate in
 * RideLaterFragment2's static field and opens a confirmation dialog. Confirming fills the shared
 * PrebookRequest and posts it, and the response shows a success alert or a toast. The fields
 * commonAlert, confirmAlert and waitTimer are reused by every dialog and timer handler, which
 * reach them through these fields at click or tick time.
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
import com.veldavel.ozonerider.RideLaterFragment2;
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

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PrebookSearchAdapter extends RecyclerView.Adapter<PrebookSearchAdapter.VendorViewHolder> {
    private final ArrayList<CabCategoryList> cabCategoryLists;
    private final PrebookRequest prebookRequest;
    /**
     * The constructor swaps in the caller's list by reference. Position indexes and the item count
     * come from it, so it must not be null.
     */
    ArrayList<Tariff> tariffList = new ArrayList<>();
    /**
     * Keyed by each tariff's vendor value. Every tariff's key must be present, because the Book
     * handler reads the vendor's id and name.
     */
    HashMap<String, Vendor> vendorMap = new HashMap<>();
    /**
     * Holds the result dialog now on screen. The success, driver-found and no-cab alerts all reuse
     * it, so each path dismisses the old one before assigning the new one.
     */
    AlertDialog commonAlert = null;
    /**
     * showFindingPopUp dismisses this on acceptance and on finish, so it must be set before that
     * timer runs.
     */
    ProgressDialog progressdialog = null;
    /**
     * The confirmation dialog's OK and Cancel handlers dismiss through this field, so it must
     * point at the dialog they belong to.
     */
    AlertDialog confirmAlert = null;
    private final RideLaterFragment2.OnFragmentInteractionListener mListener;
    private final String outstationType;
    /**
     * Kept in a field so the tick callback, the finish callback and the dialog buttons can all
     * cancel the same timer.
     */
    CountDownTimer waitTimer;
    Button nearestButton, priceButton, ratingButton, selectedSort;

    /**
     * A non-null outstationType selects the outstation card layout in onBindViewHolder. A null one
     * selects the local fare table.
     */
    public PrebookSearchAdapter(ArrayList<CabCategoryList> items, ArrayList<Tariff> elements, HashMap<String, Vendor> vMap, RideLaterFragment2.OnFragmentInteractionListener listener, PrebookRequest prebookRequest, String outstationType) {

        cabCategoryLists = items;
        mListener = listener;
        vendorMap = vMap;
        tariffList = elements;
        this.prebookRequest = prebookRequest;
        this.outstationType = outstationType;
    }

    /**
     * The outstation type sent comes from RideLaterFragment2's static field, not from this
     * adapter's outstationType. Both callbacks close the wait dialog opened by the confirm
     * handler.
     */
    public void createPrebookRequest(String vendor_id, final PrebookRequest prebook, final Context ctx, String category) {
        prebook.setVendorId(vendor_id);
        prebook.setOutstationType(RideLaterFragment2.outstationType);

        // The call is asynchronous, and Retrofit on Android delivers these callbacks on the main
        // thread, so the dialogs can be built here directly.
        RestClient.getRestService(ctx).prebookRequest(prebook).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> responseCall, Response<JSONObject> response) {
                mListener.closeDialog();
                // Any 2xx status counts as success. The response body is not read.
                if (response.isSuccessful()) {
                    if (commonAlert != null)
                        commonAlert.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setCancelable(false);
                    HomeScreen.isHomeCleared = true;

                    String message = "Request for ride at "+prebook.getFormattedTripTime()+" has been successfully registered!\n\nYou can check booking status from\n My Rides";

                    LinearLayout alert = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.common_alert2, null);
                    ((TextView) alert.findViewById(R.id.msg)).setText(message);
                    ((TextView) alert.findViewById(R.id.title)).setText("Booking Confirmed");
                    ((GIFView) alert.findViewById(R.id.animation)).setGIFResource("success.gif");

                    ((Button) alert.findViewById(R.id.okButton)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The field was assigned by builder.show() below before any click can
                            // happen, so it refers to this alert.
                            commonAlert.dismiss();
                            mListener.gotoHome("RideLater");
                        }
                    });
                    builder.setView(alert);
                    commonAlert = builder.show();

                } else {
                    try {
                        // The error body must be JSON with a "message" member. If it is missing,
                        // get returns null and getAsString throws. Non-JSON text makes Gson throw.
                        // Both cases fall to the generic toast.
                        JsonObject object = new Gson().fromJson(response.errorBody().string(), JsonObject.class);
                        Toast.makeText(ctx, "Advance Booking Failed:" + object.get("message").getAsString(), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        ErrorLog.add(ErrorLog.SEVERE, "prebook_err", e);
                        Toast.makeText(ctx, "Advance Booking Failed. Please try again", Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<JSONObject> responseCall, Throwable t) {
                // Reached when no HTTP response arrived at all. The wait dialog still closes so
                // the screen is not left blocked.
                mListener.closeDialog();
                Toast.makeText(ctx, "Advance Booking Failed", Toast.LENGTH_LONG).show();
                Log.e("PrebookRequestCall", " " + t.getLocalizedMessage());
            }
        });
    }

    private void gotoRideTracking(String booking_id) {
        mListener.resumeRide(booking_id);
    }

    // Polls the booking status until a driver accepts or the timer runs out.
    private void showFindingPopUp(final Context ctx, final String order_id) {

        Log.d("FlowCame", "1.0");

        // Polls once when the timer starts and then about every 10 seconds. onFinish runs at 62
        // seconds unless an accepted or arrived status cancels the timer first.
        waitTimer = new CountDownTimer(62000, 10000) {
            public void onTick(long millisUntilFinished) {
                Log.d("FlowCame", "1.1");
                // The status request carries only the order id.
                JsonObject closeData = new JsonObject();
                try {
                    closeData.addProperty("order_id", order_id);
                } catch (Exception e) {
                }
                Log.d("FlowCame", "1.2");
                Call<BookNow> bookCall = RestClient.getRestService(ctx).bookNowTripData(closeData);
                Log.d("FlowCame", "1.3");
                bookCall.enqueue(new Callback<BookNow>() {
                    @Override
                    public void onResponse(Call<BookNow> responseCall, Response<BookNow> response) {
                        mListener.closeDialog();
                        if (response.isSuccessful()) {

                            // Any open result dialog is dismissed on every successful poll, even
                            // when the status is still pending.
                            if (commonAlert != null)
                                commonAlert.dismiss();
                            Log.d("FlowCame", "1.4");
                            try {
                                BookNow bookNowReturn = response.body();
                                String responseStatus = bookNowReturn.getStatus();
                                bookNowReturn.getOrder_id();
                                final String booking_id = bookNowReturn.getId();
                                Log.d("FlowCame", "1.5");

                                // Any status other than accepted or arrived, compared without
                                // case, ends this response quietly. The next tick polls again.
                                if (!responseStatus.equalsIgnoreCase("accepted") && !responseStatus.equalsIgnoreCase("arrived")) {
                                    return;
                                } else {
                                    Log.d("FlowCame", "1.6");
                                    progressdialog.dismiss();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

                                    builder.setCancelable(false);
                                    Log.d("FlowCame", "1.7");
                                    HomeScreen.isHomeCleared = true;

                                    String message = "Request for ride has been successfully registered!\n\nYou can check booking status from\n My Rides";

                                    LinearLayout alert = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.common_alert2, null);
                                    ((TextView) alert.findViewById(R.id.msg)).setText(message);
                                    ((TextView) alert.findViewById(R.id.title)).setText("Booking Confirmed");
                                    ((GIFView) alert.findViewById(R.id.animation)).setGIFResource("success.gif");

                                    Button cancelButton = ((Button) alert.findViewById(R.id.cancelButton));
                                    Button okButton = ((Button) alert.findViewById(R.id.okButton));

                                    okButton.setText("Track Now");
                                    cancelButton.setVisibility(View.VISIBLE);
                                    cancelButton.setText("Close");
                                    Log.d("FlowCame", "1.8");
                                    // Cancelling here stops further polls and keeps onFinish from
                                    // later showing "Booking Failed" over this confirmation.
                                    waitTimer.cancel();

                                    okButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            commonAlert.dismiss();
                                            waitTimer.cancel();
                                            // The ride-now flag is cleared before handing the
                                            // booking id to the tracking screen.
                                            HomeScreen.isRideNow = false;
                                            gotoRideTracking(booking_id);
                                        }
                                    });
                                    cancelButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            commonAlert.dismiss();
                                            waitTimer.cancel();
                                            mListener.gotoHome("RideLater");
                                        }
                                    });
                                    builder.setView(alert);
                                    commonAlert = builder.show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BookNow> responseCall, Throwable t) {
                        Log.e("bookRequestCall", " " + t.getLocalizedMessage());
                    }
                });
            }

            // Runs only when no poll saw accepted or arrived, because that path cancels the timer.
            // It replaces whatever dialog is open with the failure alert.
            public void onFinish() {
                waitTimer.cancel();
                Log.d("FlowCame", "2.1");
                progressdialog.dismiss();
                if (commonAlert != null)
                    commonAlert.dismiss();
                Log.d("FlowCame", "2.2");

                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

                builder.setCancelable(false);
                LinearLayout alert = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.common_alert, null);
                ((TextView) alert.findViewById(R.id.msg)).setText("Currently no cabs are available!\n\nYou can try booking later");
                ((TextView) alert.findViewById(R.id.title)).setText("Booking Failed");
                Log.d("FlowCame", "2.3");

                ((Button) alert.findViewById(R.id.okButton)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        commonAlert.dismiss();
                        mListener.gotoHome("RideLater");
                    }
                });
                builder.setView(alert);
                commonAlert = builder.show();
            }
        }.start();
    }

    @Override
    public VendorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The card is inflated against the parent for its layout params but not attached, as
        // RecyclerView requires.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vendor_details_card, parent, false);
        return new VendorViewHolder(view);
    }

    /**
     * With an estimate, the balance must be strictly greater than the larger of the minimum
     * balance and the estimate plus 100. For example, estimate 250 gives 350, and with minimum 200
     * a balance of 350 fails while 351 passes. Without an estimate, the balance only needs to
     * reach the minimum. Any exception, such as a missing Paytm status or an unconvertible
     * estimate, leaves the result false, so Book is blocked.
     */
    private boolean isSufficientPaytmBalance(Estimation estimation, Context ctx) {

        boolean isSufficient = false;

        try {
            Double balance = HomeScreen.currentStatus.getPaytmStatus().getBalance();
            Double minBalance = HomeScreen.currentStatus.getPaytmStatus().getMinBalance();
            if (estimation != null) {
                Double estimatedCost = Double.valueOf(estimation.getTripEstimation()) + 100.0;
                if (balance > (HomeScreen.currentStatus.getPaytmStatus().getMinBalance() > estimatedCost ? HomeScreen.currentStatus.getPaytmStatus().getMinBalance() : estimatedCost))
                    isSufficient = true;
            } else {
                if (balance >= HomeScreen.currentStatus.getPaytmStatus().getMinBalance())
                    isSufficient = true;
            }
        } catch (Exception e1) {

        }

        return isSufficient;
    }

    @Override
    public void onBindViewHolder(VendorViewHolder holder, int position) {
        final CardView root = (CardView) holder.itemView;
        final Tariff tariff = tariffList.get(position);
        final Vendor vendor = vendorMap.get(tariff.getVendor());
        ImageView cabImage = root.findViewById(R.id.cabImage);
        Button bookButton = (Button) root.findViewById(R.id.book);

        try {
            // If Glide throws synchronously, the catch shows the same placeholder drawable
            // directly so the card is never left without an image.
            Glide.with(root.getContext()).load(tariff.getImageUrl()).asBitmap().placeholder(R.drawable.monouberx).into(cabImage);
        } catch (Exception e) {
            ErrorLog.add(ErrorLog.SEVERE, "vendor_img", e);
            cabImage.setImageDrawable(ContextCompat.getDrawable(root.getContext(), R.drawable.monouberx));
        }

        try {
            TextView minRateAndKm = (TextView) root.findViewById(R.id.minRateAndKm);
            TextView costPerKm = (TextView) root.findViewById(R.id.costPerKm);
            TextView price = (TextView) root.findViewById(R.id.price);

            TextView baseFare = (TextView) root.findViewById(R.id.baseFare);
            TextView ratePerKm = (TextView) root.findViewById(R.id.ratePerKM);
            TextView distance = (TextView) root.findViewById(R.id.distance);
            TextView estFare = (TextView) root.findViewById(R.id.estFare);
            TableLayout tableLayout = (TableLayout) root.findViewById(R.id.tableLayout);

            // Only logs which mode is active. The branch below is what changes the card.
            if(outstationType!=null){
                Log.d("outstation1",outstationType);
            }
            else {
                Log.d("outstation2", "outstationType"+outstationType);
            }

            // Outstation cards hide the local table and the min-rate line. They show a formatted
            // per-km rate and a one-way price instead.
            if (outstationType!=null) {
                minRateAndKm.setVisibility(View.GONE);
                tableLayout.setVisibility(View.GONE);
                costPerKm.setVisibility(View.VISIBLE);
                price.setVisibility(View.VISIBLE);
                // The layout's text, kept by the holder, is the format pattern, so the layout
                // string must hold a placeholder that accepts a double. The rate arrives as a
                // string and is parsed first.
                costPerKm.setText(String.format(holder.costPerKm,
                        Double.parseDouble(tariff.getOutStationCharge().getRate_per_km())));

                // The price pattern gets a string argument, so the layout's price text must use a
                // placeholder that accepts a string.
                price.setText(String.format(holder.price,
                        tariff.getEstimation().getTripEstimation()+" for oneway trip"));

                // This static field takes the estimate of whichever card was bound last; Book sets
                // it to the tapped card's estimate, which the confirm step reads.
                RideLaterFragment2.price_estimation = tariff.getEstimation().getTripEstimation();


            } else {
                minRateAndKm.setVisibility(View.GONE);
                costPerKm.setVisibility(View.GONE);
                price.setVisibility(View.GONE);
                tableLayout.setVisibility(View.VISIBLE);

                // The distance is divided by 1000 for display, so 12500 shows as 12.5.
                baseFare.setText("₹"+tariff.getMinFare());
                ratePerKm.setText("₹"+tariff.getRatePerKm());
                distance.setText(String.valueOf((tariff.getEstimation().getTripDistance().doubleValue()/1000.0)));
                estFare.setText("₹"+tariff.getEstimation().getTripEstimation());
                // As in the outstation branch, the bind overwrites the shared estimate with this
                // card's value.
                RideLaterFragment2.price_estimation = tariff.getEstimation().getTripEstimation();
            }

        } catch (Exception e) {
            ErrorLog.add(ErrorLog.SEVERE, "set_tariff", e);
        }

        bookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only payment mode 1 needs the balance check. Other modes go straight to
                // confirmation.
                if (RideLaterFragment2.paymentMode == 1) {
                    if (!isSufficientPaytmBalance(tariff.getEstimation(), root.getContext())) {
                        Toast.makeText(root.getContext(), "You have low balance in PayTm. Please Recharge", Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // Binding leaves the static estimate at the last-bound card's value, so it is
                // reset to the tapped card's before confirmation reads it.
                RideLaterFragment2.price_estimation = tariff.getEstimation().getTripEstimation();
                showConfirmationDialog(root.getContext(), vendor.getId(), vendor.getName(), tariff.getCategory());
            }
        });
        // The caller's progress dialog is closed on every bind, so it goes away once the first
        // card appears.
        mListener.closeDialog();
    }
    /**
     * The message shows the shared request's trip time and the tapped card's category. The request
     * itself is changed only when OK is pressed.
     */
    private void showConfirmationDialog(final Context ctx, final String vendor_id, String vendorName, final String category) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        LinearLayout alert = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.common_alert, null);
        TextView titleView = ((TextView)alert.findViewById(R.id.title));
        TextView messageView = (TextView)alert.findViewById(R.id.msg);
        Button okButton = ((Button) alert.findViewById(R.id.okButton));
        Button cancelButton = ((Button)alert.findViewById(R.id.cancelButton));
        Log.d("isisis", "ride5 : "+HomeScreen.isRideNow+" : "+ CouponFragment.isRideNowCoupon);
        // category must be non-null because it is upper-cased for the message.
        String message = "Are you sure you want to confirm this booking?\n\nTrip Time:\t"+prebookRequest.getFormattedTripTime()+"\nRide Type:\t"+category.toUpperCase();
        titleView.setText(ctx.getString(R.string.prebook_title));
        messageView.setText(message);
        // Both ride-now flags are cleared as soon as the dialog opens, even if the user then
        // cancels.
        HomeScreen.isRideNow = false;
        CouponFragment.isRideNowCoupon = false;
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed first so the wait dialog shown below is not stacked on
                // top of it.
                confirmAlert.dismiss();

                prebookRequest.setCategory(category);
                prebookRequest.setVendorId(vendor_id);
                prebookRequest.setTrip_estimation(RideLaterFragment2.price_estimation);

                // The referral bonus takes precedence over a coupon. "NA" is treated as no coupon.
                // Both fields are cleared first, so an earlier confirmation's choice is not sent.
                prebookRequest.setApply_user_referral_bonus(false);
                prebookRequest.setCoupon(null);
                // For example, bonus true sends no coupon. With bonus false, coupon_id "ABC" sends
                // ABC, while "na" sends nothing because the check ignores case. coupon_id must be
                // non-null here.
                if (RideLaterFragment2.apply_user_referral_bonus) {
                    prebookRequest.setApply_user_referral_bonus(true);
                } else if (!RideLaterFragment2.coupon_id.equalsIgnoreCase("NA")) {
                    prebookRequest.setApply_user_referral_bonus(false);
                    prebookRequest.setCoupon(RideLaterFragment2.coupon_id);
                }

                // The wait dialog stays open until createPrebookRequest's callback calls
                // closeDialog.
                mListener.showDialog(ctx.getString(R.string.please_wait),ctx);
                createPrebookRequest(vendor_id, prebookRequest, ctx, category);

            }
        });
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmAlert.dismiss();
                confirmAlert.hide();
            }
        });
        builder.setView(alert);
        // The handlers above read confirmAlert at click time, so assigning it after they were
        // created still gives them this dialog.
        confirmAlert = builder.show();
    }

    @Override
    public int getItemCount() {
        // One card per tariff entry.
        return tariffList.size();
    }

    public class VendorViewHolder extends RecyclerView.ViewHolder {
        // The outstation patterns of the layout, before a bind replaces the texts.
        final String costPerKm, price;

        /**
         * onCreateViewHolder inflates a fresh layout just before this runs, so the texts are still
         * the layout's patterns. Reading them during a bind would pick up an earlier card's
         * formatted text on a recycled view.
         */
        public VendorViewHolder(View view) {
            super(view);
            costPerKm = ((TextView) view.findViewById(R.id.costPerKm)).getText().toString();
            price = ((TextView) view.findViewById(R.id.price)).getText().toString();
        }
    }
}
