/*
 * Shows a list of coupons as cards, each with its code, a title, an apply action and an underlined
 * "more details" link that opens a dialog with the full description. Applying, from the card or
 * from the dialog's APPLY button, writes the coupon's discount and id into static fields of
 * RideLaterFragment2 and then calls CouponFragment.updateUI with the id, discount and message. The
 * constructor keeps the list it is given rather than a copy, so changes made to that list through
 * couponArrayList show once the adapter is notified.
 */
package com.veldavel.ozonerider.adapters;

import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.veldavel.ozonerider.CouponFragment;
import com.veldavel.ozonerider.R;
import com.veldavel.ozonerider.RideLaterFragment2;
import com.veldavel.ozonerider.models.Coupon;

import java.util.ArrayList;

public class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.CouponDetailsViewHolder> {

    /**
     * Public and final, so callers can read and change the same list object the adapter renders.
     */
    public final ArrayList<Coupon> couponArrayList;
    /**
     * Holds the dialog opened most recently from any card; the dialog buttons dismiss whatever
     * this field refers to, and each "more details" click reassigns it.
     */
    AlertDialog couponDetails;
    // Fragment reference
    private final CouponFragment.OnFragmentInteractionListener fragmentListener;


    public CouponAdapter(CouponFragment.OnFragmentInteractionListener fragmentListener,
                         ArrayList<Coupon> couponArrayList) {
        this.couponArrayList = couponArrayList;
        this.fragmentListener = fragmentListener;
    }

    @NonNull
    @Override
    public CouponDetailsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View myView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.coupon_card, parent, false);
        return new CouponDetailsViewHolder(myView);
    }

    @Override
    public void onBindViewHolder(@NonNull final CouponDetailsViewHolder holder, int position) {
        try {
            // The row view's id becomes its adapter position, so it changes whenever a recycled
            // view is rebound to another position.
            holder.itemView.setId(position);
            // With an empty list nothing is bound; getItemCount is zero in that case, so this
            // branch is normally reached with items present.
            if (couponArrayList.size() > 0) {
                final Coupon coupon = couponArrayList.get(position);
                TextView couponCode = holder.itemView.findViewById(R.id.couponCode);
                TextView applyButton = holder.itemView.findViewById(R.id.applyCouponButton);
                TextView desc = holder.itemView.findViewById(R.id.desc);
                TextView more = holder.itemView.findViewById(R.id.more);
                // The underline spans characters 0 to 12, the full length of "more details" (4
                // letters, 1 space, 7 letters).
                SpannableString spannableString = new SpannableString("more details");
                spannableString.setSpan(new UnderlineSpan(), 0,
                        12, 0);
                more.setText(spannableString);
                couponCode.setText(coupon.getCode());
                desc.setText(coupon.getCoupon_title());
                // Listeners are replaced on every bind, so a recycled card always applies the
                // coupon of the position it now shows.
                applyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both static fields are written before updateUI runs, so they already
                        // hold the chosen coupon when it is called.
                        RideLaterFragment2.discount_balance = coupon.getDiscount();
                        RideLaterFragment2.coupon_id = coupon.getId();
                        CouponFragment.updateUI(coupon.getId(), coupon.getDiscount(), coupon.getCoupon_message());
                    }
                });
                more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(holder.itemView.getContext());
                        // Inflated without a parent because the view is handed to the dialog
                        // builder instead of being attached to a layout.
                        LinearLayout alert = (LinearLayout) LayoutInflater.from(holder.itemView.getContext()).inflate(R.layout.common_alert,
                                null);
                        TextView title = alert.findViewById(R.id.title);
                        TextView msg = alert.findViewById(R.id.msg);
                        Button yesButton = alert.findViewById(R.id.okButton);
                        Button noButton = alert.findViewById(R.id.cancelButton);
                        noButton.setText("CLOSE");
                        title.setText(coupon.getCode());
                        msg.setText(coupon.getDesc());
                        yesButton.setText("APPLY");
                        yesButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The dialog is dismissed first, so it is gone before the coupon
                                // is applied and updateUI runs.
                                couponDetails.dismiss();
                                RideLaterFragment2.discount_balance = coupon.getDiscount();
                                RideLaterFragment2.coupon_id = coupon.getId();
                                CouponFragment.updateUI(coupon.getId(), coupon.getDiscount(), coupon.getCoupon_message());
                            }
                        });
                        noButton.setVisibility(View.VISIBLE);
                        noButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                couponDetails.dismiss();

                            }
                        });
                        dialogBuilder.setView(alert);
                        // show() builds and displays the dialog in one step; its return value is
                        // kept so the APPLY and CLOSE buttons can dismiss it.
                        couponDetails = dialogBuilder.show();
                    }
                });


            }
        } catch (Exception e) {
            // Any exception during binding is only printed, which can leave the card partly
            // filled.
            e.printStackTrace();
        }

    }

    @Override
    public long getItemId(int position) {
        // Defers to RecyclerView's default, which returns NO_ID because stable ids are not turned
        // on here.
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return couponArrayList.size();
    }

    // VIEW HOLDER CLASS
    public class CouponDetailsViewHolder extends RecyclerView.ViewHolder {

        /**
         * Holds only the card view; onBindViewHolder looks up the child views on every bind.
         */
        public CouponDetailsViewHolder(View itemView) {
            super(itemView);
        }
    }
}
