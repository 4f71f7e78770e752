/*
 * Lets a rider set up a booking: pickup and drop, a date and time at least a server-given number
 * of minutes ahead, a rider count, a cab category and cash or wallet payment. onCreateView wires
 * the views and, once a drop point is known, calls getCabList. That method fetches categories on a
 * background task and hands them to showCategoryFilter, which draws one tile per category whose
 * capacity fits the riders. Tapping tiles fills selectedFilters, and searchCabs turns the inputs
 * into a PrebookRequest. Views, pickupTime and the filter maps are static so the static methods
 * can reach them, so onCreateView must run before getCabList.
 */
package com.veldavel.ozonerider;

import android.app.TimePickerDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.veldavel.ozonerider.callbacks.BookCabCallback;
import com.veldavel.ozonerider.err.ErrorLog;
import com.veldavel.ozonerider.models.AllCabsData;
import com.veldavel.ozonerider.models.CabAvailabilityDetails;
import com.veldavel.ozonerider.models.CabCategoryList;
import com.veldavel.ozonerider.models.Packages;
import com.veldavel.ozonerider.models.PrebookLocations;
import com.veldavel.ozonerider.models.PrebookRequest;
import com.veldavel.ozonerider.models.TWLocation2;
import com.veldavel.ozonerider.models.Tariff;
import com.veldavel.ozonerider.models.overview.Status;
import com.veldavel.ozonerider.network.RestClient;
import com.veldavel.ozonerider.storage.SharedPrefs;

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

/**
 * Passes itself as the listener to every TimePickerDialog it opens, so onTimeSet receives each
 * chosen time.
 */
