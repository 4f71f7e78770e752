/*
 * Shows the cab options for the pickup and drop points held by HomeScreen, with a choice of
 * payment (cash or wallet) and of discount (referral bonus or coupon). onCreateView binds the
 * views, resets the selection state kept in public static fields and calls searchCabs. searchCabs
 * builds a PrebookRequest and hands the filtered categories, tariffs and vendors to
 * RideNowAdapter. Picking the wallet runs updatePaymentMode and then fetchUserStatus, which either
 * shows the balance or asks the host to link the wallet, and falls back to cash on any failure.
 * updateDiscountUI is static and works through the static views, so onCreateView must have run
 * before it is called.
 */
package com.veldavel.ozonerider;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.veldavel.ozonerider.adapters.RideNowAdapter;
import com.veldavel.ozonerider.callbacks.BookCabCallback;
import com.veldavel.ozonerider.models.CabAvailabilityDetails;
import com.veldavel.ozonerider.models.CabCategoryList;
import com.veldavel.ozonerider.models.Coupon;
import com.veldavel.ozonerider.models.PrebookRequest;
import com.veldavel.ozonerider.models.TWLocation2;
import com.veldavel.ozonerider.models.Tariff;
import com.veldavel.ozonerider.models.Vendor;
import com.veldavel.ozonerider.models.overview.Status;
import com.veldavel.ozonerider.network.RestClient;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Also serves as the BookCabCallback for its own list, forwarding navigation to the host listener.
 */
public class RideNowFragment extends Fragment implements BookCabCallback {
    /**
     * Bundle keys for newInstance and onCreate. Only these three keys are written and read.
     */
    private static final String ARG_PICKUP_ADDRESS = "param1";
    private static final String ARG_DROP_ADDRESS = "param2";
    private static final String ARG_OUTSTATION_TYPE = "param3";
    /**
     * Copied from HomeScreen in onCreateView. searchCabs checks these for null but reads the
     * coordinates from HomeScreen directly.
     */
    public static LatLng pickup, drop;
    static TextView discount;
    public static String outstationType;
    /**
     * 0 means cash and 1 means wallet. updatePaymentMode treats any other value as cash through
     * its default branch.
     */
    public static int paymentMode = 0;
    /**
     * Sent as the fare to the bonus and coupon queries. Nothing in this class changes it from
     * "100".
     */
    public static String price_estimation = "100";
    public static int selectedCabImageId = R.mipmap.type_sedan;
    public static String payVia = "cash";
    /**
     * The discount fields below are public static so code outside the fragment can read or set
     * them. onCreateView resets them on every new view.
     */
    public static boolean apply_user_referral_bonus = false;
    public static String coupon_id = "NA";
    public static String coupon_message = "";
    public static String discount_balance = "0";
    public static TextView pickupLocationText;
    public static TextView dropLocationText;
    private static Context context;
    private static RadioButton bonus;
    private static RadioButton coupon;
    /**
     * Stays null until onCreateView, which falls back to 90 when no status or no delay is known.
     */
    Integer minRideTimeDelay = null;
    TextView paytmBalance;
    public boolean isTimeChanged = false;
    private View view1;
    private String pickupAddress;
    private String dropAddress;
    private RecyclerView searchResultsView;
    private OnFragmentInteractionListener mListener;
    private LinearLayout rentalCategory;
    private RadioButton cashButton, paytmButton;
    private LinearLayout paytmContainer;
    private Button addMoneyButton;
    private EditText couponInput;
    private Button applyCouponButton;

