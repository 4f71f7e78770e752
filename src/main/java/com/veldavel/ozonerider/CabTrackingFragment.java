/*
 * Tracks one cab booking on screen by polling the server for its status and redrawing the map and
 * driver panel from each reply. newInstance stores the request JSON and a mode string. onResume
 * starts a single-thread scheduled executor through continuePing, and its TrackingTask picks a
 * track call by that mode and enqueues it with this fragment as the Retrofit callback. onResponse
 * keeps the latest CabTrackingStatus, refreshes the pickup, drop and cab positions, calls
 * updateMap, then switches on the status to show panels, change the polling interval, or end the
 * booking through the host's OnFragmentInteractionListener. The executor, map, map view and
 * current instance are static, so every instance shares them, and terminal statuses, onStop,
 * onDetach and onDestroy all shut the executor down.
 */
package com.veldavel.ozonerider;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.veldavel.ozonerider.callbacks.MapListener;
import com.veldavel.ozonerider.err.ErrorLog;
import com.veldavel.ozonerider.models.CabAvailabilityDetails;
import com.veldavel.ozonerider.models.CabRequestResult;
import com.veldavel.ozonerider.models.CabTrackingStatus;
import com.veldavel.ozonerider.models.CancelCabRequest;
import com.veldavel.ozonerider.models.LocationChangeEvent;
import com.veldavel.ozonerider.models.TWLocation2;
import com.veldavel.ozonerider.models.TripLocations;
import com.veldavel.ozonerider.models.directions.RouteInfo;
import com.veldavel.ozonerider.models.overview.BoundsInfo;
import com.veldavel.ozonerider.network.RestClient;
import com.veldavel.ozonerider.storage.SharedPrefs;
import com.veldavel.ozonerider.storage.UserDatabaseHelper;
import com.veldavel.ozonerider.utils.Constants;
import com.veldavel.ozonerider.utils.DirectionsHelper;
import com.veldavel.ozonerider.utils.NewDirectionsHelper;
import com.veldavel.ozonerider.utils.RoundedImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link CabTrackingFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CabTrackingFragment extends Fragment implements Callback<CabTrackingStatus>, OnMapReadyCallback,
        MapListener {

    /**
     * Written into HomeScreen.fragmentTag on every resume; it is also the value the host sees for
     * this screen.
     */
    String TAG = "CabTracking";
    public static PolylineOptions polylineOptions;
    public static Polyline line;
    /**
     * Static GoogleMap shared by every instance. onMapReady and setupMap assign it, it is null
     * before that, and updateMap does nothing while it is null.
     */
    static GoogleMap map;
    /**
     * Static, and volatile so a write on one thread is visible to the others. Null or shut down
     * means no polling is running, and continuePing uses that to decide whether to build a new
     * executor.
     */
    static volatile ScheduledExecutorService statusUpdateService;
    /**
     * Static. Only lifecycle forwarding is done with it here (resume, pause, save and destroy),
     * and each call is guarded for null.
     */
    static MapView mapView;
    /**
     * Holds the cancel-reason dialog so its OK and dismiss buttons can close it. Each
     * confirmCancel call replaces it.
     */
    AlertDialog cancelDialog = null;

    /**
     * Static scratch value in updateMap. Each call overwrites it before animating, so nothing
     * carries over between calls.
     */
    static CameraUpdate cameraUpdate;
    /**
     * Route polyline width in pixels, set in onCreate as densityDpi / 15. For example, 480 dpi
     * gives 32 px and 160 dpi gives 10 px.
     */
    private static int routeWidth;
    /**
     * Makes showDropRoute draw the destination route once per map setup. setupMap resets it to
     * false because map.clear removes the old polyline.
     */
    boolean routeShown = false;
    /**
     * True until the first TIME OUT status arrives. That first one gets a delayed retry and any
     * later one ends the booking.
     */
    boolean retryTimeOut = true;
    /**
     * Polling intervals in seconds. currentDelay records the interval the live executor was
     * started with; continuePing rebuilds the executor only when asked for a different value.
     */
    static int currentDelay = 4;
    static int longDelay = 10;
    static int shortDelay = 4;


    /**
     * Set true by setupMap or showCabDetails' sibling showCityBounds. While false, every tracking
     * reply schedules setupMap with HomeScreen.mMap half a second later.
     */
    boolean mapSetup = false;
    private FrameLayout mapParent;
    /**
     * Static, so the "Your ride is here!" snackbar appears once across repeated ARRIVED polls. An
     * ACCEPTED or SCHEDULED status clears it again.
     */
    private static boolean rideHereFlag;

    /**
     * Kept so the popup's own close button can hide it.
     */
    AlertDialog driverBioPopup = null;
    /**
     * Kept so showCabDetails does not stack a second "Destination required" dialog on each poll,
     * and so onDropLocationSet can dismiss it.
     */
    AlertDialog confirmDestinationDialog = null;
    /**
     * Last time value shown by updateEta; -1 means none yet. A later value larger than this hides
     * the ETA instead of replacing it.
     */
    double etaValue = -1;
    /**
     * Mode string from newInstance that TrackingTask switches on: "AlreadyBooked", "processing" or
     * "RESUME_RIDE". Any other value disables both cancel buttons and sends no request.
     */
    private String bookingStatus;

    /**
     * The fragment most recently built by newInstance. onDestroy clears it only while it still
     * refers to that same fragment.
     */
    static public CabTrackingFragment instance;

    private RelativeLayout root;
    private TextView trackingStatus, name, model, reg, etaText, etaLabel,
            phone, distance;
    private Button cancelButton, cancelButton2;
    private LinearLayout callLayout, driverInfoLayout, progressFrame, idContainer, cancelContainer, etaContainer;
    private FloatingActionButton sosButton;

    private ImageView callButton;

    //Initial request json
    private String cabRequestResultJson;
    /**
     * Latest successful tracking reply, null until the first one arrives. confirmCancel, updateEta
     * and onDropLocationSet read its fields directly.
     */
    private CabTrackingStatus cabTrackingStatus;
    private RoundedImageView profileImgIcon;
    private Snackbar snackbar;
    /**
     * Each updateMap call appends the pickup marker it adds here.
     */
    private ArrayList<Marker> markerArray = new ArrayList<Marker>();

    /**
     * Pickup shown on the map. It comes from the initial JSON, from each tracking reply, or from
     * device location updates before the ride starts.
     */
    private LatLng pickupLocation;
    /**
     * Trip destination from the JSON or the reply; null when the booking has none. showDropRoute
     * also treats latitude 0 as none.
     */
    private LatLng dropLocation;
    /**
     * Cab position, first from the initial JSON and then from each reply that carries a location.
     */
    private LatLng cabLocation;
    /**
     * Only the cab marker is stored, under key, so later polls move it with setPosition instead of
     * adding another marker.
     */
    private HashMap<String, Marker> mMarkers = new HashMap<String, Marker>();
    //Key of the marker for the cab
    String key = "Cab Location";
    private OnFragmentInteractionListener mListener;
    private SupportMapFragment mSupportMapFragment;
    private ProgressBar progress;

    /**
     * Rebuilt with the current map in setupMap and on every showCabDetails call. showDropRoute
     * uses whichever was built last.
     */
    private DirectionsHelper directionsHelper;

    /**
     * Time of the last ETA refresh, null until showCabDetails first runs. updateEta is called only
     * once this is at least one minute bucket old.
     */
    private Date lastEtaUpdate;

    TextView tripId, pickupAddress, dropAddress;
    private LinearLayout tripLocations, tripOtpContainer;
    private String mParam2;
    Button editDestinationButton;

    private TextView tripOtp;

    /**
     * Destroys the previous instance directly before building the new one. The new fragment's JSON
     * is later parsed as CabAvailabilityDetails in onCreateView, and as CabTrackingStatus or
     * CabRequestResult in TrackingTask, depending on bookingStatus.
     */
    public static CabTrackingFragment newInstance(String cabRequestResultJson, String bookingStatus) {

        // The executor is static, so without this the old fragment's TrackingTask would keep
        // enqueueing into the old fragment. continuePing in the new fragment would then see a live
        // executor with the same delay and leave it running.
        if(instance != null){
            instance.onDestroy();
        }

        instance = new CabTrackingFragment();
        instance.cabRequestResultJson = cabRequestResultJson;
        instance.bookingStatus = bookingStatus;
        return instance;
    }

    /**
     * Starts or keeps polling at the short interval. An executor already running at 4 s is left
     * alone; one running at 10 s is rebuilt at 4 s.
     */
    @Override
    public void onResume() {
        super.onResume();

        HomeScreen.fragmentTag = TAG;
        continuePing(shortDelay);

        try {
            if (mapView != null) {
                mapView.onResume();
            }
        } catch (Exception e) {
            ErrorLog.add(ErrorLog.SEVERE, "map_resume", e);
        }
    }

    public CabTrackingFragment() {
        // Required empty public constructor
    }

    /**
     * mListener is assigned in onAttach, which Android calls before onCreate, so it is set here
     * when the host implements the listener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // determine size (screen resolution) of the device

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        try {
            // Integer division, so 420 dpi gives 28 and anything below 15 dpi gives 0.
            routeWidth = (metrics.densityDpi / 15);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mListener.stopSearch();

    }


    /**
     * Inflates and binds the ride panel, wires both cancel buttons to the reason dialog, and seeds
     * cabLocation from the initial JSON so updateMap can place the cab before the first reply.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        root = (RelativeLayout) inflater.inflate(
                R.layout.fragment_ride, container, false);
        sosButton = root.findViewById(R.id.sosButton);

        trackingStatus = root.findViewById(R.id.trackingStatus);

        name = root.findViewById(R.id.name);
        model = root.findViewById(R.id.model);
        reg = root.findViewById(R.id.reg);

        etaContainer = root.findViewById(R.id.etaContainer);
        cancelContainer = root.findViewById(R.id.cancelContainer);
        callLayout = root.findViewById(R.id.call);
        callButton = root.findViewById(R.id.callButton);
        driverInfoLayout = root.findViewById(R.id.driverInfoLayout);
        cancelButton = root.findViewById(R.id.cancel);
        etaText = root.findViewById(R.id.etaText);
        etaLabel = root.findViewById(R.id.etaLabel);
        phone = root.findViewById(R.id.phone);
        progress = root.findViewById(R.id.progress);
        progressFrame = root.findViewById(R.id.progressFrame);
        idContainer = root.findViewById(R.id.idContainer);
        profileImgIcon = root.findViewById(R.id.profilePic);
        cancelButton2 = root.findViewById(R.id.cancel2);
        // Both cancel buttons open the same reason dialog. Their tags hold the booking id set by
        // TrackingTask or onResponse.
        cancelButton2.setOnClickListener((view) -> {
            confirmCancel(view.getTag());
        });

        cancelButton.setOnClickListener((view) -> {
            confirmCancel(view.getTag());
        });

        tripLocations = root.findViewById(R.id.tripLocations);
        tripId =  root.findViewById(R.id.tripId);
        pickupAddress = root.findViewById(R.id.pickupLocationText);
        dropAddress = root.findViewById(R.id.dropLocationText);
        editDestinationButton = root.findViewById(R.id.setDropLocation);

        //Editing not allowed
        dropAddress.setOnClickListener((view) -> {
        });

        // Asks the host to open drop-location selection with request code 1016.
        editDestinationButton.setOnClickListener((view) -> {
            mListener.selectDropLocation(1016);
        });

        try {
            //load initial request json
            Gson gson = new Gson();
            // Only the location is used from this parse. Malformed JSON or a missing location is
            // logged and leaves cabLocation null until a reply supplies one.
            CabAvailabilityDetails cabRequestJson = gson.fromJson(cabRequestResultJson,
                    CabAvailabilityDetails.class);

            cabLocation = new LatLng(cabRequestJson.getLocation().getLat(),
                    cabRequestJson.getLocation().getLng());

        } catch(Exception e){
            Log.e("Invalid json"," "+e.getLocalizedMessage());
        }

        // Kept invisible until setupMap resizes the container and shows it again.
        HomeScreen.mapContainer.setVisibility(View.INVISIBLE);
        tripOtpContainer = root.findViewById(R.id.otpContainer);
        tripOtpContainer.findViewById(R.id.otpHelp).setOnClickListener((view) -> {
            Toast.makeText(getContext(), getString(R.string.otp_help_text), Toast.LENGTH_SHORT).show();
        });

        tripOtp = tripOtpContainer.findViewById(R.id.tripOtp);

        return root;
    }

    /**
     * Builds a dialog with one checkbox per cancel option from the latest reply, so it needs
     * cabTrackingStatus to be non-null. It then either ends the booking locally or sends a
     * rider_canceled request.
     */
    private void confirmCancel(Object tag) {

        Log.d("cancel_options",cabTrackingStatus.getCancelOptions().toString());

        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        LinearLayout alertView = (LinearLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.cancel_dialog, null);

        final Button okButton = alertView.findViewById(R.id.okButton);
        final Button cancelPopupButton = alertView.findViewById(R.id.cancelButton);

        HashSet<String> selectedOptions = new HashSet<>();

        EditText additional = alertView.findViewById(R.id.feedback);
        GridLayout options = alertView.findViewById(R.id.feedbackOptions);

        // The inflated layout is new on each call, so this only removes any children it shipped
        // with before the options are added.
        options.removeAllViews();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(20, 8, 25, 8);

        for (String cancelOption : cabTrackingStatus.getCancelOptions()) {
            CheckBox option = new CheckBox(getContext());
            option.setText(cancelOption);
            option.setLayoutParams(params);
            // The tag mirrors the checked state as a Boolean starting at false. Each click flips
            // it and adds or removes the option text in selectedOptions, so clicking an option
            // twice leaves it out.
            option.setTag(false);
            option.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));

            option.setOnClickListener((view) -> {
                boolean isChecked = (boolean) view.getTag();
                if (isChecked) {
                    selectedOptions.remove(option.getText().toString());
                } else {
                    selectedOptions.add(option.getText().toString());
                }
                view.setTag(!isChecked);
            });

            options.addView(option);
        }

        okButton.setOnClickListener((view) -> {
            // At least one reason or some typed feedback is required. Otherwise a toast is shown
            // and the dialog stays open.
            if (selectedOptions.isEmpty() && additional.getText().toString().isEmpty()) {
                Toast.makeText(getContext(), getString(R.string.cancel_prompt), Toast.LENGTH_SHORT).show();
                return;
            }

            cancelDialog.dismiss();

            // Typed feedback joins the checked reasons as one extra entry, for example
            // "additional: driver too far".
            if (additional.length() > 0) {
                selectedOptions.add("additional: " + additional.getText().toString());
            }

            // Stops further scheduled polls while the cancel is pending. A reply already in flight
            // can still reach onResponse.
            if (statusUpdateService != null)
                statusUpdateService.shutdownNow();

            tripLocations.setVisibility(View.GONE);
            // Read before the text is replaced on the next line. It is true only while the first
            // TIME OUT waiting message is on screen, and then the booking ends locally without a
            // server call.
            boolean timeOut = trackingStatus.getText().toString().equalsIgnoreCase("It's taking longer than usual...");
            trackingStatus.setText("Canceling ride");

            if (timeOut) {
                mListener.onBookingCanceled();
            } else {
                // The cancel reply uses this fragment as its callback, so onResponse handles it
                // like any tracking reply. A network failure goes to onFailure with polling
                // already stopped.
                CancelCabRequest cabRequest = new CancelCabRequest();
                cabRequest.setId(cabTrackingStatus.getId());
                cabRequest.setStatus("rider_canceled");
                cabRequest.setCancelReason(selectedOptions);

                RestClient.getRestService(getContext())
                        .cancelCab(cabTrackingStatus.getId(), cabRequest)
                        .enqueue(this);
            }

        });

        cancelPopupButton.setOnClickListener((view) -> cancelDialog.dismiss());

        dialog.setView(alertView);
        dialog.setCancelable(true);
        cancelDialog = dialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (mapView != null) {
                mapView.onPause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No-op; only onLocationChanged reacts to location updates here.
     */
    @Override
    public void onFirstLocation(Location l) {

    }

    @Override
    public void onGPSDisabled() {

    }


    /**
     * Mirrors each location update into HomeScreen.pickupLocation. Before a reply arrives,
     * pickupLocation is left alone when the event has a location. A null event location sets both
     * HomeScreen.pickupLocation and pickupLocation to null, because the field is copied from the
     * value just assigned.
     */
    @Override
    public void onLocationChanged(LocationChangeEvent event) {

        Log.d("LocationChange", String.valueOf(event.getNewLocation()));

        HomeScreen.pickupLocation = event.getNewLocation();
        LatLng location = event.getNewLocation();

        if (location != null ) {

            // Any status other than START RIDE, including IN PROGRESS, makes the pickup follow the
            // device.
            if(cabTrackingStatus != null && !"START RIDE".equals(cabTrackingStatus.getStatus())) {
                pickupLocation = new LatLng(location.latitude, location.longitude);
            } else if(cabTrackingStatus != null && cabTrackingStatus.getPickup() != null) {
                //Ride started: keep the booked pickup point
                pickupLocation = new LatLng(cabTrackingStatus.getPickup().getLat(),
                        cabTrackingStatus.getPickup().getLng());
            }
        } else {
            pickupLocation = HomeScreen.pickupLocation;
        }
    }

    /**
     * Lays the map out below the trip-locations panel, wipes it, moves the camera, draws markers
     * through updateMap and marks the map as set up. It is reached from onMapReady or from the
     * delayed retry in onResponse with HomeScreen.mMap.
     */
    public void setupMap(GoogleMap map) {

        LatLng indiaCenter = new LatLng(20.5937, 78.9629);
        // Map height is the screen height minus the panel height. For example, 1920 − 300 gives
        // 1620 px, with a 300 px top margin so the map starts under the panel.
        int height = getResources().getDisplayMetrics().heightPixels - tripLocations.getHeight();

        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height, 5.5f);

        params1.setMargins(2, tripLocations.getHeight(), 2, 0);

        HomeScreen.mapContainer.setLayoutParams(params1);

        this.map = map;

        int mapTop = Float.valueOf(trackingStatus.getY()).intValue() + trackingStatus.getHeight() + 10;
        alignMapElements(mapTop);

        // clear removes every marker and polyline, so mMarkers must be emptied too. Otherwise
        // updateMap would move the removed cab marker instead of adding a new one.
        this.map.clear();
        mMarkers.clear();

        this.map.setMaxZoomPreference(Constants.MAP_ZOOM);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(80, 80);
        params.setMargins(5, tripLocations.getHeight() + 10, 0, 0);

        // The my-location layer is switched off explicitly, and only when both location
        // permissions are held.
        if (ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.map.setMyLocationEnabled(false);
        }

        // Starts from a fixed wide view at zoom 4.5. When a pickup is already known, a second
        // animation to the pickup at MAP_ZOOM follows immediately.
        CameraUpdate c = CameraUpdateFactory.newLatLngZoom(indiaCenter, 4.5f);
        GoogleMap googleMapFinal = this.map;
        googleMapFinal.animateCamera(c);

        if (HomeScreen.pickupLocation != null) {
            googleMapFinal.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(HomeScreen.pickupLocation,
                            Constants.MAP_ZOOM));
        }

        directionsHelper = new DirectionsHelper(this.map);

        if (mListener != null) {
            mListener.ensureLocationPermission();
        }

        // Runs before mapSetup becomes true, so markers for the current pickup and cab are on the
        // map before the container is shown.
        updateMap();

        routeShown = false;
        HomeScreen.mapContainer.setVisibility(View.VISIBLE);
        mapSetup = true;
    }

    /**
     * Outlines an inner and an outer boundary with transparent fill and different stroke colours.
     * Any error, such as a null bounds list, is logged and stops the drawing. mapSetup is set true
     * either way, which also stops the delayed setupMap retries in onResponse.
     */
    public void showCityBounds(BoundsInfo boundsInfo) {
        //Inner boundary
        try {
            PolygonOptions rectOptions = new PolygonOptions();
            for (TWLocation2 loc : boundsInfo.getBounds()
            ) {
                rectOptions.add(new LatLng(loc.getLat(), loc.getLng()));
            }

            rectOptions.fillColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
            rectOptions.strokeColor(ContextCompat.getColor(getContext(), R.color.actionbar_transparent));
            map.addPolygon(rectOptions);


            //Outer boundary
            rectOptions = new PolygonOptions();

            for (TWLocation2 loc : boundsInfo.getOuterBounds()
                 ) {
                rectOptions.add(new LatLng(loc.getLat(), loc.getLng()));
            }
            rectOptions.fillColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
            rectOptions.strokeColor(ContextCompat.getColor(getContext(), R.color.transparentblack));
            map.addPolygon(rectOptions);
        } catch (Exception e) {
            ErrorLog.add(ErrorLog.SEVERE, "city_bounds", e);
        }

        mapSetup = true;
    }

    /**
     * Ignores the call unless both the point and the address are present. It sends the booking id,
     * booked pickup, new destination and both addresses with from "rider". The on-screen drop
     * address changes only after the server accepts it. It needs cabTrackingStatus with a pickup;
     * otherwise the exception is logged and a failure toast is shown.
     */
    public void onDropLocationSet(LatLng point, String dropAddress) {
        if (point != null && dropAddress != null) {
            try {
                // Closes the "Destination required" dialog first, so it is gone even if the
                // request later fails.
                if (confirmDestinationDialog != null)
                    confirmDestinationDialog.dismiss();

                TripLocations tripLocations = new TripLocations();
                tripLocations.setBookingId(cabTrackingStatus.getId());
                tripLocations.setPickup(new TWLocation2(cabTrackingStatus.getPickup().getLat(), cabTrackingStatus.getPickup().getLng()));
                tripLocations.setDestination(new TWLocation2(point.latitude, point.longitude));
                tripLocations.setLocation(new TripLocations.Address(pickupAddress.getText().toString(), dropAddress));
                tripLocations.setFrom("rider");

                RestClient.getRestService(getContext()).setTripLocations(tripLocations)
                        .enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                // Callback bodies are posted to the UI thread before any view is
                                // touched. A reply arriving after the fragment is detached, when
                                // getActivity() is null, is dropped.
                                if (!isAdded()) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (response.isSuccessful()) {
                                            // Qualified because the String parameter dropAddress
                                            // shadows the TextView field of the same name.
                                            CabTrackingFragment.this.dropAddress.setText(dropAddress);
                                            Toast.makeText(getContext(), "Trip Destination Updated", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getContext(), "Failed to update trip destination", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                // Same detached guard as onResponse, since getActivity() is null
                                // after detach.
                                if (!isAdded()) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ErrorLog.add(ErrorLog.SEVERE, "drop_set", new Exception(t));
                                        Toast.makeText(getContext(), "Failed to update trip destination", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });

            } catch (Exception e) {
                ErrorLog.add(ErrorLog.SEVERE, "drop_set", e);
                Toast.makeText(getContext(), "Failed to update trip destination", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        setupMap(map);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The host must implement OnFragmentInteractionListener, or attaching throws a
     * RuntimeException. The host is then asked for a transparent background.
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

        if (null != mListener) {
            mListener.setTransparentBackground(true);
        }

    }


    /**
     * Clearing mListener makes onResponse skip status handling for replies that arrive after
     * detach. Polling is also stopped.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        if (this.statusUpdateService != null) {
            this.statusUpdateService.shutdownNow();
        }
    }

    /**
     * Handles both tracking polls and the cancel reply. A successful reply while attached updates
     * state and UI, then branches on status. An unsuccessful reply keeps polling at 4 s while
     * attached and stops it otherwise. After either path, the host dialog is closed, any error
     * message is shown, and map setup is retried if still pending.
     */
    @Override
    public void onResponse(Call<CabTrackingStatus> call, Response<CabTrackingStatus> response) {

        if (response.isSuccessful() && mListener != null && isAdded()) {
            this.cabTrackingStatus = response.body();

            sosButton.setOnClickListener(view -> {
                mListener.showSosPageDuringRide(cabTrackingStatus.getId());
            });

            // The first reply that finds the cancel button untagged tags both buttons and enables
            // them. The RESUME_RIDE mode never sets tags in TrackingTask, so it takes this branch.
            // Later replies only re-enable the second button.
            if(cancelButton.getTag() == null) {
                cancelButton.setTag(cabTrackingStatus.getId());
                cancelButton2.setTag(cabTrackingStatus.getId());

                cancelButton2.setEnabled(true);
                cancelButton.setEnabled(true);
            } else {
                cancelButton2.setEnabled(true);
            }

            //Set pickup location
            try {
                // A reply without a pickup leaves the previous pickupLocation in place; the drop
                // point below works the same way.
                pickupLocation = new LatLng(cabTrackingStatus.getPickup().getLat(),
                        cabTrackingStatus.getPickup().getLng());
            } catch(Exception e){
                Log.e("PickupPoint"," "+e.getLocalizedMessage());
            }

            try {
                dropLocation = new LatLng(cabTrackingStatus.getDestination().getLat(),
                        cabTrackingStatus.getDestination().getLng());
            } catch(Exception e){
                Log.e("DropPoint"," "+e.getLocalizedMessage());
            }

            // A reply without an address object throws here and hides the trip-locations panel. A
            // missing destination address keeps the old drop text.
            try {
                pickupAddress.setText(cabTrackingStatus.getAddress().getOrigin());

                if (cabTrackingStatus.getDestination() != null
                        && cabTrackingStatus.getAddress().getDestination() != null) {
                    dropAddress.setText(cabTrackingStatus.getAddress().getDestination());
                }

                tripLocations.setVisibility(View.VISIBLE);

            } catch (Exception e) {
                tripLocations.setVisibility(View.GONE);
            }

            String status = cabTrackingStatus.getStatus();

            Log.d("ride_status", status);

            try {
                if(response.body().getLocation() != null)
                    cabLocation = new LatLng(response.body().getLocation().getLat(),
                            response.body().getLocation().getLng());
            } catch(Exception e){
                e.printStackTrace();
            }

            // Puts "Trip# <order id>" in front of whatever status text is showing. Several cases
            // below then overwrite the whole text.
            if (cabTrackingStatus.getOrderId() != null) {
                trackingStatus.setText("Trip# " + cabTrackingStatus.getOrderId() +
                        trackingStatus.getText().toString());
            }

            // Runs before the switch, so markers reflect this reply even for statuses that end the
            // booking.
            updateMap();

            // Matching is exact and case-sensitive, and unlisted statuses fall to default. A null
            // status makes the String switch throw NullPointerException, which is not caught in
            // this method.
            switch (status) {
                // The driver has arrived, so the ETA is hidden, the trip id is shown and polling
                // slows to 10 s.
                case "ARRIVED":
                    sosButton.setVisibility(View.VISIBLE);
                    idContainer.setVisibility(View.VISIBLE);
                    cancelButton2.setVisibility(View.GONE);
                    tripId.setVisibility(View.VISIBLE);
                    etaContainer.setVisibility(View.GONE);
                    tripId.setText("Trip# " + cabTrackingStatus.getOrderId());
                    trackingStatus.setText("Driver is waiting");
                    showCabDetails(cabTrackingStatus, false);
                    continuePing(longDelay);

                    if (!rideHereFlag) {
                        rideHereFlag = true;
                        mListener.showSnackbar("Your ride is here!", this, false);
                    }
                    break;

                // Hands the final status to the host's bill screen and stops polling without
                // rescheduling it.
                case "END RIDE":
                case "RIDE COMPLETE":
                    Toast.makeText(getContext(), "Generating bill. Please wait", Toast.LENGTH_SHORT).show();
                    mListener.showBill(this, response.body());
                    if (statusUpdateService != null) {
                        statusUpdateService.shutdownNow();
                        statusUpdateService = null;
                    }
                    break;

                // The ride is under way: cancelling is hidden, the booking id is stored as the
                // current request in SharedPrefs, the destination route is drawn once, and polling
                // slows to 10 s.
                case "IN PROGRESS":
                case "START RIDE":
                    idContainer.setVisibility(View.VISIBLE);
                    sosButton.setVisibility(View.VISIBLE);
                    cancelContainer.requestLayout();
                    callLayout.setVisibility(View.VISIBLE);
                    cancelButton2.setVisibility(View.GONE);
                    tripId.setVisibility(View.GONE);
                    trackingStatus.setText("Trip# " + cabTrackingStatus.getOrderId() + " in progress");
                    if (map != null) {
                        int mapTop = Float.valueOf(trackingStatus.getY()).intValue() + trackingStatus.getHeight() + 10;
                        alignMapElements(mapTop);
                    }
                    SharedPrefs.getInstance(getContext()).setCurrentRequestId(response.body().getId());
                    cancelButton.setVisibility(View.GONE);

                    if(!routeShown) {
                        showDropRoute();
                    }


                    etaContainer.setVisibility(View.GONE);
                    continuePing(longDelay);
                    break;

                case "TIME OUT":
                    idContainer.setVisibility(View.GONE);
                    sosButton.setVisibility(View.GONE);
                    // The first TIME OUT shows a waiting message, pauses polling and resumes it
                    // after 10 s. A second TIME OUT ends the booking. retryTimeOut is per
                    // instance, so each new fragment gets one retry.
                    if (retryTimeOut) {
                        trackingStatus.setText("It's taking longer than usual...");
                        if (statusUpdateService != null) {
                            statusUpdateService.shutdownNow();
                            statusUpdateService = null;
                        }
                        // new Handler() binds to the calling thread's looper. Retrofit delivers
                        // callbacks on the Android main thread, so the restart runs there after
                        // the delay and, with the executor already null, builds a fresh one.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                continuePing(shortDelay);
                            }
                        }, 10000L);
                        retryTimeOut = false;
                    } else {
                        mListener.showSnackbar("Sorry! No response from driver.", this, true);
                        mListener.onBookingCanceled();

                        if (statusUpdateService != null) {
                            statusUpdateService.shutdownNow();
                            statusUpdateService = null;
                        }
                    }

                    break;

                // The cab's product id is added to the user's blacklist in the local database,
                // keyed by the stored email. The booking then ends through the host and polling
                // stops. REJECTED and BUSY below follow the same steps with different messages.
                case "DRIVER CANCELED":
                    sosButton.setVisibility(View.GONE);

                    UserDatabaseHelper.getInstance(
                            getActivity().getApplicationContext(),
                            SharedPrefs.getInstance(getActivity().getApplicationContext()).getEmail()
                    ).addCabToBlacklist(cabTrackingStatus.getProductId());

                    mListener.showSnackbar("Sorry! Driver has canceled the ride.", this, true);

                    mListener.onBookingCanceled();

                    if (statusUpdateService != null) {
                        statusUpdateService.shutdownNow();
                        statusUpdateService = null;
                    }
                    break;

                case "REJECTED":
                    sosButton.setVisibility(View.GONE);

                    UserDatabaseHelper.getInstance(
                            getActivity().getApplicationContext(),
                            SharedPrefs.getInstance(getActivity().getApplicationContext()).getEmail()
                    ).addCabToBlacklist(cabTrackingStatus.getProductId());

                    mListener.showSnackbar("Sorry! This cab is not available.", this, true);

                    mListener.onBookingCanceled();

                    if (statusUpdateService != null) {
                        statusUpdateService.shutdownNow();
                        statusUpdateService = null;
                    }

                    break;

                case "BUSY":
                    sosButton.setVisibility(View.GONE);

                    UserDatabaseHelper.getInstance(
                            getActivity().getApplicationContext(),
                            SharedPrefs.getInstance(getActivity().getApplicationContext()).getEmail()
                    ).addCabToBlacklist(cabTrackingStatus.getProductId());

                    mListener.showSnackbar("Sorry! This cab just got booked", this, true);

                    mListener.onBookingCanceled();

                    if (statusUpdateService != null) {
                        statusUpdateService.shutdownNow();
                        statusUpdateService = null;
                    }

                    break;

                // Unlike the driver-side endings, nothing is blacklisted here.
                case "RIDER CANCELED":
                    sosButton.setVisibility(View.GONE);

                    if (statusUpdateService != null) {
                        statusUpdateService.shutdownNow();
                    }

                    mListener.onBookingCanceled();

                    if (statusUpdateService != null) {
                        statusUpdateService.shutdownNow();
                        statusUpdateService = null;
                    }

                    break;

                // Resets rideHereFlag so the next ARRIVED shows the arrival snackbar again, then
                // keeps polling every 4 s.
                case "ACCEPTED":
                case "SCHEDULED":
                    rideHereFlag = false;
                    cancelButton2.setVisibility(View.GONE);
                    sosButton.setVisibility(View.VISIBLE);
                    idContainer.setVisibility(View.VISIBLE);
                    tripId.setVisibility(View.VISIBLE);
                    tripId.setText("Trip# " + cabTrackingStatus.getOrderId());
                    trackingStatus.setText("Trip is confirmed!");
                    showCabDetails(cabTrackingStatus, false);
                    continuePing(shortDelay);
                    break;

                // Any other status shows a waiting message and keeps 4 s polling.
                default:
                    trackingStatus.setText("Contacting Driver...");
                    continuePing(shortDelay);

            }
        } else {
            // When the delay already matches, continuePing leaves a running executor alone, so an
            // error reply does not reset the schedule.
            if (isAdded()) {
                continuePing(shortDelay);
            } else {
                if (statusUpdateService != null) {
                    statusUpdateService.shutdownNow();
                    statusUpdateService = null;
                }
            }
        }

        // Runs for every reply while attached, success or not, including the cancel reply.
        if(mListener != null)
            mListener.closeDialog();

        // Expects a JSON error body with a string "message" field. A non-JSON body or a missing
        // field throws, which is logged here instead of shown. string() consumes the body, so it
        // can be read only once.
        if (response.errorBody() != null) {

            try {
                String msg = response.errorBody().string();
                JsonObject obj = new Gson().fromJson(msg, JsonObject.class);
                Toast.makeText(getContext(), obj.get("message").getAsString(), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                ErrorLog.add(ErrorLog.SEVERE, "track_error", e);
            }
        }

        // Until setupMap or showCityBounds has run, each reply schedules another setupMap attempt
        // with the host's map 500 ms later, and the attempt is skipped if the fragment has since
        // detached.
        if (!mapSetup) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded())
                        setupMap(HomeScreen.mMap);
                }
            }, 500);
        }

    }

    /**
     * Polling stops while the screen is not visible; onResume restarts it at the short interval.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (statusUpdateService != null) {
            statusUpdateService.shutdownNow();
            statusUpdateService = null;
        }
    }

    /**
     * Fills a popup from the latest reply's driver and vehicle data. A missing driver or vehicle
     * stops filling at that field and is logged, but the popup still opens. Each call builds a new
     * dialog and replaces driverBioPopup.
     */
    private void showDriverBio() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LinearLayout alertView = (LinearLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.driver_info_popup, null);


        ImageView closeButton = (ImageView) alertView.findViewById(R.id.closeButton);
        closeButton.setOnClickListener((view) -> {
            driverBioPopup.hide();
        });

        builder.setView(alertView);
        builder.setCancelable(true);


        try {

            TextView nameText = (TextView) alertView.findViewById(R.id.name);
            TextView modelText = (TextView) alertView.findViewById(R.id.model);
            TextView regText = (TextView) alertView.findViewById(R.id.reg);
            TextView phoneText = (TextView) alertView.findViewById(R.id.phone);
            TextView bioText = (TextView) alertView.findViewById(R.id.bio);
            ImageView imageView = alertView.findViewById(R.id.profilePic);

            nameText.setText(cabTrackingStatus.getDriver().getName());
            modelText.setText(cabTrackingStatus.getVehicle().getModel());
            regText.setText(cabTrackingStatus.getVehicle().getLicensePlate());
            phoneText.setText(cabTrackingStatus.getDriver().getPhoneNumber());
            bioText.setText(cabTrackingStatus.getDriver().getBio());

            try {
                Glide.with(getActivity())
                        .load(cabTrackingStatus.getDriver().getPictureUrl())
                        .asBitmap()
                        .placeholder(R.mipmap.profile)
                        .into(imageView);

                imageView.buildDrawingCache(true);

            } catch (Exception e) {
                Log.e("Failed to load image", e.getLocalizedMessage());
                profileImgIcon.setImageResource(R.mipmap.profile);
            }

        } catch (Exception e) {
            Log.e("DriverDetails", e.getLocalizedMessage());
        }

        driverBioPopup = builder.show();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        try {
            if (mapView != null) {
                mapView.onSaveInstanceState(savedInstanceState);
            }
        } catch (Exception e) {
            ErrorLog.add(ErrorLog.SEVERE, "map_save", e);
        }
    }

    /**
     * Called from the ARRIVED and ACCEPTED/SCHEDULED branches on each poll. It fills the driver
     * panel, may force a destination choice, sets the ETA, wires the dial action, schedules a map
     * realign, refreshes the ETA about once a minute, and shows the trip OTP.
     */
    private void showCabDetails(CabTrackingStatus cabResult, boolean showDetails) {
        try {
            // A reply without a driver or vehicle throws here, and the remaining text fields keep
            // their earlier values.
            name.setText(cabResult.getDriver().getName());
            model.setText(cabResult.getVehicle().getModel());
            reg.setText(cabResult.getVehicle().getLicensePlate());
            phone.setText(cabResult.getDriver().getPhoneNumber());

            if (showDetails) {
                driverInfoLayout.setOnClickListener(view -> {
                    showDriverBio();
                });
            }
        } catch (Exception e) {
            Log.e("DriverDetails", e.getLocalizedMessage());
        }

        try {
            Glide.with(getActivity())
                    .load(cabResult.getDriver().getPictureUrl())
                    .asBitmap()
                    .placeholder(R.mipmap.profile)
                    .into(profileImgIcon);
        } catch (Exception e) {
            Log.e("Failed to load image", e.getLocalizedMessage());
            profileImgIcon.setImageResource(R.mipmap.profile);
        }

        try {
            // Shown when the booking needs a destination and has none, unless it is already on
            // screen from an earlier poll. The dialog cannot be dismissed; OK opens the drop
            // picker, and onDropLocationSet closes the dialog.
            if (cabTrackingStatus.isDestinationRequired() && cabTrackingStatus.getDestination() == null
                    && (confirmDestinationDialog == null || !confirmDestinationDialog.isShowing())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                LinearLayout alertView = (LinearLayout) LayoutInflater.from(getContext())
                        .inflate(R.layout.common_alert, null);

                TextView title = alertView.findViewById(R.id.title);
                TextView msg = alertView.findViewById(R.id.msg);

                title.setText("Destination required");
                msg.setText("Please set destination to book this cab");

                final Button okButton = alertView.findViewById(R.id.okButton);
                final Button cancelPopup2Button = alertView.findViewById(R.id.cancelButton);

                cancelPopup2Button.setVisibility(View.GONE);
                okButton.setText("OK");

                alertView.requestLayout();

                okButton.setOnClickListener((view) -> {
                    mListener.selectDropLocation(1016);
                });

                builder.setView(alertView);
                builder.setCancelable(false);
                confirmDestinationDialog = builder.show();
            }

        } catch(Exception e){
            ErrorLog.add(ErrorLog.SEVERE, "dest_req", e);
        }


        try {

            // The server ETA is used only on the first call, before lastEtaUpdate is set. A time
            // of 5 gives "5 mins away", while 1 or 0 gives "1 min away" or "0 min away". A null
            // distance hides the ETA row instead.
            if (cabTrackingStatus.getDistance() != null && lastEtaUpdate == null) {

                etaText.setText((cabTrackingStatus.getTime() > 1
                        ? (cabTrackingStatus.getTime() + " mins away")
                        : (cabTrackingStatus.getTime() + " min away")));

            } else if (cabTrackingStatus.getDistance() == null) {

                etaContainer.setVisibility(View.GONE);
            }

        } catch (Exception e) {

            ErrorLog.add(ErrorLog.SEVERE, "track", e);
            etaContainer.setVisibility(View.GONE);
        }


        // Clears the row's listener before one target is chosen: the whole row when showDetails is
        // false, or only the call icon when true.
        callLayout.setOnClickListener(null);

        if (showDetails) {
            callButton.setOnClickListener(view -> {
                // ACTION_DIAL with a tel: URI opens the dialer with the number filled in; the user
                // still has to place the call.
                String contactNumber = "tel:" + cabResult.getDriver().getPhoneNumber();
                Log.d("callLayout intent ", contactNumber);
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(contactNumber));
                startActivity(intent);
            });
        } else {
            callLayout.setOnClickListener(view -> {
                String contactNumber = "tel:" + cabResult.getDriver().getPhoneNumber();
                Log.d("callLayout intent ", contactNumber);
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(contactNumber));
                startActivity(intent);
            });
        }

        progress.setVisibility(View.GONE);

        //Timer here for offset
        try {
            // Realigns the map 500 ms later, and only once the trip-locations panel has a measured
            // height and the map exists.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (tripLocations.getHeight() > 0 && map != null) {
                        int mapTop = Float.valueOf(trackingStatus.getY()).intValue() + trackingStatus.getHeight() + 10;
                        alignMapElements(mapTop);
                    }
                }
            }, 500);
        } catch (Exception e) {
            ErrorLog.add(ErrorLog.SEVERE, getString(R.string.log_recenter), e);
        }

        callLayout.setVisibility(View.VISIBLE);

        directionsHelper = new DirectionsHelper(map);

        // Compares whole-minute buckets of epoch milliseconds. A previous time 59 999 ms into
        // minute N and a current time at the start of minute N+1 differ by 1, so the ETA refreshes
        // although only 1 ms passed.
        if (lastEtaUpdate != null) {

            long previousTime = lastEtaUpdate.getTime() / 60000;
            long currentTime = (new Date()).getTime() / 60000;
            long timeDiff = currentTime - previousTime;

            if (timeDiff >= 1) {
                try {
                    //Update current ETA
                    updateEta();
                    lastEtaUpdate = new Date();
                } catch (Exception e) {
                    Log.e("ETA", " " + e.getLocalizedMessage());
                }
            }

        } else {
            // The first call only records the time; the server ETA set above is shown until the
            // next minute bucket.
            lastEtaUpdate = new Date();
        }

        try {
            // The OTP row is shown once an OTP is present and is never hidden again in this
            // method.
            if (cabTrackingStatus.getTripOtp() != null) {
                tripOtp.setText("Trip OTP: " + cabTrackingStatus.getTripOtp());
                tripOtpContainer.setVisibility(View.VISIBLE);
            }
        } catch(Exception e){
            ErrorLog.add(ErrorLog.WARNING, "otp", e);
        }
    }

    /**
     * Works only while the status is ACCEPTED. It computes the cab-to-pickup route off the UI
     * thread through NewDirectionsHelper on AsyncTask's serial executor, then applies the result
     * in onPostExecute on the UI thread. A null route leaves the display unchanged.
     */
    private void updateEta() {

        Log.d("update_eta", etaText.getText().toString());

        if (cabTrackingStatus.getStatus().equalsIgnoreCase("ACCEPTED")) {
            AsyncTask<Void,Void,RouteInfo> task =
                    new AsyncTask<Void, Void, RouteInfo>() {
                @Override
                protected RouteInfo doInBackground(Void[] voids) {
                    return NewDirectionsHelper.getRouteInfo(cabLocation, pickupLocation, getContext());
                }

                @Override
                protected void onPostExecute(RouteInfo routeInfo) {
                    super.onPostExecute(routeInfo);
                    if(routeInfo != null) {

                        etaContainer.setVisibility(View.VISIBLE);

                        // Accepts only a time value that does not grow. With 600 stored, 540 is
                        // shown and stored; 660 hides the ETA row and 600 is kept.
                        if(etaValue == -1 || routeInfo.getTimeValue() <= etaValue) {
                            etaText.setText(routeInfo.getTime());
                            etaValue = routeInfo.getTimeValue();
                        } else {
                            etaContainer.setVisibility(View.GONE);
                        }
                    }
                }
            };

            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        }

    }

    /**
     * Draws the pickup-to-destination route in the action-bar colour at routeWidth. The download
     * task writes the route's ETA into etaText. Without a destination (null or latitude 0), the
     * ETA row is hidden and routeShown is set anyway, so later polls do not retry. An exception
     * leaves routeShown false, so the next IN PROGRESS or START RIDE reply tries again.
     */
    private void showDropRoute() {

        if (dropLocation != null && dropLocation.latitude != 0) {
            try {
                etaLabel.setText("Destination ETA :");
                String directionsUrl = directionsHelper.getDirectionsUrl(pickupLocation, dropLocation);
                directionsHelper.newDownloadTask(true, map,
                        ContextCompat.getColor(getContext(), R.color.actionbar),
                        routeWidth, etaText, distance).execute(directionsUrl);
                routeShown = true;
            } catch (Exception e) {
                Log.e("route error", " " + e.getLocalizedMessage());
            }
        } else {
            etaContainer.setVisibility(View.GONE);
            routeShown = true;
        }
    }

    /**
     * Keeps the shared executor polling at the requested interval. A live executor with the same
     * delay is left as is. With a different delay it is shut down and the method recurses once
     * into the build branch. For example, running at 4 and asked for 10 gives a new executor at 10
     * s, whose first TrackingTask runs 1 s later.
     */
    private void continuePing(int delay) {

        try {

            Log.d("continue_ping", delay+"");

            //Start executor to ping update service
            if (statusUpdateService != null && !statusUpdateService.isShutdown()) {

                if (currentDelay != delay) {
                    statusUpdateService.shutdownNow();
                    statusUpdateService = null;
                    continuePing(delay);
                }
            } else {
                currentDelay = delay;
                // scheduleWithFixedDelay waits delay seconds after each run finishes. TrackingTask
                // only enqueues the call, so a slow reply does not push back the next poll.
                statusUpdateService = Executors.newSingleThreadScheduledExecutor();
                //Ping for status check every delay seconds
                statusUpdateService.scheduleWithFixedDelay(new TrackingTask(), 1, delay, TimeUnit.SECONDS);

            }

        } catch (Exception e) {
            Log.e("continue_ping", " " + e.getLocalizedMessage());
        }


    }

    /**
     * Also called directly by newInstance on the previous fragment, so it shuts the shared
     * executor down before the replacement starts polling.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (statusUpdateService != null) {
                statusUpdateService.shutdownNow();
                statusUpdateService = null;
            }

            // A newer fragment may already be the instance; only this one's own entry is cleared.
            if (instance == this)
                instance = null;

            if (mapView != null) {
                mapView.onDestroy();
            }
        } catch (Exception e) {
            ErrorLog.add(ErrorLog.SEVERE, "ondestroy", e);
        }
    }

    /**
     * Adds a pickup marker, adds or moves the cab marker, then frames the camera. Before START
     * RIDE it fits the pickup and cab; from START RIDE on it centres on the cab. Any uncaught
     * failure inside is logged and ends the call.
     */
    public void updateMap() {

        try {
            if (map != null) {

                try {
                    //Adding pickup location if exists
                    if (pickupLocation != null) {
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.title("Pickup").position(pickupLocation)
                                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pickup_loc));

                        // Each call adds another pickup marker at the current pickup. Only
                        // setupMap's map.clear removes earlier ones.
                        markerArray.add(map.addMarker(markerOptions));
                    }
                }catch(Exception e){
                    Log.e("Null Pickup"," "+e.getLocalizedMessage());
                }

                if (cabLocation != null) {

                    try {
                        // The cab marker is created once under key and moved on later calls.
                        if (!mMarkers.containsKey(key)) {
                            Marker marker = map.addMarker(new MarkerOptions().title("Cab Location").position(cabLocation)
                                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.car_new)));

                            mMarkers.put(key,marker);

                        } else {
                            mMarkers.get(key).setPosition(cabLocation);
                        }
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                }

                // Animates to HomeScreen.pickupLocation first. The computed update below then
                // replaces the animation.
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(HomeScreen.pickupLocation
                        , Constants.MAP_ZOOM);
                map.animateCamera(cameraUpdate);

                if(mMarkers != null) {
                    //Map bounds with pickup
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();

                    // Before any tracking reply, cabTrackingStatus is null and this check throws,
                    // or the cab lookup in the else branch finds no marker. In both cases the
                    // outer catch ends the call after the pickup animation.
                    if (pickupLocation != null && !cabTrackingStatus.getStatus().equalsIgnoreCase("START RIDE")) {

                        int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
                        int screenHeight = this.getResources().getDisplayMetrics().heightPixels;

                        // Padding is 40% of the shorter screen side. For example, 1080 × 1920
                        // gives 432 px around the pickup-and-cab bounds.
                        int marginPixels = (int) (Math.min(screenWidth, screenHeight) * 0.4);

                        builder.include(pickupLocation);

                        // mMarkers holds only the cab marker, so the bounds span exactly the
                        // pickup and the cab.
                        for (Marker marker : mMarkers.values()) {
                            builder.include(marker.getPosition());
                        }

                        cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), screenWidth, screenHeight, marginPixels);

                    } else {
                        //Center on the cab if pickup is not available or the ride has started
                        cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(
                                mMarkers.get(key).getPosition().latitude,
                                mMarkers.get(key).getPosition().longitude),
                                Constants.MAP_ZOOM);
                    }

                    map.setMaxZoomPreference(Constants.MAP_ZOOM);
                }
                // If the framed animation throws, the camera jumps to HomeScreen.pickupLocation
                // without animating.
                try {
                    map.animateCamera(cameraUpdate);
                } catch (Exception e) {

                    //Fall back to moving the camera to the pickup
                    cameraUpdate = CameraUpdateFactory.newLatLngZoom(HomeScreen.pickupLocation
                            , Constants.MAP_ZOOM);
                    map.moveCamera(cameraUpdate);
                }
            }
        } catch (Exception e) {
            Log.e("UpdateMapError", e.getLocalizedMessage());
            e.printStackTrace();
        }

    }

    /**
     * Covers network failures of both polls and the cancel request. The executor runs on its own
     * schedule, so polling continues after a failed poll. After a failed cancel, polling stays
     * stopped because confirmCancel already shut it down.
     */
    @Override
    public void onFailure(Call<CabTrackingStatus> call, Throwable t) {
        try {
            Toast.makeText(getActivity(), "Failed to update status", Toast.LENGTH_SHORT).show();
            mListener.closeDialog();

            Log.e("cancelBooking", " " + t.getLocalizedMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

     void alignMapElements(int mapTopLeft){
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        /**
         * Called from setupMap each time the map is set up.
         */
        boolean ensureLocationPermission();

        void closeDialog();

        /**
         * Called on every ending that does not show a bill: a second TIME OUT, DRIVER CANCELED,
         * REJECTED, BUSY, RIDER CANCELED, and a local cancel while the timeout message is showing.
         */
        void onBookingCanceled();

        /**
         * showRetry is true for failure messages and false for the arrival notice.
         */
        void showSnackbar(String msg, CabTrackingFragment rideFragment, boolean showRetry);

        void setTransparentBackground(boolean flag);

        void showSosPageDuringRide(String bookingId);

        /**
         * Called for END RIDE and RIDE COMPLETE with the final status, after which polling stops.
         */
        void showBill(CabTrackingFragment tripFragment, CabTrackingStatus cabTrackingStatus);

        /**
         * Both the edit-destination button and the "Destination required" dialog pass 1016.
         */
        void selectDropLocation(int requestCode);

        /**
         * Called once from onCreate.
         */
        void stopSearch();
    }

    /**
     * Runs on the executor thread at each tick. It chooses a trackCab call by bookingStatus and
     * enqueues it with the fragment as callback, so the reply lands in onResponse or onFailure.
     */
    class TrackingTask implements Runnable {

        @Override
        public void run() {

            Log.d("bookingStatus","-"+bookingStatus);

            try {
                // A null bookingStatus makes this switch throw. The catch below swallows it, so a
                // null mode polls nothing.
                switch (bookingStatus) {
                    case "AlreadyBooked":

                        // The original JSON is parsed again on every tick, so cab, pickup and drop
                        // are reset to their booked values before each reply updates them.
                        CabTrackingStatus cabTrackingStatus = new Gson().fromJson(cabRequestResultJson, CabTrackingStatus.class);
                        Call<CabTrackingStatus> call = RestClient.getRestService(getContext()).trackCab(cabTrackingStatus.getId());

                        try {
                            //load initial request json
                            CabTrackingStatus cabRequestJson = cabTrackingStatus;

                            cabLocation = new LatLng(cabRequestJson.getLocation().getLat(),
                                    cabRequestJson.getLocation().getLng());

                        } catch(Exception e){
                            Log.e("track error"," "+e.getLocalizedMessage());
                        }

                        try{
                            pickupLocation = new LatLng(cabTrackingStatus.getPickup().getLat(),
                                    cabTrackingStatus.getPickup().getLng());

                        } catch(Exception e){
                            // A JSON without a pickup falls back to HomeScreen.pickupLocation, if
                            // that is set.
                            if(HomeScreen.pickupLocation != null){
                                pickupLocation = HomeScreen.pickupLocation;
                            }
                        }

                        try{
                            dropLocation = new LatLng(cabTrackingStatus.getDestination().getLat(),
                                    cabTrackingStatus.getDestination().getLng());

                        } catch (Exception e){
                            // A JSON without a destination clears dropLocation, so showDropRoute
                            // hides the ETA.
                            dropLocation = null;
                        }

                        cancelButton.setTag(cabTrackingStatus.getId());
                        cancelButton2.setTag(cabTrackingStatus.getId());

                        // enqueue is asynchronous; the reply reaches onResponse later on the main
                        // thread.
                        call.enqueue(CabTrackingFragment.this);
                        break;

                    case "processing":

                        CabRequestResult cabRequestResult = new Gson().fromJson(cabRequestResultJson, CabRequestResult.class);

                        try {
                            //load initial request json
                            CabRequestResult cabRequestJson = cabRequestResult;

                            cabLocation = new LatLng(cabRequestJson.getLocation().getLat(),
                                    cabRequestJson.getLocation().getLng());

                        } catch(Exception e){
                            Log.e("track error"," "+e.getLocalizedMessage());
                        }

                        cancelButton.setTag(cabRequestResult.getId());
                        cancelButton2.setTag(cabRequestResult.getId());

                        RestClient.getRestService(getContext())
                                .trackCab(cabRequestResult.getId())
                                .enqueue(CabTrackingFragment.this);

                        break;

                    case "RESUME_RIDE":

                        // In this mode the stored string itself is passed to trackCab as the
                        // booking id.
                        RestClient.getRestService(getContext())
                                .trackCab(cabRequestResultJson)
                                .enqueue(CabTrackingFragment.this);

                        break;

                    default:
                        // Runs on every tick for an unknown mode, sending nothing to the server.
                        cancelButton.setEnabled(false);
                        cancelButton2.setEnabled(false);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

}
