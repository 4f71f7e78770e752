/*
 * Shows rental packages as cards in a RecyclerView and books the chosen package as an advance
 * ride. Each card binds one Packages entry, but the vendor, image and category on every card come
 * from the first tariff in the list. Tapping a package name toggles its details, and tapping Book
 * checks the Paytm balance when paymentMode is 1, then opens a confirmation dialog. Confirming
 * fills the shared PrebookRequest and sends it through createPrebookRequest. That callback closes
 * the listener's progress dialog, then shows a success dialog or an error toast.
 */
package com.veldavel.ozonerider.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.veldavel.ozonerider.HomeScreen;
import com.veldavel.ozonerider.R;
import com.veldavel.ozonerider.RideLaterFragment2;
import com.veldavel.ozonerider.err.ErrorLog;
import com.veldavel.ozonerider.models.CabCategoryList;
import com.veldavel.ozonerider.models.Packages;
import com.veldavel.ozonerider.models.PrebookRequest;
import com.veldavel.ozonerider.models.Tariff;
import com.veldavel.ozonerider.models.Vendor;
import com.veldavel.ozonerider.network.RestClient;
import com.veldavel.ozonerider.utils.GIFView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RentalSearchAdapter extends RecyclerView.Adapter<RentalSearchAdapter.VendorViewHolder> {
    /**
     * The initial empty instances here and on the next two fields are replaced by the
     * constructor's arguments.
     */
    ArrayList<Tariff> tariffList = new ArrayList<>();
    ArrayList<Packages> packageList = new ArrayList<>();
    HashMap<String, Vendor> vendorMap = new HashMap<>();
    // The packages whose details the user has opened, so a recycled card shows its own
    // package's state.
    private final HashSet<Packages> expanded = new HashSet<>();

    /**
     * Holds the success dialog, so its OK button can dismiss it and a later success can dismiss
     * the earlier one first.
     */
    AlertDialog commonAlert = null;
    /**
     * Holds the most recently shown confirmation dialog; its OK and Cancel handlers dismiss
     * through this field.
     */
    AlertDialog confirmAlert = null;
    private final RideLaterFragment2.OnFragmentInteractionListener mListener;
    private final ArrayList<CabCategoryList> cabCategoryLists;

    /**
     * One request object is shared by every card and changed in place on each confirmation, so
     * fields set for one booking stay on it for the next unless overwritten.
     */
    private final PrebookRequest prebookRequest;
    private final String outstationType;

    /**
     * The caller's own list and map objects are stored, not copies. tariffList must hold at least
     * one entry and vendorMap that tariff's vendor key, because binding reads tariffList.get(0)
     * and the Book handler reads the vendor's id and name.
     */
    public RentalSearchAdapter(ArrayList<CabCategoryList> items, ArrayList<Tariff> tariffList, HashMap<String, Vendor> vendorMap, RideLaterFragment2.OnFragmentInteractionListener listener, PrebookRequest prebookRequest, String outstationType, ArrayList<Packages> packages) {
        this.cabCategoryLists = items;
        this.mListener = listener;
        this.vendorMap = vendorMap;
        this.tariffList = tariffList;
        this.prebookRequest = prebookRequest;
        this.outstationType = outstationType;
        this.packageList = packages;
    }

    public void createPrebookRequest(String vendorId, PrebookRequest prebookRequest, final Context context)
    {
        prebookRequest.setVendorId(vendorId);
        // The outstation type is read from the fragment's static field at send time, not from the
        // constructor argument.
        prebookRequest.setOutstationType(RideLaterFragment2.outstationType);
        Call<JSONObject> call = RestClient.getRestService(context).prebookRequest(prebookRequest);

        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                // Closing first removes the progress dialog opened by the confirm handler,
                // whatever the response.
                mListener.closeDialog();
                if (response.isSuccessful()) {
                    // Dismisses any earlier success dialog before the field is overwritten below.
                    if(commonAlert!=null)
                        commonAlert.dismiss();
                    AlertDialog.Builder builder=new AlertDialog.Builder(context);
                    builder.setCancelable(false);
                    HomeScreen.isHomeCleared = true;

                    String msg="Request for ride at "+prebookRequest.getFormattedTripTime()+
                            " has been successfully registered!\n\nYou can check booking status from\n My Rides";
                    LinearLayout linearLayout=(LinearLayout) LayoutInflater.from(context).inflate(R.layout.common_alert2,null);
                    TextView message=linearLayout.findViewById(R.id.msg);
                    message.setText(msg);
                    TextView title=linearLayout.findViewById(R.id.title);
                    title.setText("Booking Confirmed");
                    GIFView imageView=linearLayout.findViewById(R.id.animation);
                    imageView.setGIFResource("success.gif");
                    Button ok=linearLayout.findViewById(R.id.okButton);
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // OK dismisses the dialog, clears the rental flag, then asks the
                            // listener to navigate home with the "RideLater" tag.
                            commonAlert.dismiss();
                            HomeScreen.rental = false;
                            mListener.gotoHome("RideLater");
                        }
                    });
                    builder.setView(linearLayout);
                    commonAlert=builder.show();

                } else {
                    try {
                        Gson gson = new Gson();
                        // The error body is expected to be JSON with a "message" field. A missing
                        // body, non-JSON text or missing field throws and falls through to the
                        // generic toast below.
                        JsonObject jsonObject = gson.fromJson(response.errorBody().string(), JsonObject.class);
                        Toast.makeText(context, "Advance Booking Failed:" + jsonObject.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        ErrorLog.add(ErrorLog.SEVERE, "prebook_err", e);
                        Toast.makeText(context, "Advance Booking Failed. Please try again", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                // Reached when the call fails without any HTTP response; the progress dialog is
                // closed here as well.
                mListener.closeDialog();
                Toast.makeText(context, "Advance Booking Failed", Toast.LENGTH_SHORT).show();
                Log.e("PrebookRequestCall", " " + t.getLocalizedMessage());
            }
        });
    }

    @Override
    public VendorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rental_package_card, parent, false);
        return new VendorViewHolder(view);
    }

    private boolean isSufficientPaytmBalance(long price_estimation, Context context) {
        /** Check if the paytm account can afford the package.
         * With a price, the balance must exceed price + 100 (or the minimum balance if that is higher);
         * without one, it must reach the minimum balance.
        */

        boolean check;
        try {
            double bal = HomeScreen.currentStatus.getPaytmStatus().getBalance();
            double min_bal;
            min_bal = HomeScreen.currentStatus.getPaytmStatus().getMinBalance();
            // Example: price 500 with minimum 400 gives trip_bal 600, and a balance of exactly 600
            // fails because the test is strict. With minimum 800 the requirement becomes 800.
            if (price_estimation != 0) {
                double trip_bal = price_estimation + 100;
                if (HomeScreen.currentStatus.getPaytmStatus().getMinBalance() > trip_bal)
                    trip_bal = HomeScreen.currentStatus.getPaytmStatus().getMinBalance();
                check = bal > trip_bal;
                // min_bal takes the required amount so the toast reports it. The (int) cast below
                // drops any fraction.
                min_bal = trip_bal;
            } else {
                check = bal >= HomeScreen.currentStatus.getPaytmStatus().getMinBalance();
            }
            if (!check) {
                Toast.makeText(context, String.format(context.getString(R.string.low_paytm_balance), (int) min_bal), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any exception, such as missing status data, counts as insufficient and is logged
            // without a toast.
            check = false;
            ErrorLog.add(ErrorLog.SEVERE, context.getString(R.string.log_paytm_balance), e);
        }
        return check;
    }

    @Override
    public void onBindViewHolder(final VendorViewHolder holder, int position) {
        final CardView root = (CardView) holder.itemView;
        // Every position uses the first tariff, so all cards share its vendor, image and category;
        // only the package differs.
        Tariff tariff = tariffList.get(0);
        final Packages packages = packageList.get(position);
        final Vendor vendor = vendorMap.get(tariff.getVendor());
        Button button=root.findViewById(R.id.book);

        final LinearLayout expandLayout=root.findViewById(R.id.expandLayout);
        final TextView packageName = root.findViewById(R.id.package_name);
        // Visibility is reset from the set on each bind because a recycled view may still show
        // another package's state. Membership depends on the equals and hashCode of Packages.
        expandLayout.setVisibility(expanded.contains(packages) ? View.VISIBLE : View.GONE);

        ImageView cabImage=root.findViewById(R.id.cabImage);

        try {
            // Shows the placeholder while loading. If the load call throws, the same drawable is
            // set directly.
            Glide.with(root.getContext()).load(tariff.getImageUrl()).asBitmap().placeholder(R.drawable.monouberx).into(cabImage);
        } catch (Exception e) {
            ErrorLog.add(ErrorLog.SEVERE, "vendor_img", e);

            cabImage.setImageDrawable(ContextCompat.getDrawable(root.getContext(), R.drawable.monouberx));
        }
        try{

            packageName.setText(packages.getPackage_name());
            TextView price = root.findViewById(R.id.rate);
            price.setText("Package Price: ₹"+packages.getPackage_rate());
            // Each bind overwrites this static, so afterwards it holds the rate of whichever card
            // bound last.
            RideLaterFragment2.price_estimation = String.valueOf(packages.getPackage_rate());

            TextView allowance = root.findViewById(R.id.allowance);
            allowance.setText("Driver Allowance: ₹"+packages.getDriver_allowance());
            TextView distance = root.findViewById(R.id.distance);
            distance.setText("Distance Allowed: "+packages.getDistance_allowed()+" KM");

        } catch(Exception e){
            ErrorLog.add(ErrorLog.SEVERE, "prebook_adapter", e);
        }

        packageName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(expandLayout.getVisibility() == View.VISIBLE){
                    expandLayout.setVisibility(View.GONE);
                    expanded.remove(packages);
                } else {
                    expandLayout.setVisibility(View.VISIBLE);
                    expanded.add(packages);
                }
                // Rebinding all cards reapplies the set to every visible view.
                notifyDataSetChanged();
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The balance check runs only for paymentMode 1. If it fails, the confirmation
                // dialog is not shown.
                if (RideLaterFragment2.paymentMode == 1) {
                    boolean sufficient_paytm_bal = isSufficientPaytmBalance(packages.getPackage_rate(), root.getContext());
                    if (!sufficient_paytm_bal)
                        return;
                }
                showConfirmationDialog(root.getContext(), vendor.getId(),vendor.getName(), tariff.getCategory(), packages);
            }
        });
        // Every bind asks the listener to close its progress dialog, so it is gone once any card
        // has been bound.
        mListener.closeDialog();
    }

    /**
     * category must be non-null because the message upper-cases it.
     */
    private void showConfirmationDialog(final Context context, final String vendorId, final String vendorName, final String category,final Packages packages) {
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        LinearLayout linearLayout=(LinearLayout) LayoutInflater.from(context).inflate(R.layout.common_alert,null);
        TextView title=linearLayout.findViewById(R.id.title);
        TextView message=linearLayout.findViewById(R.id.msg);
        Button ok=linearLayout.findViewById(R.id.okButton);
        Button cancel=linearLayout.findViewById(R.id.cancelButton);

        title.setText(context.getString(R.string.prebook_title));
        String msg="Are you sure you want to confirm this booking?\n\n" +
                "Trip Time:\t"+prebookRequest.getFormattedTripTime()+"\n" +
                "Ride Type:\t" + category.toUpperCase()+"\n" +
                "Package:\t" + packages.getPackage_name();
        message.setText(msg);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation closes before the progress dialog opens, and the request
                // callbacks later close that progress dialog.
                confirmAlert.dismiss();
                prebookRequest.setCategory(category);
                prebookRequest.setVendorId(vendorId);
                // binding overwrites the estimation per card, so take the chosen package's rate
                RideLaterFragment2.price_estimation = String.valueOf(packages.getPackage_rate());
                prebookRequest.setTrip_estimation(RideLaterFragment2.price_estimation);
                // The referral bonus takes precedence over a coupon; both fields are cleared first,
                // so with neither, no earlier choice stays on the request.
                prebookRequest.setApply_user_referral_bonus(false);
                prebookRequest.setCoupon(null);
                if (RideLaterFragment2.apply_user_referral_bonus) {
                    prebookRequest.setApply_user_referral_bonus(true);
                }else if (!RideLaterFragment2.coupon_id.equalsIgnoreCase("NA")) {
                    prebookRequest.setApply_user_referral_bonus(false);
                    prebookRequest.setCoupon(RideLaterFragment2.coupon_id);
                }

                prebookRequest.setPackage_id(packages.getId());
                prebookRequest.setPackage_name(packages.getPackage_name());
                // The package id, name and this flag mark the request as a package booking.
                prebookRequest.setIs_package_booking(true);
                mListener.showDialog(context.getString(R.string.please_wait), context);
                createPrebookRequest(vendorId, prebookRequest, context);
            }
        });
        // Made visible here so this confirmation offers a way to back out without booking.
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAlert.dismiss();
                confirmAlert.hide();
            }
        });
        builder.setView(linearLayout);
        // Stored so the OK and Cancel handlers above can dismiss this dialog.
        confirmAlert=builder.show();
    }

    @Override
    public int getItemCount() {
        // The card count follows the package list; the tariff list only supplies its first entry.
        return packageList.size();
    }

    /**
     * Holds only the root card; child views are looked up with findViewById on every bind.
     */
    public class VendorViewHolder extends RecyclerView.ViewHolder{

        public VendorViewHolder(View itemView){
            super(itemView);
        }
    }
}