    /**
     * Fails fast if the host cannot receive callbacks. The network callbacks drop a reply that
     * arrives after onDetach, when mListener is null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    public RideNowFragment() {
        // Required empty public constructor
    }

    /**
     * A null prebookType leaves outstationType null, and getCouponData then asks for "local"
     * coupons.
     */
    public static RideNowFragment newInstance(String pickupAddress, String dropAddress, String prebookType) {
        RideNowFragment fragment = new RideNowFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PICKUP_ADDRESS, pickupAddress);
        args.putString(ARG_DROP_ADDRESS, dropAddress);
        args.putString(ARG_OUTSTATION_TYPE, prebookType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pickupAddress = getArguments().getString(ARG_PICKUP_ADDRESS);
            dropAddress = getArguments().getString(ARG_DROP_ADDRESS);
            outstationType = getArguments().getString(ARG_OUTSTATION_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_ride_now, container, false);
        // Kept in a static field so the static members of the class can reach it.
        context = getContext();


        searchResultsView = (RecyclerView) view.findViewById(R.id.searchResultsView);
        pickupLocationText = (TextView) view.findViewById(R.id.pickupLocationText);
        dropLocationText = (TextView) view.findViewById(R.id.dropLocationText);
        rentalCategory = (LinearLayout) view.findViewById(R.id.rentalCategory);
        view1 = view.findViewById(R.id.view1);
        // currentStatus may be null before the first status fetch, so the delay is read only when
        // it exists.
        if (HomeScreen.currentStatus != null)
            minRideTimeDelay = HomeScreen.currentStatus.getRideLaterMinDelay();
        if (minRideTimeDelay == null) minRideTimeDelay = 90;

        // Taken from HomeScreen each time the view is built, so a new location chosen there takes
        // effect on the next inflate.
        pickup = HomeScreen.pickupLocation;
        drop = HomeScreen.dropLocation;
        pickupLocationText.setText(pickupAddress);
        dropLocationText.setText(dropAddress);

        paytmContainer = (LinearLayout) view.findViewById(R.id.paytmContainer);
        paytmBalance = (TextView) view.findViewById(R.id.paytmBalance);
        addMoneyButton = (Button) view.findViewById(R.id.addMoney);
        // 701 is the request id this button passes to the host's payment screen. The wallet-link
        // prompt uses 700.
        addMoneyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.showPaytmPayment("paytm_add", 701);
            }
        });

        cashButton = (RadioButton) view.findViewById(R.id.cash);
        paytmButton = (RadioButton) view.findViewById(R.id.paytm);
        coupon = (RadioButton) view.findViewById(R.id.coupon);
        bonus = (RadioButton) view.findViewById(R.id.bonus);
        discount = (TextView) view.findViewById(R.id.discount);
        // Resets to a known start of cash, no bonus, no coupon and a hidden discount label,
        // whatever an earlier instance left in the static fields.
        discount.setVisibility(View.GONE);
        bonus.setChecked(false);
        apply_user_referral_bonus = false;
        coupon.setChecked(false);
        coupon_id = "NA";
        discount_balance = "0";
        cashButton.setChecked(true);
        payVia = "cash";
        paytmButton.setChecked(false);

        if (bonus.isChecked()) {
            bonus.setChecked(true);
            coupon.setChecked(false);
            getBonusData();


        }
        // The click sets paymentMode before setPaymentMethod, which maps the mode to payVia and
        // refreshes the list.
        cashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paymentMode = 0;
                cashButton.setChecked(true);
                paytmButton.setChecked(false);
                setPaymentMethod();
            }
        });

        paytmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paymentMode = 1;
                paytmButton.setChecked(true);
                cashButton.setChecked(false);
                setPaymentMethod();
            }
        });
        // Coupon and bonus exclude each other, so each click unchecks the other button before
        // fetching.
        coupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                coupon.setChecked(true);
                bonus.setChecked(false);
                getCouponData();
            }
        });
        bonus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bonus.setChecked(true);
                coupon.setChecked(false);
                getBonusData();
            }
        });


        // Fills the list once at start. Every later payment change runs it again through
        // updatePaymentMode.
        searchCabs();
        return view;
    }

    /**
     * Asks the server how much bonus can be redeemed on price_estimation for the current provider.
     * A reply holding points_to_be_redeemed sets the flag and shows the label, so a value of 40
     * reads "* You can redeem max " plus the rupee string plus "40 for this trip". A successful
     * reply without that field leaves the flag and label unchanged.
     */
    private void getBonusData() {
        RestClient.getRestService(getActivity()).getBonusData(price_estimation, HomeScreen.currentServicedProvideId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A reply that arrives after onDetach is dropped here, before any view is touched.
                if (mListener == null) return;
                mListener.closeDialog();
                if (response.isSuccessful()) {
                    try {
                        if (response.body().get("points_to_be_redeemed") != null) {
                            apply_user_referral_bonus = true;
                            discount.setVisibility(View.VISIBLE);
                            discount.setText("* You can redeem max " + getString(R.string.rupee) + response.body().get("points_to_be_redeemed").getAsLong() + " for this trip");
                        }

                    } catch (Exception e) {
                        apply_user_referral_bonus = false;
                        discount.setVisibility(View.GONE);
                    }
                } else {
                    apply_user_referral_bonus = false;
                    discount.setVisibility(View.GONE);
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (mListener == null) return;
                mListener.closeDialog();
                apply_user_referral_bonus = false;
                discount.setVisibility(View.GONE);

            }
        });
    }

    /**
     * The bonus flag is cleared before the request, because choosing a coupon replaces any bonus.
     */
    private void getCouponData() {
        apply_user_referral_bonus = false;
        discount.setVisibility(View.GONE);
        String type = null;
        // A non-null outstationType, whatever its value, selects the "outstation" coupon list.
        if (outstationType != null) type = "outstation";
        else type = "local";

        RestClient.getRestService(getActivity()).getAllCouponData(price_estimation, type, HomeScreen.currentServicedProvideId).enqueue(new Callback<ArrayList<Coupon>>() {
            @Override
            public void onResponse(Call<ArrayList<Coupon>> call, Response<ArrayList<Coupon>> response) {
                if (mListener == null) return;
                mListener.closeDialog();
                if (response.isSuccessful()) {
                    Log.d("isisis", "ride : " + HomeScreen.isRideNow);

                    // The body goes to the host unchecked, so the host receives null if the server
                    // sent no list. true marks the list as prebook coupons.
                    mListener.showCoupon(response.body(), true);
                } else {
                    apply_user_referral_bonus = false;
                    discount.setVisibility(View.GONE);
                }

            }

            @Override
            public void onFailure(Call<ArrayList<Coupon>> call, Throwable t) {
                if (mListener == null) return;
                mListener.closeDialog();
                apply_user_referral_bonus = false;
                discount.setVisibility(View.GONE);

            }
        });
    }

    /**
     * Turns paymentMode into the payVia string that searchCabs puts into the request. A mode other
     * than 0 or 1 changes nothing and skips the refresh.
     */
    public void setPaymentMethod() {
        // 0 = cash, 1 = paytm
        switch (paymentMode) {
            case 0:
                paymentMode = 0;
                payVia = "cash";
                updatePaymentMode();
                break;
            case 1:
                paymentMode = 1;
                payVia = "paytm";
                updatePaymentMode();
                break;
        }
    }

    /**
     * Every branch ends in searchCabs, so the adapter gets a new request carrying the current
     * payVia.
     */
    public void updatePaymentMode() {
        switch (paymentMode) {
            default:
                Log.d("PAYTM--CHECK--", "001");
                payVia = "cash";
                paytmContainer.setVisibility(View.GONE);
                paytmBalance.setVisibility(View.GONE);
                paytmButton.setChecked(false);
                cashButton.setChecked(true);
                break;
            case 1:
                Log.d("PAYTM--CHECK--", "000");
                // The progress dialog opened here is closed by the fetchUserStatus callback on
                // every path.
                mListener.showDialog("Getting Details", getContext());
                payVia = "paytm";
                // The buttons are set to the wallet at once, but the asynchronous reply may switch
                // them back to cash.
                fetchUserStatus();
                paytmButton.setChecked(true);
                cashButton.setChecked(false);
                break;
        }
        searchCabs();
    }

    /**
     * Checks the wallet link for the host's current position. When the wallet is linked, the
     * status is stored and the balance shown. When it is not linked, the host is asked to link it
     * under id 700 and the wallet stays selected. Any error sets mode 0 and calls
     * updatePaymentMode, which hides the balance and runs searchCabs again.
     */
    private void fetchUserStatus() {
        RestClient.getRestService(getActivity()).getStatus(mListener.getCurrentLatLng().latitude, mListener.getCurrentLatLng().longitude).enqueue(new Callback<Status>() {
            @Override
            public void onResponse(Call<Status> call, Response<Status> response) {
                if (mListener == null) return;
                mListener.closeDialog();
                // On a successful reply, an exception drops back to cash as an HTTP error does.
                if (response.isSuccessful()) try {
                    Status statusResponse = response.body();
                    if (statusResponse != null && statusResponse.getPaytmStatus() != null && statusResponse.getPaytmStatus().isPaytmLinked()) {
                        // The status is stored on HomeScreen before showPaytmBalance, because that
                        // method reads the balance from there.
                        HomeScreen.currentStatus = statusResponse;
                        showPaytmBalance();
                    } else {
                        mListener.showPaytmAuth(700);
                    }
                } catch (Exception e) {
                    paymentMode = 0;
                    updatePaymentMode();
                } else {
                    paymentMode = 0;
                    updatePaymentMode();
                }
            }

            @Override
            public void onFailure(Call<Status> call, Throwable t) {
                if (mListener == null) return;
                mListener.closeDialog();
                paymentMode = 0;
                updatePaymentMode();
            }
        });

    }

    /**
     * Called only after currentStatus has been checked to hold a linked wallet status.
     */
    private void showPaytmBalance() {
        paytmContainer.setVisibility(View.VISIBLE);
        paytmBalance.setVisibility(View.VISIBLE);

        // The balance is read from HomeScreen.currentStatus, which fetchUserStatus has just set to
        // the status it fetched, so the booking cards check the same balance. "####.#" prints at
        // most one decimal place, so 250.75 shows as 250.8 and 250.0 shows as 250.
        paytmBalance.setText(getString(R.string.rupee) + new DecimalFormat("####.#").format(HomeScreen.currentStatus.getPaytmStatus().getBalance()));
    }

    /**
     * Requires both pickup and drop. With both null the toast reads "Missing Pickup  Location ",
     * because the pickup check comes first.
     */
    private void searchCabs() {
        if (pickup == null || drop == null) {

            String missingLocation = (pickup == null) ? "Pickup " : "Drop ";
            Toast.makeText(getContext(), "Missing " + missingLocation + " Location ", Toast.LENGTH_SHORT).show();
            return;
        }
        rentalCategory.setVisibility(View.GONE);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        searchResultsView.setLayoutManager(layoutManager);

        mListener.showDialog("Please wait", getContext());

        try {
            final PrebookRequest requestData = new PrebookRequest();
            requestData.setStartAddress(pickupLocationText.getText().toString());
            requestData.setDropAddress(dropLocationText.getText().toString());
            requestData.setPaymentMethod(payVia);
            // Every search asks for one passenger.
            requestData.setTotal_passengers("1");
            // Marks the flow as ride-now for HomeScreen and the logging in updateDiscountUI.
            HomeScreen.isRideNow = true;

            requestData.setPickup(new TWLocation2(HomeScreen.pickupLocation.latitude, HomeScreen.pickupLocation.longitude));
            requestData.setDestination(new TWLocation2(HomeScreen.dropLocation.latitude, HomeScreen.dropLocation.longitude));
            HashSet<CabCategoryList> categoryList = new HashSet<>();
            // With no filters selected, every vendor's category list is offered. Otherwise the
            // lists for all selected filters are merged, and the HashSet holds each equal entry
            // only once.
            if (HomeScreen.selectedFilters.isEmpty()) {
                categoryList.addAll(HomeScreen.allVendorList);
            } else {
                HashSet<CabCategoryList> tempList = new HashSet<>();
                for (String tempCategory : HomeScreen.selectedFilters) {
                    tempList.addAll(HomeScreen.availableCategories.get(tempCategory));
                }
                categoryList.addAll(tempList);
            }

            HashMap<String, Vendor> vendors = new HashMap<>();
            ArrayList<Tariff> categoryTariffs = new ArrayList<>();
            // Keeps a tariff only when its category is one HomeScreen knows and, when filters are
            // set, one of the selected filters. For filters {"Sedan"}, a vendor with Sedan and SUV
            // tariffs adds only the Sedan tariff.
            for (CabCategoryList list : categoryList) {
                if (HomeScreen.selectedFilters.isEmpty()) {
                    for (Tariff t : list.getTariffs())
                        if (HomeScreen.availableCategories.containsKey(t.getCategory()))
                            categoryTariffs.add(t);
                } else {
                    for (Tariff t : list.getTariffs())
                        if (HomeScreen.availableCategories.containsKey(t.getCategory()) && HomeScreen.selectedFilters.contains(t.getCategory()))
                            categoryTariffs.add(t);
                }
                // Vendors are keyed by id, so a vendor met in several lists is stored once.
                vendors.put(list.getVendor().getId(), list.getVendor());
            }

            // The HashSet gives no fixed order, so the list order can differ between searches.
            RideNowAdapter rideNowAdapter = new RideNowAdapter(new ArrayList<CabCategoryList>(categoryList), categoryTariffs, vendors, mListener, requestData, outstationType);
            searchResultsView.setItemAnimator(new DefaultItemAnimator());
            searchResultsView.setDrawingCacheEnabled(false);
            searchResultsView.setAdapter(rideNowAdapter);
        } catch (Exception e) {
            Log.e("prebook search Error:", "" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Static so it can be called without an instance. It works only after onCreateView has set the
     * static views. An empty coupon_message unchecks the coupon. A checked bonus shows the label
     * with whatever text it last held.
     */
    public static void updateDiscountUI() {
        Log.d("isisis", "ride4 : " + HomeScreen.isRideNow);
        if (coupon_message.equals("")) coupon.setChecked(false);
        if (coupon.isChecked()) {
            discount.setVisibility(View.VISIBLE);

            discount.setText(coupon_message);
        } else if (bonus.isChecked()) {
            discount.setVisibility(View.VISIBLE);
        } else discount.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the bonus is still checked on return, the redeemable amount is fetched again and
        // the label refreshed.
        if (bonus.isChecked()) {
            bonus.setChecked(true);
            coupon.setChecked(false);
            getBonusData();


        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach. Network callbacks that arrive afterwards return without touching the
        // screen.
        mListener = null;
    }

    @Override
    public void selectDropLocation(int required) {
    }

    @Override
    public void showConfirmCabPage(CabAvailabilityDetails category) {
        Toast.makeText(getContext(), "Your booking request has been registered. We will notify you shortly.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void gotoHome(String origin) {
        // Forwards to the host. mListener is null once the fragment is detached.
        mListener.gotoHome(origin);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        void closeDialog();

        void showDialog(String message, Context context);

        void selectPickupLocation(int required);

        void selectDropLocation(int required);

        void gotoHome(String origin);

        /**
         * Called with 700 from fetchUserStatus when the wallet is not linked.
         */
        void showPaytmAuth(int id);

        /**
         * Called with "paytm_add" and 701 from the add-money button.
         */
        void showPaytmPayment(String payment, int id);

        /**
         * getCouponData always passes true for isPreBook.
         */
        void showCoupon(ArrayList<Coupon> couponArrayList, boolean isPreBook);

        void resumeRide(String bookingId);

        /**
         * fetchUserStatus reads this twice per request, once for latitude and once for longitude.
         */
        LatLng getCurrentLatLng();


    }


}
