/*
 * Lists the coupons handed over through getInstance and sends a chosen coupon back to the
 * ride-booking screen. All shared state is static: the single reused instance, the coupon list,
 * the ride-now flag and the Activity. Because of this, getInstance must run before the view is
 * built, and updateUI relies on activity having been set by onCreateView. updateUI writes the
 * coupon into RideNowFragment or RideLaterFragment2, depending on the flags, and then presses back
 * to leave this screen.
 */
package com.veldavel.ozonerider;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veldavel.ozonerider.adapters.CouponAdapter;
import com.veldavel.ozonerider.models.Coupon;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link CouponFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link CouponFragment#getInstance} factory method to
 * create an instance of this fragment.
 */
public class CouponFragment extends Fragment {
    /**
     * Written by getInstance. updateUI ORs it with HomeScreen.isRideNow, so RideLaterFragment2 is
     * chosen only when both are false.
     */
    public static boolean isRideNowCoupon;
    CouponAdapter couponAdapter;
    /**
     * Static so that the static updateUI can call back into the screen; it holds the last Activity
     * that created this view, until onDestroy.
     */
    static Activity activity;
    String TAG="Coupon";
    static CouponFragment instance;
    RecyclerView couponList;
    TextView noCoupon;

    private OnFragmentInteractionListener mListener;

    static ArrayList<Coupon> couponsList=new ArrayList<>();

    public CouponFragment() {
        // Required empty public constructor
    }
	
	 /**
	  * Reuses one fragment until onDestroy clears it. Each call overwrites the list and both
	  * flags, so the latest caller wins. For example, getInstance(list, false) sets both flags
	  * false, and updateUI will then route to RideLaterFragment2.
	  */
	 public static CouponFragment getInstance( ArrayList<Coupon> couponsList1, boolean isRideNow) {
        if(instance == null) {
            instance = new CouponFragment();
        }
        couponsList=couponsList1;
        HomeScreen.isRideNow=isRideNow;
        isRideNowCoupon = isRideNow;
        Log.d("isisis","ride2 : "+HomeScreen.isRideNow);
        return instance;
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_coupon, container, false);
        ((HomeScreen)getActivity()).setTitle("Coupon");
        ((HomeScreen)getActivity()).getSupportActionBar().setTitle("Coupon");
        // Kept so the static updateUI can call onBackPressed on the screen that hosts this view.
        activity = (Activity)getContext();
        couponList = (RecyclerView) view.findViewById(R.id.couponList);
        noCoupon = (TextView) view.findViewById(R.id.noCoupon);
        // With no coupons the adapter is never created, and only the noCoupon text is shown.
        if (couponsList.size() > 0) {
            couponList.setVisibility(View.VISIBLE);
            noCoupon.setVisibility(View.GONE);
            // The adapter starts with its own empty list and copies couponsList into it. Later
            // reassignments of the static list don't reach an adapter that already exists.
            couponAdapter = new CouponAdapter(mListener, new ArrayList<Coupon>());
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
            couponList.setLayoutManager(mLayoutManager);
            couponList.setItemAnimator(new DefaultItemAnimator());
            couponAdapter.couponArrayList.addAll(couponsList);
            couponAdapter.notifyDataSetChanged();
            couponList.setAdapter(couponAdapter);
        }else{
            couponList.setVisibility(View.GONE);
            noCoupon.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
      // Marks this screen as the current one in HomeScreen each time it comes back to the
      // foreground.
      HomeScreen.fragmentTag=TAG;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        if(mListener!=null)
        mListener.setTransparentBackground(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(mListener!=null)
            mListener.setTransparentBackground(true);
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared instance so the next getInstance builds a fresh fragment, and lets go
        // of the static activity; couponsList is not reset.
        instance = null;
        activity = null;
    }

    /**
     * Host contract. The adapter also receives it for dialog and interaction callbacks.
     */
    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Uri uri);

        void setTransparentBackground(boolean b);


        void closeDialog();

        void showDialog(String s,Context context);
    }

    /**
     * Called statically with the picked coupon. It copies the three values into the static fields
     * of the chosen booking fragment and asks that fragment to refresh its discount display. With
     * isRideNow true, for example, RideNowFragment receives coupon_id and discount_balance, then
     * updateDiscountUI runs.
     */
    public static void updateUI(String coupon_id, String discount_balance, String coupon_message) {
        if(HomeScreen.isRideNow || isRideNowCoupon){
            RideNowFragment.discount_balance=discount_balance;
            RideNowFragment.coupon_id=coupon_id;
            RideNowFragment.coupon_message=coupon_message;
            RideNowFragment.updateDiscountUI();
        }
        else
        {
            RideLaterFragment2.discount_balance=discount_balance;
            RideLaterFragment2.coupon_id=coupon_id;
            RideLaterFragment2.coupon_message=coupon_message;
            RideLaterFragment2.updateDiscountUI();
        }
        // Closes the coupon screen through the stored Activity's back handling, returning to the
        // booking fragment that was just updated.
        activity.onBackPressed();
    }
}