public class RideLaterFragment
        extends Fragment implements TimePickerDialog.OnTimeSetListener, BookCabCallback {

   /**
    * Holds the input rows. It is swapped with searchContainer when a search starts, and back again
    * by the modify link or by an empty category result in getCabList.
    */
   private static LinearLayout searchContainer;
   /**
    * Holds the result list and the summary row. It is static so the static getCabList can hide it
    * when no categories come back.
    */
   private static LinearLayout paramContainer;
   private RecyclerView searchResultsView;

   /**
    * Holds the category names, as the server sends them, toggled in the category grid. It is
    * cleared every time the view is created.
    */
   static HashSet<String> selectedFilters = new HashSet<>();/*Stores the list of selected filters*/
   /**
    * Maps each category that fits the current rider count to the vendors offering a tariff in it.
    * showCategoryFilter clears and rebuilds it, and searchCabs reads it as the set of allowed
    * categories.
    */
   static HashMap<String, ArrayList<CabCategoryList>> availableCategories = new HashMap<>();
   /**
    * Holds the last vendor list given to showCategoryFilter. searchCabs takes every vendor from it
    * when no category is selected.
    */
   private static ArrayList<CabCategoryList> allVendorList;
   /**
    * Shown by showCategoryFilter only when at least one category fits the rider count, and hidden
    * otherwise.
    */
   static Button showCabsButton;

   RadioGroup dateRadioGroup;
   /**
    * Copied from HomeScreen in onCreateView and sent by getCabList. searchCabs checks them for
    * null but reads its coordinates from HomeScreen directly.
    */
   public static LatLng pickup;
   public static LatLng  drop;
   /**
    * A null value means a city ride. The constructor resets it, onCreate reads it from the
    * arguments, and the one-way and round-trip radio listeners overwrite it with string resource
    * values.
    */
   public static String outstationType = null;


   public static int selectedCabImageId = R.mipmap.type_sedan;
   private int selectedCabType = R.mipmap.type_sedan;
   /**
    * Starts at 90 and is overwritten by getCabList from the server status whenever one is present.
    */
   public static Integer rideTimeDelay = 90;
   /**
    * Set just before the category request when outstationType is non-null, and reset to false in
    * onPostExecute. The flag only lives for one request.
    */
   public static boolean is_outstation = false;
   private static ProgressBar fetchCabProgress;
   private static GridLayout cabTypeGrid;
   static LinearLayout cabCategoryFilter;


   private static TextView riderCount;

   /**
    * Saved by onCreateView so that the static methods can show toasts, inflate tiles and load
    * images with Glide.
    */
   private static Context context;

   /**
    * Divider views that are shown and hidden together with the date and time rows.
    */
   private View view1;
   private View view2;

   /*Date Time Picker*/
   private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d");
   /**
    * Shared pickup moment. onTimeSet and updateDate set its parts; searchCabs shifts a copy and
    * moves that to UTC, so this stays in the device zone.
    */
   static Calendar pickupTime = Calendar.getInstance();
   /**
    * Produces a 12-hour display with an AM/PM marker. The 24-hour value searchCabs needs is kept
    * apart, in the tag of timeText.
    */
   static SimpleDateFormat timeFormat = new SimpleDateFormat("hh : mm a");

   private TextView timeText;
   private LinearLayout timeLayout;

   private TextView dateText;
   private LinearLayout dateLayout;
   public static TextView pickupLocationText;
   public static TextView dropLocationText;
   /**
    * Minutes a pickup must lie ahead of now. It comes from the server status when one exists, and
    * falls back to 90 when it is still null.
    */
   Integer minRideTimeDelay = null;

   /**
    * The dialog created by showDateInput. updateDate dismisses it, so updateDate must only run
    * from that dialog's buttons.
    */
   AlertDialog dateInput;
   private LinearLayout paytmContainer;
   private TextView paytmBalance;

   private OnFragmentInteractionListener mListener;

   /**
    * The last category response. It is null after a failed request, and the rider buttons rebuild
    * the tiles from it only when it is non-null.
    */
   public static AllCabsData allCabsData;
   /**
    * 0 stands for cash and 1 for the wallet. It is read when the request's payment method is
    * filled in and is persisted by updatePaymentMode.
    */
   public static int paymentMode;

   /**
    * Keys under which newInstance stores the arguments that onCreate reads back.
    */
   private static final String ARG_PICKUP_ADDRESS = "param1";
   private static final String ARG_DROP_ADDRESS = "param2";
   private static final String ARG_OUTSTATION_TYPE = "param3";

   private String pickupAddress;
   private String dropAddress;

   public RideLaterFragment() {
      // Resets the static trip type so that a value left by an earlier instance cannot leak into a
      // city ride before onCreate reads the arguments.
      outstationType = null;
   }
   /**
    * pickupAddress and dropAddress are the address texts. prebookType is the outstation trip type
    * and stays null for a city ride.
    */
   public static RideLaterFragment newInstance(String pickupAddress, String dropAddress, String prebookType) {
      RideLaterFragment fragment = new RideLaterFragment();
      Bundle            args     = new Bundle();
      args.putString(ARG_PICKUP_ADDRESS, pickupAddress);
      args.putString(ARG_DROP_ADDRESS, dropAddress);
      args.putString(ARG_OUTSTATION_TYPE, prebookType);
      fragment.setArguments(args);
      return fragment;
   }
                                                             @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Without arguments both addresses stay null and outstationType keeps the null set by the
      // constructor.
      if (getArguments() != null) {
         pickupAddress = getArguments().getString(ARG_PICKUP_ADDRESS);
         dropAddress = getArguments().getString(ARG_DROP_ADDRESS);
         outstationType = getArguments().getString(ARG_OUTSTATION_TYPE);
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater,
                            ViewGroup container,
                            Bundle savedInstanceState) {
      // Inflate the layout for this fragment
      LinearLayout rootView= (LinearLayout) inflater.inflate(R.layout.fragment_ride_later,
                                                             container,
                                                             false);
      // Must be stored before any static helper runs, because getCabList below may call into
      // showCategoryFilter, which inflates tiles with it.
      context = getContext();

      paramContainer = (LinearLayout) rootView.findViewById(R.id.paramContainer);
      searchContainer = (LinearLayout) rootView.findViewById(R.id.searchResultContainer);

      // These labels sit in the result summary and are refreshed from the input fields each time a
      // search starts.
      final TextView dateText2 = (TextView) searchContainer.findViewById(R.id.dateText2);
      final TextView timeText2 = (TextView) searchContainer.findViewById(R.id.timeText2);
      TextView modify = (TextView) searchContainer.findViewById(R.id.modify);

      showCabsButton = (Button) rootView.findViewById(R.id.showCabsButton);
      searchResultsView = (RecyclerView) rootView.findViewById(R.id.searchResultsView);

      // Copies the chosen date and time into the summary and hides the date and time rows for an
      // immediate ride before running the search, so the summary always matches what searchCabs
      // reads.
      showCabsButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            dateText2.setText(RideLaterFragment.this.dateText.getText().toString() + ", ");
            timeText2.setText(RideLaterFragment.this.timeText.getText().toString());
            if (HomeScreen.isRideNow) {
               dateLayout.setVisibility(LinearLayout.GONE);
               timeLayout.setVisibility(LinearLayout.GONE);
               dateText2.setVisibility(LinearLayout.GONE);
               timeText2.setVisibility(LinearLayout.GONE);
               view1.setVisibility(LinearLayout.GONE);
               view2.setVisibility(LinearLayout.GONE);
            } else {
               dateLayout.setVisibility(LinearLayout.VISIBLE);
               timeLayout.setVisibility(LinearLayout.VISIBLE);
               dateText2.setVisibility(LinearLayout.VISIBLE);
               timeText2.setVisibility(LinearLayout.VISIBLE);
               view1.setVisibility(LinearLayout.VISIBLE);
               view2.setVisibility(LinearLayout.VISIBLE);
            }
            searchCabs();
         }
      });

      // Returns from the results to the input rows. It re-applies the immediate-ride visibility
      // because HomeScreen.isRideNow may have changed.
      modify.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            paramContainer.setVisibility(LinearLayout.VISIBLE);
            if (HomeScreen.isRideNow) {
               dateLayout.setVisibility(LinearLayout.GONE);
               timeLayout.setVisibility(LinearLayout.GONE);
               view1.setVisibility(LinearLayout.GONE);
               view2.setVisibility(LinearLayout.GONE);
            } else {
               dateLayout.setVisibility(LinearLayout.VISIBLE);
               timeLayout.setVisibility(LinearLayout.VISIBLE);
               view1.setVisibility(LinearLayout.VISIBLE);
               view2.setVisibility(LinearLayout.VISIBLE);
            }
            searchContainer.setVisibility(LinearLayout.GONE);
         }
      });


      // The trip-type radios appear only for outstation rides. The listeners are attached before
      // setChecked, so the initial check fires them and rewrites outstationType with the resource
      // string. Any non-null value other than the one-way string therefore becomes the round-trip
      // string.
      if (outstationType!=null) {
         LinearLayout outstationContainer = (LinearLayout) rootView.findViewById(R.id.outstationContainer);

         RadioButton oneway = (RadioButton) outstationContainer.findViewById(R.id.oneway);
         RadioButton roundTrip = (RadioButton) outstationContainer.findViewById(R.id.roundtrip);

         oneway.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               if (isChecked) {
                  outstationType = getString(R.string.oneway);
               }
            }
         });

         roundTrip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               if (isChecked) {
                  outstationType = getString(R.string.roundtrip);

               }
            }
         });


         if (outstationType.equals(getString(R.string.oneway))) {
            oneway.setChecked(true);
         } else {
            roundTrip.setChecked(true);
         }
         outstationContainer.setVisibility(LinearLayout.VISIBLE);
      }


      pickupLocationText = (TextView) rootView.findViewById(R.id.pickupLocationText);
      dropLocationText = (TextView) rootView.findViewById(R.id.dropLocationText);

      timeLayout = (LinearLayout) rootView.findViewById(R.id.timeLayout);
      view1 = rootView.findViewById(R.id.view1);
      view2 = rootView.findViewById(R.id.view2);
      timeText = (TextView) rootView.findViewById(R.id.timeText);

      // Reads the server minimum when a status is already cached, so the default time below
      // respects it.
      if (HomeScreen.currentStatus!=null)
         minRideTimeDelay = HomeScreen.currentStatus.getRideLaterMinDelay();

      if (minRideTimeDelay==null){
         minRideTimeDelay = 90;
      }


      // Starts the picker at now plus the minimum delay plus three minutes, so accepting the
      // default passes the check in onTimeSet. With a delay of 90 at 10:00, the dialog opens at
      // 11:33. The picker has only hour and minute; the date comes from pickupTime.
      timeText.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            TimePickerDialog timePickerDialog;
            Calendar         c     = Calendar.getInstance();
            pickupTime.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
            pickupTime.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
            pickupTime.setTimeZone(TimeZone.getDefault());
            c.add(Calendar.MINUTE, minRideTimeDelay + 3);
            int hour   = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            timePickerDialog = new TimePickerDialog(getActivity(),
                                                    RideLaterFragment.this,
                                                    hour,
                                                    minute,
                                                    false);
            timePickerDialog.setTitle("Select Time");
            timePickerDialog.show();
         }
      });

      // This uses the same logic as the time text but with a 1-minute margin instead of 3. It also
      // sets pickupTime's hour and minute to now before the user confirms anything.
      timeLayout.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            TimePickerDialog timePickerDialog;
            Calendar         c     = Calendar.getInstance();
            pickupTime.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
            pickupTime.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
            pickupTime.setTimeZone(TimeZone.getDefault());
            c.add(Calendar.MINUTE, minRideTimeDelay + 1);
            int hour   = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            timePickerDialog = new TimePickerDialog(getActivity(),
                                                    RideLaterFragment.this,
                                                    hour,
                                                    minute,
                                                    false);
            timePickerDialog.setTitle("Select Time");
            timePickerDialog.show();
         }
      });


      // The date row opens a three-choice dialog; updateDate applies the choice.
      dateText = ((TextView) rootView.findViewById(R.id.dateText));
      dateLayout = ((LinearLayout) rootView.findViewById(R.id.dateLayout));
      dateLayout.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            showDateInput();
         }
      });



      // An immediate ride has no date or time to choose, so those rows and their dividers are
      // hidden.
      if (HomeScreen.isRideNow) {
         dateLayout.setVisibility(LinearLayout.GONE);
         timeLayout.setVisibility(LinearLayout.GONE);
         view1.setVisibility(LinearLayout.GONE);
         view2.setVisibility(LinearLayout.GONE);
      }
      else
      {
         dateLayout.setVisibility(LinearLayout.VISIBLE);
         timeLayout.setVisibility(LinearLayout.VISIBLE);
         view1.setVisibility(LinearLayout.VISIBLE);
         view2.setVisibility(LinearLayout.VISIBLE);
      }
      // The coordinates come from HomeScreen, while the labels come from the arguments given to
      // newInstance.
      pickup = HomeScreen.pickupLocation;
      drop = HomeScreen.dropLocation;
      pickupLocationText.setText(pickupAddress);
      dropLocationText.setText(dropAddress);

      pickupLocationText.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
         }
      });

      dropLocationText.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
         }
      });

      // The rider count is kept between 1 and 12. Each change rebuilds the tiles, because a
      // category is shown only when its capacity is at least the count.
      Button incRiderButton = (Button) rootView.findViewById(R.id.incRider);
      Button decRiderButton = (Button) rootView.findViewById(R.id.decRider);

      riderCount = (TextView) rootView.findViewById(R.id.riderCount);

      incRiderButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Parses the label text, so the layout must start it with a number. From 12 the
            // increment leaves 12; from 4 it gives 5.
            int rider = Integer.parseInt(riderCount.getText().toString());
            rider = (rider<12)?rider+1:rider+0;
            riderCount.setText(String.valueOf(rider));

            if (allCabsData!=null)
               showCategoryFilter(allCabsData.getCabList());
         }
      });

      decRiderButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // From 1 the decrement leaves 1, so the count never drops below one rider.
            int rider = Integer.parseInt(riderCount.getText().toString());
            rider = (rider>1)?rider-1:rider-0;
            riderCount.setText(String.valueOf(rider));

            if (allCabsData!=null)
               showCategoryFilter(allCabsData.getCabList());
         }
      });


      // Sets the default pickup to now plus the delay plus two minutes. At 10:00 with a delay of
      // 90, this gives 11:32, a label of "11 : 32 AM" and a tag of "11:32". The tag is not
      // zero-padded, so 09:05 is stored as "9:5".
      pickupTime = Calendar.getInstance();
      pickupTime.setTimeZone(TimeZone.getDefault());
      pickupTime.add(Calendar.MINUTE, minRideTimeDelay + 2);


      timeText.setText(timeFormat.format(pickupTime.getTime()));
      timeText.setTag(pickupTime.get(Calendar.HOUR_OF_DAY) + ":" + pickupTime.get(Calendar.MINUTE));
      dateText.setText(dateFormat.format(pickupTime.getTime()));

      cabCategoryFilter = (LinearLayout) rootView.findViewById(R.id.categoryFilter);

      fetchCabProgress = (ProgressBar) rootView.findViewById(R.id.fetchCabListProgress);
      cabTypeGrid = (GridLayout) rootView.findViewById(R.id.cabTypeGrid);

      // Without a drop point, no categories are fetched and the drop field gets a red border. With
      // one, getCabList starts at once.
      if (drop==null) {
         selectDropLocation(1015);
         dropLocationText.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(),
                                                                          R.drawable.red_border));
      } else {
         getCabList();
      }

      if (selectedFilters!=null) {
         selectedFilters.clear();
      }

      paytmContainer = (LinearLayout) rootView.findViewById(R.id.paytmContainer);
      paytmBalance = (TextView) rootView.findViewById(R.id.paytmBalance);

      final Button addMoney = (Button) rootView.findViewById(R.id.addMoney);

      // Asks the host to open the add-money flow with request code 704.
      addMoney.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            mListener.showPaytmPayment("paytm_add", 704);
         }
      });

      // Both payment radios set paymentMode and then call updatePaymentMode, which persists the
      // choice.
      final RadioButton cash = (RadioButton) rootView.findViewById(R.id.cashButton);
      cash.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            paymentMode = 0;
            updatePaymentMode();
         }
      });

      final RadioButton paytm = (RadioButton) rootView.findViewById(R.id.paytmButton);
         paytm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               paymentMode = 1;
               updatePaymentMode();
            }
         });

      /*Restore the last used payment mode*/
      String lastpaymentmethod = SharedPrefs.getInstance(getContext()).getPaymentMode();

      // callOnClick runs the listener as well as checking the button. The stored mode is therefore
      // written back, and for the wallet the status check and balance display run at once.
      if (lastpaymentmethod.equals("paytm")) {
         paytm.setChecked(true);
         paytm.callOnClick();}
      else {
         cash.setChecked(true);
         cash.callOnClick();
      }

      return rootView;
   }

   /**
    * Requires onCreateView to have assigned the static views first. It hides the filter and shows
    * progress, then sends pickup, drop, vendor id and start time from a background task. The
    * result is handled on the main thread in onPostExecute.
    */
   public static void getCabList() {
      cabCategoryFilter.setVisibility(View.GONE);
      fetchCabProgress.setVisibility(View.VISIBLE);
      if (HomeScreen.currentStatus!=null)
         rideTimeDelay = HomeScreen.currentStatus.getRideLaterMinDelay();

      // Here the Z is a real zone field, giving the numeric offset of pickupTime's zone.
      // searchCabs instead writes a literal letter.
      SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");

      final String startTime = df.format(pickupTime.getTime());

      if (outstationType != null) {
         is_outstation = true;
      }
      // The serial executor runs these tasks one after another, so a second fetch waits until the
      // first has finished.
      new AsyncTask<Void, Double, AllCabsData>() {
         @Override
         protected AllCabsData doInBackground(Void... voids) {
            try {
               // Rental requests send "rental" as the last argument; all other requests send null.
               // Only a successful HTTP status returns the body. An error status or any thrown
               // exception leaves the result null.
               if (HomeScreen.rental) {
                  Response<AllCabsData> allCabsData =
                          RestClient.getRestService(context).getAllCabCategories(new PrebookLocations(pickup,
                                                                                                      drop,
                                                                                                      HomeScreen.currentVendorId,
                                                                                                      startTime,
                                                                                                      is_outstation,
                                                                                                      "rental"))
                                  .execute();
                  if (allCabsData.isSuccessful()) {
                     return allCabsData.body();
                  }
               } else {
                  Response<AllCabsData> allCabsData =
                          RestClient.getRestService(context).getAllCabCategories(new PrebookLocations(pickup,
                                                                                                      drop,
                                                                                                      HomeScreen.currentVendorId,
                                                                                                      startTime,
                                                                                                      is_outstation,
                                                                                                      null))
                                  .execute();
                  if (allCabsData.isSuccessful()) {
                     return allCabsData.body();
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
            return null;
         }

         @Override
         protected void onPostExecute(AllCabsData data) {
            super.onPostExecute(data);
            // A null result, a null list or an empty list reaches the last branch. That branch
            // reports no advance booking and returns to the input rows. A non-empty list builds
            // the tiles.
            allCabsData = data;
            is_outstation = false;
            if (allCabsData!=null&&allCabsData.getCabList()!=null&&allCabsData.getCabList().size()>0) {
               showCategoryFilter(allCabsData.getCabList());
               showCabsButton.setVisibility(View.VISIBLE);
            } else if (allCabsData!=null&&allCabsData.getCabList()!=null&&allCabsData.getCabList().size()!=0) {
               Toast.makeText(context,
                              "Failed to get Cab Categories",
                              Toast.LENGTH_SHORT).show();

               fetchCabProgress.setVisibility(View.GONE);

            } else {
               Toast.makeText(context,
                              "Sorry, we do not have advance booking for cabs in selected region",
                              Toast.LENGTH_SHORT).show();
               fetchCabProgress.setVisibility(View.GONE);
               paramContainer.setVisibility(LinearLayout.VISIBLE);
               searchContainer.setVisibility(LinearLayout.GONE);
            }
         }
      }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
   }

   /**
    * With the wallet, a wait dialog opens and the status check decides between showing the balance
    * and asking to link. With cash, the balance row is hidden. Either way the choice is saved for
    * the next visit.
    */
   public void updatePaymentMode() {
      if (paymentMode==1) {
         mListener.showDialog(getString(R.string.getting_paytm_status), getContext());
         fetchUserStatus();
         SharedPrefs.getInstance(getContext()).setPaymentMode("paytm");
      } else {
         paytmContainer.setVisibility(View.GONE);
         SharedPrefs.getInstance(getContext()).setPaymentMode("cash");
      }
   }

   /**
    * Sends the host's current coordinates and handles the reply on the main thread. A linked
    * wallet shows its balance, and an unlinked one asks the host to link it with request code 700.
    * Any failure falls back to cash through updatePaymentMode, which does not call back here
    * because the mode is then 0.
    */
   private void fetchUserStatus() {
      Call<Status> callStatus = RestClient.getRestService(getActivity()).getStatus(mListener.getCurrentLatLng().latitude,
                                                                                   mListener.getCurrentLatLng().longitude);
      callStatus.enqueue(new Callback<Status>() {
         @Override
         public void onResponse(Call<Status> call, Response<Status> response) {
            // The reply can arrive after onDetach has cleared the listener, so nothing is touched
            // then.
            if (mListener == null) return;
            mListener.closeDialog();
            if (response.isSuccessful()) {
               try {
                  // Replaces the shared status, which also supplies the minimum ride delay read in
                  // getCabList and onTimeSet.
                  HomeScreen.currentStatus = response.body();
                  if (HomeScreen.currentStatus!=null&&HomeScreen.currentStatus.getPaytmStatus()!=null&&HomeScreen.currentStatus.getPaytmStatus()
                          .isPaytmLinked()) {
                     showPaytmBalance();
                  } else {
                     mListener.showPaytmAuth(700);
                  }
               } catch (Exception e) {
                  ErrorLog.add(ErrorLog.SEVERE, getString(R.string.log_status), e);
               }
            } else {
               ErrorLog.add(ErrorLog.SEVERE, getString(R.string.log_status), "" + response.message());
               Toast.makeText(getContext(), getString(R.string.paytm_check_failed), Toast.LENGTH_SHORT).show();
               paymentMode = 0;
               updatePaymentMode();
            }
         }

         @Override
         public void onFailure(Call<Status> call, Throwable e) {
            if (mListener == null) return;
            mListener.closeDialog();
            ErrorLog.add(ErrorLog.SEVERE, getString(R.string.log_status), new Exception(e));
            Toast.makeText(getContext(), getString(R.string.paytm_check_failed), Toast.LENGTH_SHORT).show();
            paymentMode = 0;
            updatePaymentMode();
         }
      });
   }

   /**
    * Re-applies the immediate-ride visibility on return, since HomeScreen.isRideNow may have
    * changed while the fragment was paused.
    */
   @Override
   public void onResume() {
      super.onResume();
      if (HomeScreen.isRideNow) {
         dateLayout.setVisibility(LinearLayout.GONE);
         timeLayout.setVisibility(LinearLayout.GONE);
         view1.setVisibility(LinearLayout.GONE);
         view2.setVisibility(LinearLayout.GONE);
      } else {

         dateLayout.setVisibility(LinearLayout.VISIBLE);
         timeLayout.setVisibility(LinearLayout.VISIBLE);
         view1.setVisibility(LinearLayout.VISIBLE);
         view2.setVisibility(LinearLayout.VISIBLE);
      }
   }

   /**
    * Walks every tariff of every vendor and looks up the capacity of its category. The first
    * fitting tariff of a category creates a tile and a vendor list, and later ones add their
    * vendor to it. With capacities sedan 4 and suv 6, and vendor A offering sedan while B offers
    * sedan and suv: three riders give sedan [A, B] and suv [B], while five riders give only suv
    * [B].
    */
   private static void showCategoryFilter(ArrayList<CabCategoryList> allVendorList) {
      RideLaterFragment.allVendorList = allVendorList;

      availableCategories.clear();
      cabTypeGrid.removeAllViews();

      for (CabCategoryList vendor : allVendorList) {
         if (vendor.getTariffs()!=null) {
            for (Tariff cab : vendor.getTariffs()) {

               try {
                  // A category with no capacity entry, or a non-numeric rider count, throws here.
                  // The catch below skips just that tariff.
                  boolean shouldShow = (allCabsData.getCapacities().get(cab.getCategory())
                          .getAsInt()>=Integer.valueOf(riderCount.getText().toString()));
                  if (shouldShow && !availableCategories.containsKey(cab.getCategory())) {
                     ArrayList<CabCategoryList> list = new ArrayList<>();
                     list.add(vendor);
                     availableCategories.put(cab.getCategory(), list);

                     LinearLayout imageWrapper =
                             (LinearLayout) LayoutInflater.from(context).inflate(R.layout.cab_category_item, null);
                     TextView label = (TextView) imageWrapper.findViewById(R.id.label);
                     ImageView icon = (ImageView) imageWrapper.findViewById(R.id.icon);

                     try {
                        // Shows the placeholder until the image loads. If the call itself throws,
                        // the same drawable is set directly.
                        Glide.with(context).load(cab.getImageUrl()).asBitmap()
                                .placeholder(R.drawable.monouberx)
                                .into(icon);
                     } catch (Exception e) {
                        ErrorLog.add(ErrorLog.WARNING, "icon", e);
                        icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.monouberx));
                     }
                     label.setText(cab.getCategory().toUpperCase());

                     // The tag holds the tile's selected state. Each tap flips it and adds or
                     // removes the category in selectedFilters.
                     imageWrapper.setTag(false);
                     imageWrapper.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                           LinearLayout ll    = (LinearLayout) v;
                           TextView     label = (TextView) ll.findViewById(R.id.label);
                           boolean      value = !(boolean) v.getTag();
                           if (!value) {
                              ll.setBackground(null);
                              label.setTextColor(ContextCompat.getColor(context, android.R.color.black));
                              // Filters are stored as the tariff's category, the key of
                              // availableCategories, not as the upper-cased label.
                              selectedFilters.remove(cab.getCategory());
                           } else {
                              // A selected tile gets a dark blue background. The label stays black
                              // in both states.
                              ll.setBackground(ContextCompat.getDrawable(context, R.color.dark_blue));
                              label.setTextColor(ContextCompat.getColor(context, android.R.color.black));
                              selectedFilters.add(cab.getCategory());
                           }
                           v.setTag(value);
                        }
                     });

                     // Every tile is placed in row 1 with an undefined column, so the grid lays
                     // the tiles side by side in that row.
                     GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                     params.setGravity(Gravity.CENTER);
                     params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.CENTER);
                     params.rowSpec = GridLayout.spec(1, GridLayout.CENTER);
                     imageWrapper.setLayoutParams(params);
                     cabTypeGrid.addView(imageWrapper);
                  } else if (shouldShow) {
                     ArrayList<CabCategoryList> list = availableCategories.get(cab.getCategory());
                     list.add(vendor);
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }
      }

      // Warns when the vendor list itself is empty. A non-empty list with no fitting category
      // shows no warning, but hides the button below.
      if (allVendorList.size()>0) {
         cabCategoryFilter.setVisibility(View.VISIBLE);
      } else {
         Toast.makeText(context,
                        "Failed to get Cab Categories",
                        Toast.LENGTH_SHORT).show();
      }

      if (availableCategories.size()>0) {
         showCabsButton.setVisibility(View.VISIBLE);
      } else {
         showCabsButton.setVisibility(View.GONE);
      }
      cabTypeGrid.requestLayout();

      // The progress bar is hidden here on success; the failure branches in getCabList hide it
      // themselves.
      fetchCabProgress.setVisibility(View.GONE);
   }

   class CabTypeSelectionListener
           implements View.OnClickListener {

      @Override
      public void onClick(View v) {
         LinearLayout ll          = (LinearLayout) v;
         ll.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.actionbar));
         ((TextView) ll.getChildAt(1)).setTextColor(ContextCompat.getColor(getContext(), R.color.offwhite));
      }

   }

   private void setPaymentMethod() {
      String lastpaymentmethod = SharedPrefs.getInstance(getContext()).getPaymentMode();

      if (lastpaymentmethod.equals("paytm")) {
         paymentMode = 1;
      } else {
         paymentMode = 0;
      }
      switch (paymentMode) {
         case 0:
            paymentMode = 1;
            updatePaymentMode();
            break;
         case 1:
            paymentMode = 0;
            updatePaymentMode();
            break;
      }
   }

   /**
    * Requires both points. Rental and immediate rides need at least one selected category; a
    * scheduled ride accepts none and then uses every available category. Each branch swaps to the
    * result panel and shows a wait dialog. It then fills a PrebookRequest and collects the chosen
    * vendors and tariffs. Any exception while building is logged and caught.
    */
   private void searchCabs() {
      Log.d("searchCabs", "reached");


      if (pickup != null && drop != null) {
         if (HomeScreen.rental) {
            if (selectedFilters.isEmpty()) {
               Toast.makeText(getContext(), "Please Select a category", Toast.LENGTH_SHORT).show();
            } else {
               paramContainer.setVisibility(View.GONE);
               searchContainer.setVisibility(View.VISIBLE);

               LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                                                                           LinearLayoutManager.VERTICAL,
                                                                           false);
               searchResultsView.setLayoutManager(layoutManager);

               mListener.showDialog("Please wait", getContext());

               try {
                  final PrebookRequest prebookRequest = new PrebookRequest();

                  // Coordinates come from HomeScreen rather than this fragment's pickup and drop
                  // fields, and the addresses come from the visible labels.
                  TWLocation2 pick = new TWLocation2(HomeScreen.pickupLocation.latitude,
                                                     HomeScreen.pickupLocation.longitude);
                  prebookRequest.setPickup(pick);

                  TWLocation2 dest = new TWLocation2(HomeScreen.dropLocation.latitude,
                                                     HomeScreen.dropLocation.longitude);
                  prebookRequest.setDestination(dest);

                  prebookRequest.setStartAddress(pickupLocationText.getText().toString());
                  prebookRequest.setDropAddress(dropLocationText.getText().toString());

                  prebookRequest.setPaymentMethod(paymentMode==1?"paytm":"cash");
                  prebookRequest.setTotal_passengers(RideLaterFragment.riderCount.getText().toString());

                  // The trailing Z is quoted, so it is printed as a letter and no offset is
                  // written.
                  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");

                  /*Time*/
                  String time      = String.valueOf(timeText.getTag());

                  String[]    times     = time.split(":");
                  int H = Integer.valueOf(times[0]);
                  int m = Integer.valueOf(times[1]);
                  pickupTime.set(Calendar.HOUR_OF_DAY, H);
                  pickupTime.set(Calendar.MINUTE, m);
                  // Subtracts the device zone offset from the instant of a copy before the copy is
                  // switched to UTC. With an offset of +5:30 (19,800,000 ms), a local 14:30 pickup
                  // moves back 5 h 30 min. The 'Z' in the pattern is a literal letter, not a zone
                  // field.
                  Calendar calendar = (Calendar) pickupTime.clone();
                  calendar.add(Calendar.MILLISECOND,
                               TimeZone.getDefault().getOffset(calendar.getTimeInMillis()) * (-1));
                  calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

                  prebookRequest.setTripTime(sdf.format(calendar.getTime()));
                  prebookRequest.setFormattedTripTime(timeText.getText().toString() + " on " +
                                                              RideLaterFragment.this.dateText.getText().toString());

                  // Joins the vendor lists of each selected category into a set, so a vendor
                  // listed under several categories appears once.
                  HashSet<CabCategoryList> vendorList = new HashSet<>();

                  if (selectedFilters.isEmpty()) {
                     vendorList.addAll(allVendorList);
                  } else {
                     HashSet<CabCategoryList> vendors = new HashSet<>();
                     for (String filter : selectedFilters) {
                        // Every filter is a key in availableCategories, as the tile stored it.
                        vendors.addAll(availableCategories.get(filter));
                     }
                     vendorList.addAll(vendors);
                  }

                  // vMap keys each chosen vendor by id. tariffList takes the tariffs that fit the
                  // rider count and, when any filter is set, also match one.
                  final HashMap<Object, Object>   vMap         = new HashMap<>();
                  final ArrayList<Tariff>         tariffList      = new ArrayList<>();
                  final ArrayList<Packages>   allPackageList = new ArrayList<>();

                  for (CabCategoryList vendor : vendorList) {
                     if (selectedFilters.isEmpty()) {
                        for (Tariff cab : vendor.getTariffs()) {
                           if (availableCategories.containsKey(cab.getCategory())) {
                              tariffList.add(cab);
                           }
                        }
                     } else {
                        for (Tariff cab : vendor.getTariffs()) {
                           if (availableCategories.containsKey(cab.getCategory())) {
                              if (selectedFilters.contains(cab.getCategory())) {
                                 tariffList.add(cab);
                             }
                           }
                           // In the rental branch, packages are gathered from every tariff of a
                           // chosen vendor, whether or not its category matched a filter.
                           for (Packages packages : cab.getPackages()) {
                              allPackageList.add(packages);
                           }
                        }
                     }
                     vMap.put(vendor.getVendor().getId(), vendor.getVendor());
                  }



               } catch (Exception e) {
                  Log.e("prebook search Error:", e.getMessage() + "");
                  e.printStackTrace();
               }
            }
         }

         else if( HomeScreen.isRideNow ) {
               if (selectedFilters.isEmpty()) {
               Toast.makeText(getContext(), "Please Select a category", Toast.LENGTH_SHORT).show();
            } else {
               paramContainer.setVisibility(View.GONE);
               searchContainer.setVisibility(View.VISIBLE);

               LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                                                                           LinearLayoutManager.VERTICAL,
                                                                           false);
               searchResultsView.setLayoutManager(layoutManager);

               mListener.showDialog("Please wait", getContext());

               try {
                  final PrebookRequest prebookRequest = new PrebookRequest();

                  TWLocation2 pick = new TWLocation2(HomeScreen.pickupLocation.latitude,
                                                     HomeScreen.pickupLocation.longitude);
                  prebookRequest.setPickup(pick);

                  TWLocation2 dest = new TWLocation2(HomeScreen.dropLocation.latitude,
                                                     HomeScreen.dropLocation.longitude);
                  prebookRequest.setDestination(dest);

                  prebookRequest.setStartAddress(pickupLocationText.getText().toString());
                  prebookRequest.setDropAddress(dropLocationText.getText().toString());

                  prebookRequest.setPaymentMethod(paymentMode==1?"paytm":"cash");
                  prebookRequest.setTotal_passengers(RideLaterFragment.riderCount.getText().toString());


                  HashSet<CabCategoryList> vendorList = new HashSet<>();

                  if (selectedFilters.isEmpty()) {
                     vendorList.addAll(allVendorList);
                  } else {
                     HashSet<CabCategoryList> vendors = new HashSet<>();
                     for (String filter : selectedFilters) {
                        vendors.addAll(availableCategories.get(filter));
                     }
                     vendorList.addAll(vendors);
                  }




                  final HashMap<Object, Object>   vMap         = new HashMap<>();
                  final ArrayList<Tariff>         tariffList      = new ArrayList<>();

                  for (CabCategoryList vendor : vendorList) {
                     if (selectedFilters.isEmpty()) {
                        for (Tariff cab : vendor.getTariffs()) {
                           if (availableCategories.containsKey(cab.getCategory())) {
                              tariffList.add(cab);
                           }
                        }
                     } else {
                        for (Tariff cab : vendor.getTariffs()) {
                           if (availableCategories.containsKey(cab.getCategory())) {
                              if (selectedFilters.contains(cab.getCategory())) {
                                 tariffList.add(cab);
                              }
                           }
                        }
                     }
                     vMap.put(vendor.getVendor().getId(), vendor.getVendor());
                  }



               } catch (Exception e) {
                  Log.e("prebook search Error:", e.getMessage() + "");
                  e.printStackTrace();
               }
            }

         }
         else {

               paramContainer.setVisibility(View.GONE);
               searchContainer.setVisibility(View.VISIBLE);

               LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                                                                           LinearLayoutManager.VERTICAL,
                                                                           false);
               searchResultsView.setLayoutManager(layoutManager);

               mListener.showDialog("Please wait", getContext());

               try {
                  final PrebookRequest prebookRequest = new PrebookRequest();

                  TWLocation2 pick = new TWLocation2(HomeScreen.pickupLocation.latitude,
                                                     HomeScreen.pickupLocation.longitude);
                  prebookRequest.setPickup(pick);

                  TWLocation2 dest = new TWLocation2(HomeScreen.dropLocation.latitude,
                                                     HomeScreen.dropLocation.longitude);
                  prebookRequest.setDestination(dest);

                  prebookRequest.setStartAddress(pickupLocationText.getText().toString());
                  prebookRequest.setDropAddress(dropLocationText.getText().toString());

                  prebookRequest.setPaymentMethod(paymentMode==1?"paytm":"cash");

                  prebookRequest.setTotal_passengers(RideLaterFragment.riderCount.getText().toString());

                  if (outstationType != null) {
                     prebookRequest.setOutstationType(outstationType);
                  }
                  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");

                  /*Time*/
                  String time      = String.valueOf(timeText.getTag());

                  String[]    times     = time.split(":");
                  int H = Integer.valueOf(times[0]);
                  int m = Integer.valueOf(times[1]);
                  pickupTime.set(Calendar.HOUR_OF_DAY, H);
                  pickupTime.set(Calendar.MINUTE, m);
                  Calendar calendar = (Calendar) pickupTime.clone();
                  calendar.add(Calendar.MILLISECOND,
                               TimeZone.getDefault().getOffset(calendar.getTimeInMillis()) * (-1));
                  calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

                  prebookRequest.setTripTime(sdf.format(calendar.getTime()));
                  prebookRequest.setFormattedTripTime(timeText.getText().toString() + " on " +
                                                              RideLaterFragment.this.dateText.getText().toString());

                  HashSet<CabCategoryList> vendorList = new HashSet<>();

                  if (selectedFilters.isEmpty()) {
                     vendorList.addAll(allVendorList);
                  } else {
                     HashSet<CabCategoryList> vendors = new HashSet<>();
                     for (String filter : selectedFilters) {
                        vendors.addAll(availableCategories.get(filter));
                     }
                     vendorList.addAll(vendors);
                  }




                  final HashMap<Object, Object>   vMap         = new HashMap<>();
                  final ArrayList<Tariff>         tariffList      = new ArrayList<>();

                  for (CabCategoryList vendor : vendorList) {
                     if (selectedFilters.isEmpty()) {
                        for (Tariff cab : vendor.getTariffs()) {
                           if (availableCategories.containsKey(cab.getCategory())) {
                              tariffList.add(cab);
                           }
                        }
                     } else {
                        for (Tariff cab : vendor.getTariffs()) {
                           if (availableCategories.containsKey(cab.getCategory())) {
                              if (selectedFilters.contains(cab.getCategory())) {
                                 tariffList.add(cab);
                              }
                           }
                        }
                     }
                     vMap.put(vendor.getVendor().getId(), vendor.getVendor());
                  }



               } catch (Exception e) {
                  Log.e("prebook search Error:", e.getMessage() + "");
                  e.printStackTrace();
               }

         }
      }
   }


   /**
    * Forwards to the host only while attached, because mListener is null before onAttach and after
    * onDetach.
    */
   public void onButtonPressed(Uri uri) {
      if (mListener!=null) {
         mListener.onFragmentInteraction(uri);
      }
   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      if (context instanceof OnFragmentInteractionListener) {
         mListener = (OnFragmentInteractionListener) context;
      } else {
         throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
      }
   }

   @Override
   public void onDetach() {
      // Clearing the listener is what the status callbacks check for before touching the host.
      super.onDetach();
      mListener = null;
   }

   /**
    * hourOfDay runs from 0 to 23. A time earlier than now plus the minimum delay
    * is rejected: the text and tag stay unchanged, but pickupTime already holds the rejected hour
    * and minute.
    */
   @Override
   public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
      // Re-reads the minimum delay, then compares now plus that delay with the chosen moment. At
      // 10:00 with a delay of 90, a pick of 11:20 is rejected because 11:30 comes after it, while
      // 11:45 is accepted and tagged "11:45". After updateDate has moved the date to tomorrow, any
      // hour passes.
      Calendar now = Calendar.getInstance();
      pickupTime.setTimeZone(TimeZone.getDefault());
      pickupTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
      pickupTime.set(Calendar.MINUTE, minute);
      if (HomeScreen.currentStatus!=null)
         minRideTimeDelay = HomeScreen.currentStatus.getRideLaterMinDelay();

      if (minRideTimeDelay==null){
         minRideTimeDelay = 90;
      }

      now.add(Calendar.MINUTE, minRideTimeDelay);
      if (now.after(pickupTime)) {
         Toast.makeText(getContext(),
                        "Please select pickup time at least " + minRideTimeDelay + " mins ahead",
                        Toast.LENGTH_SHORT).show();
      } else {
         timeText.setText(timeFormat.format(pickupTime.getTime()));
         timeText.setTag(hourOfDay + ":" + minute);
      }
   }

   /**
    * The button id selects an offset of zero, one or two days; any other id keeps today. Only
    * year, month and day change, so the chosen hour and minute stay. The dialog from showDateInput
    * is closed afterwards.
    */
   public void updateDate(View v) {
      Calendar today = Calendar.getInstance();
      pickupTime.setTimeZone(TimeZone.getDefault());
      switch (v.getId()) {
         case R.id.today:
            break;
         case R.id.tomorrow:
            today.add(Calendar.DAY_OF_MONTH, 1);
            break;
         case R.id.nextDay:
            today.add(Calendar.DAY_OF_MONTH, 2);
            break;
      }
      pickupTime.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
      dateText.setText(dateFormat.format(pickupTime.getTime()));
      dateInput.dismiss();
   }

   /**
    * Labels three radio buttons with today, tomorrow and the day after, routes all three to
    * updateDate, and stores the dialog so updateDate can dismiss it. The dialog is not cancelable,
    * so only a choice closes it.
    */
   private void showDateInput() {
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
      LayoutInflater      inflater    = LayoutInflater.from(getContext());
      LinearLayout        dialogView  = (LinearLayout) inflater.inflate(R.layout.date_input, null);
      alertDialog.setView(dialogView);
      View.OnClickListener dateSelectionListener = new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            updateDate(view);
         }
      };
      RadioButton todayButton = (RadioButton) dialogView.findViewById(R.id.today);
      RadioButton tomorrowButton = (RadioButton) dialogView.findViewById(R.id.tomorrow);
      RadioButton nextDayButton = (RadioButton) dialogView.findViewById(R.id.nextDay);

      // The third label adds the weekday name, while the first two use the words Today and
      // Tomorrow.
      SimpleDateFormat futureDateFormat = new SimpleDateFormat("EEEE \t\tMMM d");
      SimpleDateFormat dateFormat = new SimpleDateFormat("\t\tMMM d");


      Calendar date = Calendar.getInstance();
      todayButton.setText("Today" + "\t\t" + dateFormat.format(date.getTime()));
      date.add(Calendar.DAY_OF_MONTH, 1);
      tomorrowButton.setText("Tomorrow" + "\t\t " + dateFormat.format(date.getTime()));
      date.add(Calendar.DAY_OF_MONTH, 1);
      nextDayButton.setText(futureDateFormat.format(date.getTime()));
      todayButton.setOnClickListener(dateSelectionListener);
      tomorrowButton.setOnClickListener(dateSelectionListener);
      nextDayButton.setOnClickListener(dateSelectionListener);
      alertDialog.setCancelable(false);
      dateInput = alertDialog.show();
   }
    /**
     * Requires a cached status with wallet data, which fetchUserStatus checks before calling. The
     * pattern keeps at most one decimal and drops a trailing zero, so 120.0 shows as 120 and 45.5
     * stays 45.5.
     */
    private void showPaytmBalance() {
        paytmContainer.setVisibility(View.VISIBLE);
        DecimalFormat df = new DecimalFormat("####.#");
        paytmBalance.setText(getString(R.string.rupee) + df.format(HomeScreen.currentStatus.getPaytmStatus().getBalance()));
    }
   @Override
   public void showConfirmCabPage(CabAvailabilityDetails details) {

      Toast.makeText(getContext(),
                     "Your booking request has been registered. We will notify you shortly.",
                     Toast.LENGTH_SHORT).show();

   }





   @Override
   public void selectDropLocation(int i) {

   }

   @Override
   public void gotoHome(String paymentMethod) {
      mListener.gotoHome(paymentMethod);
   }

   /**
    * Callbacks the host activity must provide. Request codes 700 and 704 come back to the host for
    * wallet linking and adding money.
    */
   public interface OnFragmentInteractionListener {
      void onFragmentInteraction(Uri uri);

      LatLng getCurrentLatLng();

      void showPaytmAuth(int requestCode);

      void showPaytmPayment(String amount, int requestCode);

      void showDialog(String message, Context context);

      void closeDialog();

      void gotoHome(String paymentMethod);

      void selectDropLocation(int requestCode);

      void resumeRide(String cabStatusAPI);

      void selectPickupLocation(int requestCode);
   }
}
