/*
 * Lets the rider pick a later pickup date and time, a payment choice and a discount, and lists the
 * cab categories that can be booked for that moment. onCreateView wires the views and sets the
 * first pickup time to now plus the minimum delay. It then runs searchCabs, and text watchers
 * rerun it whenever the date or time text changes. searchCabs builds a PrebookRequest from the
 * address texts, the time tag, the payment choice and HomeScreen's filters and category data, and
 * hands it with the matching tariffs to a rental or a regular adapter. Much state is static and
 * shared across instances: pickupTime, the payment and coupon fields, and the views that the
 * static updateDiscountUI touches. Network replies report back through the host listener set in
 * onAttach.
 */
package com.veldavel.ozonerider;

import android.app.TimePickerDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.veldavel.ozonerider.adapters.PrebookSearchAdapter;
import com.veldavel.ozonerider.adapters.RentalSearchAdapter;
import com.veldavel.ozonerider.callbacks.BookCabCallback;
import com.veldavel.ozonerider.models.CabAvailabilityDetails;
import com.veldavel.ozonerider.models.CabCategoryList;
import com.veldavel.ozonerider.models.Coupon;
import com.veldavel.ozonerider.models.Packages;
import com.veldavel.ozonerider.models.PrebookRequest;
import com.veldavel.ozonerider.models.TWLocation2;
import com.veldavel.ozonerider.models.Tariff;
import com.veldavel.ozonerider.models.Vendor;
import com.veldavel.ozonerider.models.overview.Status;
import com.veldavel.ozonerider.network.RestClient;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RideLaterFragment2 extends Fragment implements TimePickerDialog.OnTimeSetListener, BookCabCallback {

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PICKUP_ADDRESS = "param1";
    private static final String ARG_DROP_ADDRESS = "param2";
    private static final String ARG_OUTSTATION_TYPE = "param3";

    /**
     * Copied from HomeScreen in onCreateView; searchCabs refuses to search unless both are
     * non-null.
     */
    public static LatLng pickup, drop;
    public static TextView pickupLocationText, dropLocationText;
    /**
     * Static so that the static updateDiscountUI can reach it; it holds the view from the most
     * recent onCreateView.
     */
    static TextView discount;
    private LinearLayout timeLayout, dateTime, dateLayout, paytmContainer, rentalCategory;
    private TextView timeText, dateText;
    TextView paytmBalance;
    /**
     * This is shared mutable state. Picker handlers and date selection change it in place;
     * searchCabs shifts and formats a copy, so it stays in the default zone.
     */
    static Calendar pickupTime = Calendar.getInstance();
    /**
     * Twelve-hour format with an AM/PM marker, so 14:05 shows as "02 : 05 PM".
     */
    static SimpleDateFormat timeFormat = new SimpleDateFormat("hh : mm a");
    /**
     * Month name and day, for example "Jan 7" under an English locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d");
    public static int selectedCabImageId = R.mipmap.type_sedan;
    /**
     * Set true only when getBonusData finds a redeemable amount; cleared on every bonus or coupon
     * failure and whenever the coupon path starts.
     */
    public static boolean apply_user_referral_bonus = false;
    /**
     * "NA" is the no-coupon value and "0" the no-discount value that onCreateView restores;
     * price_estimation is the amount sent to both the bonus and the coupon endpoints.
     */
    public static String coupon_id = "NA", coupon_message = "", discount_balance = "0", price_estimation = "100";
    /**
     * payVia is "cash" or "paytm" and goes into each PrebookRequest; a null outstationType marks a
     * local ride, both in the coupon query and in the outstation section of the view.
     */
    public static String payVia = "cash", outstationType;
    /**
     * 0 selects cash and 1 selects the wallet; setPaymentMethod ignores any other value.
     */
    public static int paymentMode;
    private RadioButton cashButton;
    private RadioButton paytmButton;
    private static Context context;
    /**
     * Minutes the pickup must lie ahead of now. It is taken from HomeScreen.currentStatus when
     * present, otherwise 90.
     */
    Integer minRideTimeDelay = null;
    /**
     * Kept so that updateDate can dismiss the dialog after a choice.
     */
    AlertDialog dateInput;

    private static RadioButton coupon;
    private static RadioButton bonus;
    private EditText couponInput;
    private Button applyCouponButton;
    private Button addMoneyButton;
    private RecyclerView searchResultsView;
    private View view1;
    /**
     * Set true by onTimeSet once a picked time passes the delay check.
     */
    public boolean isTimeChanged = false;

    private String pickupAddress;
    private String dropAddress;

    /**
     * Set in onAttach and cleared in onDetach; every network callback returns early while it is
     * null.
     */
    private RideLaterFragment2.OnFragmentInteractionListener mListener;

    /**
     * A null prebookType leaves outstationType null, so the fragment treats the ride as local.
     */
    public static RideLaterFragment2 newInstance(String pickupAddress, String dropAddress, String prebookType) {
        RideLaterFragment2 fragment = new RideLaterFragment2();
        Bundle args = new Bundle();
        args.putString(ARG_PICKUP_ADDRESS, pickupAddress);
        args.putString(ARG_DROP_ADDRESS, dropAddress);
        args.putString(ARG_OUTSTATION_TYPE, prebookType);
        fragment.setArguments(args);
        return fragment;
    }

    public RideLaterFragment2() {
        // Required empty public constructor
    }

    /**
     * outstationType is static, so this assignment replaces the value that all instances share.
     */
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
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_ride_later_fragment2, container, false);
        context = getContext();
        searchResultsView = (RecyclerView) layout.findViewById(R.id.searchResultsView);

        // The listeners are registered before setChecked, so checking a button also runs its
        // listener. A type equal to the oneway string stays as it is; any other type checks
        // roundtrip, and that listener rewrites outstationType to the roundtrip string.
        if (outstationType != null) {
            LinearLayout outstation_container = (LinearLayout) layout.findViewById(R.id.outstationContainer);
            RadioButton oneway = (RadioButton) outstation_container.findViewById(R.id.oneway);
            RadioButton roundtrip = (RadioButton) outstation_container.findViewById(R.id.roundtrip);
            oneway.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        outstationType = getString(R.string.oneway);
                    }
                }
            });

            roundtrip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        outstationType = getString(R.string.roundtrip);
                    }
                }
            });
            if (outstationType.equals(getString(R.string.oneway)))
                oneway.setChecked(true);
            else
                roundtrip.setChecked(true);

            outstation_container.setVisibility(View.VISIBLE);
        }

        if (outstationType != null)
            Log.d("outstation0001",outstationType);
        else
            Log.d("outstation0002","outstationType"+outstationType);

        pickupLocationText = (TextView) layout.findViewById(R.id.pickupLocationText);
        dropLocationText = (TextView) layout.findViewById(R.id.dropLocationText);
        timeLayout = (LinearLayout) layout.findViewById(R.id.timeLayout);
        dateTime = (LinearLayout) layout.findViewById(R.id.dateTime);
        rentalCategory = (LinearLayout) layout.findViewById(R.id.rentalCategory);
        view1 = layout.findViewById(R.id.view1);
        timeText = (TextView) layout.findViewById(R.id.timeText);
        // Read again in onTimeSet, so a status that arrives later can change the delay used for
        // checks.
        if (HomeScreen.currentStatus != null) {
            minRideTimeDelay = HomeScreen.currentStatus.getRideLaterMinDelay();
        }
        if (minRideTimeDelay == null) {
            minRideTimeDelay = 90;
        }

        // pickupTime takes the current hour and minute while keeping its chosen date. The picker
        // opens at now plus the delay plus 3 minutes: at 10:00 with a 90-minute delay it shows
        // 11:33. The text, tag and search change only if onTimeSet accepts the choice.
        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                pickupTime.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                pickupTime.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                pickupTime.setTimeZone(TimeZone.getDefault());
                calendar.add(Calendar.MINUTE, minRideTimeDelay + 3);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);

                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), RideLaterFragment2.this, hour, minute, DateFormat.is24HourFormat(getActivity()));
                timePickerDialog.setTitle("Select Time");
                timePickerDialog.show();
            }
        });

        // Same as the time text's handler, but the picker opens one minute past the delay, so
        // 10:00 with 90 minutes shows 11:31.
        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                pickupTime.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                pickupTime.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                pickupTime.setTimeZone(TimeZone.getDefault());
                calendar.add(Calendar.MINUTE, minRideTimeDelay + 1);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);

                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), RideLaterFragment2.this, hour, minute, DateFormat.is24HourFormat(getActivity()));
                timePickerDialog.setTitle("Select Time");
                timePickerDialog.show();
            }
        });

        dateText = (TextView) layout.findViewById(R.id.dateText);
        dateLayout = (LinearLayout) layout.findViewById(R.id.dateLayout);

        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateInput();
            }
        });

        // The date row is shown only for a ride booked for later.
        if (HomeScreen.isRideNow) {
            dateTime.setVisibility(View.GONE);
        } else {
            dateTime.setVisibility(View.VISIBLE);
        }

        pickup = HomeScreen.pickupLocation;
        drop = HomeScreen.dropLocation;
        pickupLocationText.setText(pickupAddress);
        dropLocationText.setText(dropAddress);
        // Starts from a fresh calendar two minutes past the delay: at 10:00 with 90 minutes this
        // gives 11:32. The tag holds unpadded 24-hour fields, so 09:05 is stored as "9:5", and
        // searchCabs parses it back by splitting on the colon.
        pickupTime = Calendar.getInstance();
        pickupTime.setTimeZone(TimeZone.getDefault());
        pickupTime.add(Calendar.MINUTE, minRideTimeDelay + 2);
        timeText.setText(timeFormat.format(pickupTime.getTime()));
        timeText.setTag(pickupTime.get(Calendar.HOUR_OF_DAY) + ":" + pickupTime.get(Calendar.MINUTE));
        dateText.setText(dateFormat.format(pickupTime.getTime()));
        paytmContainer = (LinearLayout) layout.findViewById(R.id.paytmContainer);
        paytmBalance = (TextView) layout.findViewById(R.id.paytmBalance);
        addMoneyButton = (Button) layout.findViewById(R.id.addMoney);
        // Request code 701 lets the host tell this flow apart from the wallet-linking request,
        // which uses 700.
        addMoneyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.showPaytmPayment("paytm_add", 701);
            }
        });
        cashButton = (RadioButton) layout.findViewById(R.id.cash);
        paytmButton = (RadioButton) layout.findViewById(R.id.paytm);
        coupon = (RadioButton) layout.findViewById(R.id.coupon);
        bonus = (RadioButton) layout.findViewById(R.id.bonus);
        // The static discount and payment fields outlive earlier instances, so each new view
        // resets them to no bonus, no coupon and cash before the first search.
        discount = (TextView) layout.findViewById(R.id.discount);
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
        // Each payment button sets paymentMode first, because setPaymentMethod reads it and then
        // reaches updatePaymentMode, which searches again.
        cashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paymentMode = 0;
                cashButton.setChecked(true);
                paytmButton.setChecked(false);
                setPaymentMethod();
            }
        });

        paytmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paymentMode = 1;
                paytmButton.setChecked(true);
                cashButton.setChecked(false);
                setPaymentMethod();
            }
        });
        // Coupon and bonus are exclusive choices; each click unchecks the other before fetching
        // its own data.
        coupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                coupon.setChecked(true);
                bonus.setChecked(false);
                getCouponData();
            }
        });
        bonus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bonus.setChecked(true);
                coupon.setChecked(false);
                getBonusData();
            }
        });
        // The first search runs before the watchers are attached, so the setText calls above do
        // not trigger extra searches.
        searchCabs();
        // updateDate changes this text, which starts a new search with the newly chosen date.
        dateText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                searchCabs();
            }
        });

        // Reruns the search when onTimeSet changes the displayed time.
        timeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                searchCabs();
            }
        });
        return layout;
    }

    /**
     * Sends the estimated price and the current service provider. A reply containing
     * points_to_be_redeemed enables the bonus and shows the amount; a body of
     * {"points_to_be_redeemed": 50} shows the rupee string followed by 50. If the key is absent,
     * the flag and the view stay as they were. An exception while reading the body, an
     * unsuccessful reply or a network failure hides the message and clears the flag.
     */
    private void getBonusData() {
        RestClient.getRestService(getActivity())
                .getBonusData(price_estimation, HomeScreen.currentServicedProvideId)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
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
     * The bonus is cleared before the request, so a coupon reply never leaves the bonus active.
     * rideType is "outstation" when outstationType is set and "local" otherwise.
     */
    private void getCouponData() {
        apply_user_referral_bonus = false;
        discount.setVisibility(View.GONE);
        String rideType = ((outstationType != null) ? "outstation" : "local");
        RestClient.getRestService(getActivity())
                .getAllCouponData(price_estimation, rideType, HomeScreen.currentServicedProvideId)
                .enqueue(new Callback<ArrayList<Coupon>>() {
                    @Override
                    public void onResponse(Call<ArrayList<Coupon>> call, Response<ArrayList<Coupon>> response) {
                        if (mListener == null) return;
                        mListener.closeDialog();
                        if (response.isSuccessful()) {

                            Log.d("isisis", "ride : " + HomeScreen.isRideNow);
                            boolean isDialogNeeded = false;

                            // The full coupon list goes to the host with isDialogNeeded false;
                            // what is shown and applied is up to the listener.
                            mListener.showCoupon(response.body(), isDialogNeeded);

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
     * Maps paymentMode to payVia and then refreshes the views and the search through
     * updatePaymentMode; a mode other than 0 or 1 changes nothing.
     */
    public void setPaymentMethod() {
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
     * For the wallet, the status request runs asynchronously and searchCabs runs at once with
     * payVia already set to "paytm". A failed status check later returns here with mode 0, which
     * switches back to cash and searches again.
     */
    public void updatePaymentMode() {
        if (paymentMode == 1) { // paytm
            Log.d("PAYTM--CHECK--", "000");
            mListener.showDialog("Getting Details", getContext());
            payVia = "paytm";
            fetchUserStatus();
            paytmButton.setChecked(true);
            cashButton.setChecked(false);
        } else { //Cash
            Log.d("PAYTM--CHECK--", "001");
            payVia = "cash";
            paytmContainer.setVisibility(View.GONE);
            paytmBalance.setVisibility(View.GONE);
            paytmButton.setChecked(false);
            cashButton.setChecked(true);
        }
        searchCabs();
    }


    /**
     * Queries the account status at the host's current position. A linked wallet stores the status
     * in HomeScreen.currentStatus and shows the balance; an unlinked one asks the host to start
     * linking with request code 700. A null body also takes the linking path, while an exception,
     * an unsuccessful reply or a failure falls back to cash.
     */
    private void fetchUserStatus() {
        RestClient.getRestService(getActivity())
                .getStatus(mListener.getCurrentLatLng().latitude, mListener.getCurrentLatLng().longitude)
                .enqueue(new Callback<Status>() {
                    @Override
                    public void onResponse(Call<Status> call, Response<Status> response) {
                        if (mListener == null) return;
                        mListener.closeDialog();
                        if (response.isSuccessful()) {
                            try {
                                Status status = response.body();

                                if (status != null && status.getPaytmStatus() != null && status.getPaytmStatus().isPaytmLinked()) {
                                    HomeScreen.currentStatus = status;
                                    showPaytmBalance();
                                } else {
                                    mListener.showPaytmAuth(700);
                                }
                            } catch (Exception e) {
                                paymentMode = 0;
                                updatePaymentMode();
                            }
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
     * Only reached after fetchUserStatus has seen a non-null status whose wallet is linked, so the
     * chained getters here find that status.
     */
    private void showPaytmBalance() {
        paytmContainer.setVisibility(View.VISIBLE);
        paytmBalance.setVisibility(View.VISIBLE);
        // The balance is read from HomeScreen.currentStatus, which fetchUserStatus has just set to
        // the status it fetched, so the booking cards check the same balance. The format shows at
        // most one decimal, so 120.45 shows as 120.5 with the default half-even rounding.
        paytmBalance.setText(getString(R.string.rupee) + new DecimalFormat("####.#").format(HomeScreen.currentStatus.getPaytmStatus().getBalance()));
    }

    /**
     * Both branches build the same request from the address texts, payVia, the time tag and
     * HomeScreen's locations. They differ in passenger count ("4" for rental, "1" otherwise), in
     * the outstation type and in the adapter used. If either location is null, a toast names the
     * missing one, checking pickup first. Any exception while building is logged, and the list
     * keeps its previous adapter.
     */
    private void searchCabs() {
        if (pickup != null && drop != null) {
            if (HomeScreen.rental) {
                LinearLayoutManager layoutManager
                        = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                searchResultsView.setLayoutManager(layoutManager);
                rentalCategory.setVisibility(View.VISIBLE);
                mListener.showDialog("Please wait", getContext());
                try {
                    PrebookRequest prebookRequest = new PrebookRequest();
                    prebookRequest.setStartAddress(pickupLocationText.getText().toString());
                    prebookRequest.setDropAddress(dropLocationText.getText().toString());
                    prebookRequest.setPaymentMethod(payVia);
                    prebookRequest.setTotal_passengers("4");
                    // The 'Z' is a quoted literal, and this formatter keeps the default zone. The
                    // printed text is therefore the shifted instant read in the default zone:
                    // 11:32 local in a +05:30 zone becomes "...T06:02Z".
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
                    // The tag is "H:m" in 24-hour form; "11:32" yields hour 11 and minutes 32, and
                    // a tag without a colon throws into the catch below.
                    String time = String.valueOf(timeText.getTag());
                    int hour = Integer.valueOf(time.split(":")[0]);
                    int minutes = Integer.valueOf(time.split(":")[1]);
                    // Only hour and minute come from the tag; the date part is the one updateDate
                    // last set.
                    pickupTime.set(Calendar.HOUR_OF_DAY, hour);
                    pickupTime.set(Calendar.MINUTE, minutes);
                    // A copy: the zone shift and the switch to UTC leave the shared static
                    // pickupTime in the default zone, so the next search sets local fields again.
                    Calendar calendar = (Calendar) pickupTime.clone();
                    if (isTimeChanged) {
                        // The shift is the default zone's offset at that instant, taken once. With
                        // a +05:30 zone the offset is 19,800,000 ms, so the shift moves the wall
                        // clock back 5 h 30 min.
                        calendar.add(Calendar.MILLISECOND, -1 * TimeZone.getDefault().getOffset(calendar.getTimeInMillis()));
                    } else {
                        calendar.add(Calendar.MILLISECOND, -1 * TimeZone.getDefault().getOffset(calendar.getTimeInMillis()));
                    }
                    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                    prebookRequest.setTripTime(sdf.format(calendar.getTime()));

                    prebookRequest.setFormattedTripTime(timeText.getText().toString() + " on " + dateText.getText().toString());
                    prebookRequest.setPickup(new TWLocation2(HomeScreen.pickupLocation.latitude, HomeScreen.pickupLocation.longitude));
                    prebookRequest.setDestination(new TWLocation2(HomeScreen.dropLocation.latitude, HomeScreen.dropLocation.longitude));

                    // No filters means every vendor category; otherwise the union of each filter's
                    // category list, with duplicates dropped by the set. A filter missing from
                    // availableCategories gives null to addAll, which throws into the catch.
                    HashSet<CabCategoryList> categories = new HashSet<>();
                    if (HomeScreen.selectedFilters.isEmpty()) {
                        categories.addAll(HomeScreen.allVendorList);
                    } else {
                        HashSet<CabCategoryList> temp = new HashSet<>();
                        for (String s : HomeScreen.selectedFilters) {
                            temp.addAll(HomeScreen.availableCategories.get(s));
                        }
                        categories.addAll(temp);
                    }

                    HashMap<String, Vendor> idVendorMap = new HashMap<>();
                    ArrayList<Tariff> tariffs = new ArrayList<>();
                    ArrayList<Packages> packages = new ArrayList<>();
                    // Without filters, a tariff is kept when its category is a key of
                    // availableCategories; with filters, its category must also be one of the
                    // selected filters.
                    for (CabCategoryList c : categories) {
                        if (HomeScreen.selectedFilters.isEmpty()) {
                            for (Tariff t : c.getTariffs()) {
                                if (HomeScreen.availableCategories.containsKey(t.getCategory())) {
                                    tariffs.add(t);
                                }
                            }
                        } else {
                            for (Tariff t : c.getTariffs()) {
                                if (HomeScreen.availableCategories.containsKey(t.getCategory()) && HomeScreen.selectedFilters.contains(t.getCategory())) {
                                    tariffs.add(t);
                                }
                                // Only this filtered path fills packages, taking them from each
                                // tariff of the category; with no filters the adapter receives an
                                // empty package list.
                                ArrayList<Packages> packageArrayList = t.getPackages();
                                for (Packages packages1 : packageArrayList) {
                                    packages.add(packages1);
                                }
                            }
                        }
                        // Keyed by vendor id, so categories that share a vendor leave one entry.
                        idVendorMap.put(c.getVendor().getId(), c.getVendor());
                    }

                    // The set is copied to a list, so the order the adapter sees follows the
                    // HashSet's iteration order.
                    RentalSearchAdapter adapter = new RentalSearchAdapter(
                            new ArrayList<CabCategoryList>(categories), tariffs,
                            idVendorMap, mListener,
                            prebookRequest, outstationType, packages);

                    searchResultsView.setItemAnimator(new DefaultItemAnimator());
                    searchResultsView.setDrawingCacheEnabled(false);
                    searchResultsView.setAdapter(adapter);
                } catch (Exception e) {
                    Log.e("prebook search Error:", "" + e.getMessage());
                    e.printStackTrace();
                }


            } else {
                rentalCategory.setVisibility(View.GONE);
                LinearLayoutManager layoutManager
                        = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                searchResultsView.setLayoutManager(layoutManager);
                mListener.showDialog("Please wait", getContext());
                try {
                    PrebookRequest prebookRequest = new PrebookRequest();
                    prebookRequest.setStartAddress(pickupLocationText.getText().toString());
                    prebookRequest.setDropAddress(dropLocationText.getText().toString());
                    prebookRequest.setPaymentMethod(payVia);
                    prebookRequest.setTotal_passengers("1");
                    // Only outstation searches carry a type; local requests leave it unset.
                    if (outstationType != null)
                        prebookRequest.setOutstationType(outstationType);
                    if (outstationType != null)
                        Log.d("outstation001",outstationType);
                    else
                        Log.d("outstation002","outstationType "+outstationType);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
                    String time = String.valueOf(timeText.getTag());
                    int hour = Integer.valueOf(time.split(":")[0]);
                    int minutes = Integer.valueOf(time.split(":")[1]);
                    pickupTime.set(Calendar.HOUR_OF_DAY, hour);
                    pickupTime.set(Calendar.MINUTE, minutes);
                    Log.d("searchcabs:--" + hour + ":" + minutes + ":" + time, sdf.format(pickupTime.getTime()));
                    Calendar calendar = (Calendar) pickupTime.clone();
                    if (isTimeChanged) {
                        calendar.add(Calendar.MILLISECOND, -1 * TimeZone.getDefault().getOffset(calendar.getTimeInMillis()));
                    } else {
                        calendar.add(Calendar.MILLISECOND, -1 * TimeZone.getDefault().getOffset(calendar.getTimeInMillis()));
                    }
                    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Log.d("searchcabs::" + TimeZone.getDefault().getOffset(calendar.getTimeInMillis()), sdf.format(calendar.getTime()) + ":::" + timeText.getText().toString() + " on " + dateText.getText().toString());
                    // This formats the copy, which carries the shift and the UTC zone applied above.
                    prebookRequest.setTripTime(sdf.format(calendar.getTime()));
                    prebookRequest.setFormattedTripTime(timeText.getText().toString() + " on " + dateText.getText().toString());
                    // A completed build here marks the current booking as a later ride in
                    // HomeScreen's shared flag.
                    HomeScreen.isRideNow = false;
                    prebookRequest.setPickup(new TWLocation2(HomeScreen.pickupLocation.latitude, HomeScreen.pickupLocation.longitude));
                    prebookRequest.setDestination(new TWLocation2(HomeScreen.dropLocation.latitude, HomeScreen.dropLocation.longitude));

                    HashSet<CabCategoryList> categories = new HashSet<>();
                    if (HomeScreen.selectedFilters.isEmpty()) {
                        categories.addAll(HomeScreen.allVendorList);
                    } else {
                        HashSet<CabCategoryList> temp = new HashSet<>();
                        for (String s : HomeScreen.selectedFilters) {
                            temp.addAll(HomeScreen.availableCategories.get(s));
                        }
                        categories.addAll(temp);
                    }

                    // Same tariff rules as the rental branch, without packages.
                    HashMap<String, Vendor> idVendorMap = new HashMap<>();
                    ArrayList<Tariff> tariffs = new ArrayList<>();

                    for (CabCategoryList c : categories) {
                        if (HomeScreen.selectedFilters.isEmpty()) {
                            for (Tariff t : c.getTariffs()) {
                                if (HomeScreen.availableCategories.containsKey(t.getCategory())) {
                                    tariffs.add(t);
                                }
                            }
                        } else {
                            for (Tariff t : c.getTariffs()) {
                                if (HomeScreen.availableCategories.containsKey(t.getCategory()) && HomeScreen.selectedFilters.contains(t.getCategory())) {
                                    tariffs.add(t);
                                }
                         }
                        }
                        idVendorMap.put(c.getVendor().getId(), c.getVendor());
                    }

                    PrebookSearchAdapter adapter = new PrebookSearchAdapter(
                            new ArrayList<CabCategoryList>(categories), tariffs,
                            idVendorMap, mListener,
                            prebookRequest, outstationType);

                    searchResultsView.setItemAnimator(new DefaultItemAnimator());
                    searchResultsView.setDrawingCacheEnabled(false);
                    searchResultsView.setAdapter(adapter);
                } catch (Exception e) {
                    Log.e("prebook search Error:", "" + e.getMessage());
                    e.printStackTrace();
                }
            }
        } else {
            String location = (pickup == null) ? "Pickup " : "Drop ";
            Toast.makeText(getContext(), "Missing " + location + " Location ", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Static so that outside code can refresh the discount line once coupon_message is set. An
     * empty message unchecks the coupon first, so the coupon text is never shown blank. The bonus
     * case only makes the line visible and keeps the text getBonusData wrote.
     */
    public static void updateDiscountUI() {
        Log.d("isisis", "ride4 : " + HomeScreen.isRideNow);
        if (coupon_message.equals("")) {
            coupon.setChecked(false);
        }

        if (coupon.isChecked()) {
            discount.setVisibility(View.VISIBLE);
            discount.setText(coupon_message);
        } else if (bonus.isChecked()) {
            discount.setVisibility(View.VISIBLE);
        } else {
            discount.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the bonus again when the fragment resumes with bonus chosen. After a fresh
     * onCreateView bonus is unchecked, so this runs only when returning to a view where the rider
     * had picked it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (bonus.isChecked()) {
            bonus.setChecked(true);
            coupon.setChecked(false);
            getBonusData();
        }
    }

    /**
     * Offers today, tomorrow and the day after, labelled from the current date. The day after
     * shows its weekday name, for example "Friday" followed by its month and day. The dialog
     * cannot be cancelled, so it closes only through updateDate.
     */
    private void showDateInput() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LinearLayout dateInput = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.date_input, null);

        builder.setView(dateInput);

        View.OnClickListener clickEvent = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDate(v);
            }
        };

        RadioButton today = (RadioButton) dateInput.findViewById(R.id.today);
        RadioButton tomorrow = (RadioButton) dateInput.findViewById(R.id.tomorrow);
        RadioButton nextDay = (RadioButton) dateInput.findViewById(R.id.nextDay);
        // The tab characters are literal text in both patterns and pad the labels.
        SimpleDateFormat datePresent = new SimpleDateFormat("\t\tMMM d");
        SimpleDateFormat dateNextDay = new SimpleDateFormat("EEEE \t\tMMM d");
        Calendar date = Calendar.getInstance();
        today.setText("Today\t\t" + datePresent.format(date.getTime()));
        date.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.setText("Tomorrow\t\t " + datePresent.format(date.getTime()));
        date.add(Calendar.DAY_OF_MONTH, 1);
        nextDay.setText(dateNextDay.format(date.getTime()));

        today.setOnClickListener(clickEvent);
        tomorrow.setOnClickListener(clickEvent);
        nextDay.setOnClickListener(clickEvent);

        builder.setCancelable(false);
        this.dateInput = builder.show();
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Adds 0, 1 or 2 days to today by the clicked button; an unknown id keeps today. Only year,
     * month and day change, so the chosen hour and minute stay in place.
     */
    public void updateDate(View view) {
        Calendar date = Calendar.getInstance();
        // pickupTime is put back in the default zone before its fields are read or set.
        pickupTime.setTimeZone(TimeZone.getDefault());
        switch (view.getId()) {
            case R.id.today:
                break;
            case R.id.tomorrow:
                date.add(Calendar.DAY_OF_MONTH, 1);
                break;
            case R.id.nextDay:
                date.add(Calendar.DAY_OF_MONTH, 2);
                break;
            default:
                break;
        }
        // Year, month and day are copied together, so tomorrow on a month's last day is the 1st
        // of the next month.
        pickupTime.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        // The new text fires the date watcher, which searches again with this date.
        dateText.setText(dateFormat.format(pickupTime.getTime()));
        dateInput.dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener. A response that arrives after onDetach
        // finds mListener null and is dropped.
        if (context instanceof RideLaterFragment2.OnFragmentInteractionListener) {
            mListener = (RideLaterFragment2.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void selectDropLocation(int marker) {

    }

    /**
     * The picked hour and minute go onto pickupTime's chosen date and are checked against now plus
     * the delay. At 10:00 with 90 minutes, 11:20 today is rejected while 11:45 is accepted, and
     * 09:00 passes if tomorrow was chosen. On rejection pickupTime keeps the rejected fields, but
     * the tag does not change, so the next search restores the accepted time from the tag.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar date = Calendar.getInstance();
        pickupTime.setTimeZone(TimeZone.getDefault());
        pickupTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        pickupTime.set(Calendar.MINUTE, minute);
        if (HomeScreen.currentStatus != null) {
            minRideTimeDelay = HomeScreen.currentStatus.getRideLaterMinDelay();
        }
        if (minRideTimeDelay == null) {
            minRideTimeDelay = 90;
        }
        date.add(Calendar.MINUTE, minRideTimeDelay);
        Log.d("Time" + date.getTime(), "---" + pickupTime.getTime());
        if (date.after(pickupTime)) {
            Toast.makeText(getContext(), "Please select pickup time at least " + minRideTimeDelay + " mins ahead", Toast.LENGTH_SHORT).show();
        } else {
            timeText.setText(timeFormat.format(pickupTime.getTime()));
            isTimeChanged = true;
            Log.d("searchcabs:" + hourOfDay + ":" + minute, "1.onTimeSet");
            timeText.setTag(hourOfDay + ":" + minute);
            searchCabs();
        }
    }

    /**
     * Only a toast is shown here; no page change follows.
     */
    @Override
    public void showConfirmCabPage(CabAvailabilityDetails cabAvailabilityDetails) {
        Toast.makeText(getContext(), "Your booking request has been registered. We will notify you shortly.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Hands navigation to the host activity.
     */
    @Override
    public void gotoHome(String homeString) {
        mListener.gotoHome(homeString);
    }

    /**
     * Contract the host activity must fulfil. This fragment uses request code 700 for wallet
     * linking and 701 for adding money, and relies on showDialog and closeDialog to frame its
     * network calls.
     */
    public interface OnFragmentInteractionListener {
        void selectPickupLocation(int marker);

        void selectDropLocation(int marker);

        LatLng getCurrentLatLng();

        void onFragmentInteraction(Uri uri);

        void resumeRide(String bookingId);

        void gotoHome(String homeString);

        void showPaytmAuth(int requestCode);

        void showPaytmPayment(String paymentMode, int requestCode);

        void showDialog(String message, Context cx);

        void closeDialog();

        void showCoupon(ArrayList<Coupon> coupons, boolean isDialogNeeded);
    }
}
