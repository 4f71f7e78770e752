/*
 * Runs the rider's map home screen. It gets location permission, asks Play Services to turn GPS
 * on, follows the device with fused location updates and lets the rider set pickup and drop
 * points, drawing the route between them. A ride mode first fetches a status for the drop point
 * and tests it against the city polygon, then fetches cab categories and shows them as tiles that
 * open a booking fragment. Trip state lives in static fields that fragments and onActivityResult
 * also read, so mode flags must still hold when results arrive. Drawer screens share
 * fragmentContainer, tracked by fragmentTag for back navigation and gotoHome.
 */
package com.veldavel.ozonerider;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.SquareCap;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.maps.android.PolyUtil;
import com.veldavel.ozonerider.adapters.NavigationDrawerAdapter;
import com.veldavel.ozonerider.err.ErrorLog;
import com.veldavel.ozonerider.location.GeocodingTask;
import com.veldavel.ozonerider.models.AllCabsData;
import com.veldavel.ozonerider.models.BookNow;
import com.veldavel.ozonerider.models.CabAvailabilityDetails;
import com.veldavel.ozonerider.models.CabCategoryList;
import com.veldavel.ozonerider.models.CabTrackingStatus;
import com.veldavel.ozonerider.models.City;
import com.veldavel.ozonerider.models.ContactDetails;
import com.veldavel.ozonerider.models.Coupon;
import com.veldavel.ozonerider.models.PrebookLocations;
import com.veldavel.ozonerider.models.PrebookRequest;
import com.veldavel.ozonerider.models.ProfileUpdate;
import com.veldavel.ozonerider.models.SearchCabRequest;
import com.veldavel.ozonerider.models.SearchCabResult;
import com.veldavel.ozonerider.models.TWLocation2;
import com.veldavel.ozonerider.models.Tariff;
import com.veldavel.ozonerider.models.overview.BoundsInfo;
import com.veldavel.ozonerider.network.RestClient;
import com.veldavel.ozonerider.service.MapsCommon;
import com.veldavel.ozonerider.storage.CommonDatabaseHelper;
import com.veldavel.ozonerider.storage.SharedPrefs;
import com.veldavel.ozonerider.storage.UserDatabaseHelper;
import com.veldavel.ozonerider.utils.GIFView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity implements the callback interface of every fragment it hosts, so any hosted
 * fragment can call back into it; a few of these callbacks (onFragmentInteraction,
 * onListFragmentInteraction, stopSearch, the animation listener methods) have empty bodies here.
 */
public class HomeScreen extends BaseActivity implements OnMapReadyCallback, Animation.AnimationListener,
        NavigationDrawerAdapter.DrawerCallback, HelpFragment.OnFragmentInteractionListener,
        RideHistoryFragment2.OnFragmentInteractionListener, OngoingRideFragment.OnFragmentInteractionListener,
        CompletedRideFragment.OnFragmentInteractionListener, NotificationDataFragment.OnListFragmentInteractionListener,
        SosFragment.OnFragmentInteractionListener, ReferralFragment.OnFragmentInteractionListener,
        PaymentsFragment.OnFragmentInteractionListener, OutstationPrompt.OnFragmentInteraction,
        ViewUsageTermsFragment.OnFragmentInteractionListener, ProfileFragment.OnFragmentInteractionListener,
        BillFragment.OnFragmentInteractionListener,RideLaterFragment2.OnFragmentInteractionListener,
        RideNowFragment.OnFragmentInteractionListener,CabTrackingFragment.OnFragmentInteractionListener
        ,CouponFragment.OnFragmentInteractionListener {

    /**
     * Rental mode flag. Together with isRideNow and isOutstaion it decides which category query
     * getAvailableCabs sends and which trip type a category tile passes on. gotoHome,
     * onBackPressed and onResume all set it back to false.
     */
    public static boolean rental;

    /**
     * The same request code serves both the runtime permission request and the location-settings
     * resolution dialog, so it appears in both onRequestPermissionsResult and onActivityResult.
     */
    private static final int REQUEST_LOCATION = 199;

    /**
     * Latest fix from the fused location callback in setMarker, or null before the first fix
     * arrives. onActivityResult's case 99 refreshes the status at this point.
     */
    public static LatLng currentLatLng;

    /**
     * Held statically and reassigned in every onCreate. Reverse geocoding writes addresses into
     * them, and their text is read back as the start and drop addresses for cab search and booking
     * requests.
     */
    public static TextView pickupLocationText, dropLocationText;
    public LinearLayout tripLocations;
    /**
     * The chosen trip endpoints. onCreate and onDestroy null them, and the first location fix
     * fills pickupLocation. scheduleRide and every mode action refuse to continue while either one
     * is null.
     */
    public static LatLng pickupLocation, dropLocation;
    public static LatLng newDropLocation;
    /**
     * Assigned in onMapReady. Every method that adds markers, polylines or camera moves uses it
     * directly without a null check.
     */
    public static GoogleMap mMap;
    /**
     * Built once in connectGoogleApiClient and reused by later instances because it is static.
     * onStop disconnects it, and isConnected() decides whether noLocation can go on or must
     * connect first.
     */
    public static GoogleApiClient mGoogleApiClient;
    /**
     * Latest Location object from the fused provider. launch uses it to fetch a status for where
     * the rider is standing.
     */
    public static Location currentLocation;
    /**
     * Gates the location callback. onCreate sets it to true and onDestroy to false, so a callback
     * registered by a destroyed instance stops changing pickup, camera or markers.
     */
    public static boolean plot;
    /**
     * The callback setMarker registered last. The next setMarker and onDestroy remove it, so one
     * callback at most gets the fixes.
     */
    private LocationCallback locationCallback;

    Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ProgressBar progress;
    private ImageView pickupDropIcon;
    /**
     * Tag of the screen that currently fills fragmentContainer; an empty string means the bare map
     * home. onBackPressed uses it to choose between gotoHome and default back handling, and
     * gotoHome removes the fragment with this tag.
     */
    public static String fragmentTag = "";

    /**
     * The current route polyline and its options, kept statically. Each new route and every reset
     * removes the old line first so that only one route is shown.
     */
    private static Polyline line;
    private static PolylineOptions polylineOptions;
    /**
     * Grid of cab category tiles built by showCategoryFilter. A map tap, gotoHome, onBackPressed
     * and onResume hide it and empty it.
     */
    private static GridLayout cabTypeGrid;
    private FrameLayout mapParent;

    /**
     * Maps a category name to the vendor list recorded for it. showCategoryFilter rebuilds it, and
     * only the first vendor seen for each category goes in.
     */
    public static HashMap<String, ArrayList<CabCategoryList>> availableCategories = new HashMap<>();
    /**
     * True when "Ride Now" was chosen. It picks RideNowFragment over RideLaterFragment2 in
     * gotoRideLaterScreen and decides which class onActivityResult casts the "RideLater"-tagged
     * fragment to.
     */
    public static boolean isRideNow;
    /**
     * The full vendor list from the latest category response, kept for hosted fragments to read.
     */
    public static ArrayList<CabCategoryList> allVendorList;
    /**
     * Holds exactly one lower-cased category name after a tile is tapped, because the tap handler
     * clears the set before adding.
     */
    public static HashSet<String> selectedFilters = new HashSet<>();
    /**
     * Polygon of the city's outer bounds built in showCityBounds. It stays null until a status
     * with bounds enabled has been handled, and onActivityResult's case 1016 tests the new drop
     * point against it.
     */
    public static List<LatLng> boundPoints;
    private FrameLayout fragmentContainer;
    /**
     * Set when the user is sent to app settings from alertForNeverAskAgain. onResume then checks
     * the permission again and either re-prompts or restarts the location flow.
     */
    private static boolean never_ask_again;
    private AlertDialog alert;

    /**
     * Request code for the profile file picker; onActivityResult handles it under this name.
     */
    private static final int FILE_SELECT_CODE = 125;

    private Snackbar snackbar;
    public LocationRequest mLocationRequest;
    private TextView footNote;
    public Snackbar errorSnackBar;
    public static LinearLayout mainContainer;
    public static LinearLayout mapContainer;
    /**
     * Volatile so that writes are seen across threads. gotoHome and onLogout reset it to false.
     */
    public static volatile boolean stopSearch;
    /**
     * Set when the rider taps "Track Now" on a booking dialog. The next gotoHome then clears the
     * drop point even when it would otherwise keep it.
     */
    public static boolean isHomeCleared;

    @Override
    public LatLng getCurrentLatLng() {
        return currentLatLng;
    }

    @Override
    public Location getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Last status response from showStatus. reverseGeoPickupLocation compares zip codes against
     * its bounds info, and updatePolicyAcceptance clears its policy content.
     */
    public static com.veldavel.ozonerider.models.overview.Status currentStatus;
    /**
     * A fixed vendor id sent with the nearby-cab search and with every category query in
     * getAvailableCabs.
     */
    public static String currentVendorId = "5d1dc7f776eef409bc5287f5";
    public static String currentServicedProvideId = "5d1dd26fe9c3a84029f7318b";
    public AllCabsData allCabsData;
    public ImageView centerButton;

    private HashMap<String, Marker> mMarkers = new HashMap();
    private boolean isAlreadyConnected = false;
    private LatLng locationMarker;
    String key = "CurrentLocation";
    public Bundle bundle = null;
    AlertDialog playStoreRatingAlert = null;
    AlertDialog policyPrompt = null;
    /**
     * Parallel arrays that feed the home action list by index. navigation() switches on the label
     * text, so renaming an entry here means changing the matching case there too.
     */
    String[] action_names = {"Ride Now", "Ride Later"};
    Integer[] action_images = {R.drawable.ride_now_96, R.drawable.upcoming_rides_96};
    RecyclerView recyclerview_homepage;
    ActionsAdapter madapter;
    public LinearLayout root;
    /**
     * True after the recenter button is pressed. While it is true, the first-fix block in the
     * location callback leaves pickupLocation alone. Tapping the pickup or drop field sets it back
     * to false.
     */
    public boolean isRecenterClicked = false;
    /**
     * Stays true until a location fix has set pickupLocation from the device position, which
     * happens only when isRecenterClicked is false.
     */
    boolean flagfirst = true;
    /**
     * Pickup and drop markers owned by this screen. initiateGPSState, gotoHome and drawRoute
     * remove them from the map and start a fresh list.
     */
    private ArrayList<Marker> markerArray = new ArrayList<>();
    /**
     * Outstation mode flag. When set, getAvailableCabs sends the long-distance flag, and a tapped
     * tile opens the booking screen with the trip type chosen in the outstation prompt.
     */
    public boolean isOutstaion = false;
    /** The trip type chosen in the outstation prompt (oneway or roundtrip), for the booking form. */
    String outstationType = "roundtrip";

    public Button scheduleRide;

    /**
     * Sets up views, the drawer, the action list, click handlers and the map, then starts the
     * permission, GPS and connection chain through initiateGPSState.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Clears the stored trip ids before anything else runs. From then on, resumeRide uses
        // stored ids only if showCabTracking has saved new ones.
        SharedPrefs.getInstance(getApplicationContext()).setTripDetails(null, null);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);

        // These statics can outlive an earlier instance, so they are reset here and the new screen
        // starts with no endpoints.
        pickupLocation = null;
        dropLocation = null;

        // Lets the location callback act again; an earlier onDestroy may have turned it off.
        plot = true;
        isRideNow = false;

        scheduleRide = findViewById(R.id.scheduleRide);
        pickupLocationText = findViewById(R.id.pickupLocationText);
        footNote = findViewById(R.id.footNote);
        dropLocationText = findViewById(R.id.dropLocationText);
        centerButton = findViewById(R.id.centerButton);
        root = findViewById(R.id.root);
        toolbar = findViewById(R.id.toolbar);
        tripLocations = findViewById(R.id.tripLocations);
        progress = root.findViewById(R.id.geocodingProgress);
        pickupDropIcon = root.findViewById(R.id.pickupdrop);
        recyclerview_homepage = findViewById(R.id.recyclerview_homepage);
        cabTypeGrid = findViewById(R.id.cabTypeGrid);
        setSupportActionBar(toolbar);
        bundle = getIntent().getExtras();

        mainContainer = root.findViewById(R.id.mainContainer);
        // Turns off animated layout changes on the main container, so showing or hiding children
        // happens at once.
        mainContainer.setLayoutTransition(null);

        mapContainer = root.findViewById(R.id.mapContainer);
        fragmentContainer = root.findViewById(R.id.fragmentContainer);
        tripLocations = root.findViewById(R.id.tripLocations);
        drawerLayout = findViewById(R.id.drawer_layout);
        // The drawer menu is a RecyclerView. NavigationDrawerAdapter receives this activity and
        // calls the DrawerCallback methods, such as showRideHistory or gotoProfile, on it.
        RecyclerView navView = (RecyclerView) drawerLayout.findViewById(R.id.nav_menu);
        navView.setAdapter(new NavigationDrawerAdapter(this));
        navView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // A horizontal list of the home actions, built from action_names and action_images.
        recyclerview_homepage.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerview_homepage.setHasFixedSize(true);
        madapter = new ActionsAdapter(getApplicationContext(), action_names, action_images);
        recyclerview_homepage.setAdapter(madapter);

        // Recenter re-runs the whole location chain, which clears the route and markers. Because
        // isRecenterClicked is set first, the next first fix moves the camera but does not
        // overwrite pickupLocation.
        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Each tappable view here disables itself and re-enables after 200 ms, so a quick
                // double tap cannot start the same action twice.
                v.setClickable(false);
                v.setEnabled(false);
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                v.setClickable(true);
                                v.setEnabled(true);
                            }
                        },
                        200);
                isRecenterClicked = true;
                initiateGPSState();
            }
        });


        // Entry point for the schedule button. It checks that both endpoints are set before asking
        // for a status and cab categories.
        scheduleRide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setClickable(false);
                v.setEnabled(false);
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                v.setClickable(true);
                                v.setEnabled(true);
                            }
                        },
                        200);
                // Any earlier error snackbar is dismissed first so that messages do not stack.
                // Only the first missing field is reported: both, then pickup, then drop.
                if (errorSnackBar != null) {
                    errorSnackBar.dismiss();
                }
                if (pickupLocation == null && dropLocation == null) {
                    errorSnackBar = Snackbar
                            .make(mapContainer, "Please enter Pickup and Drop locations", Snackbar.LENGTH_LONG)
                            .setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    errorSnackBar.dismiss();
                                }
                            }).setActionTextColor(getResources().getColor(R.color.cyan));
                    errorSnackBar.show();
                } else if (pickupLocation == null) {
                    errorSnackBar = Snackbar
                            .make(mapContainer, "Please enter Pickup location", Snackbar.LENGTH_LONG)
                            .setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    errorSnackBar.dismiss();
                                }
                            }).setActionTextColor(getResources().getColor(R.color.cyan));
                    errorSnackBar.show();
                } else if (dropLocation == null) {
                    errorSnackBar = Snackbar
                            .make(mapContainer, "Please enter Drop location", Snackbar.LENGTH_LONG)
                            .setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    errorSnackBar.dismiss();
                                }
                            }).setActionTextColor(getResources().getColor(R.color.cyan));
                    errorSnackBar.show();
                } else {
                    // Marks that this status request came from an explicit action, so
                    // showCityBounds and showStatus clear the flag once they have fetched cabs.
                    isStatusAPIHit = true;
                    showStatus(dropLocation);
                }
            }
        });
        // Opens the place picker for pickup. No result comes back here; when the user returns,
        // onResume calls showMapDetails, which draws from the static endpoints.
        pickupLocationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setClickable(false);
                v.setEnabled(false);
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                v.setClickable(true);
                                v.setEnabled(true);
                            }
                        },
                        200);
                // Setting this back to false lets a pending first-fix update replace
                // pickupLocation with the device position again.
                isRecenterClicked = false;

                getPickupLocation();
            }
        });
        dropLocationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setClickable(false);
                v.setEnabled(false);
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                v.setClickable(true);
                                v.setEnabled(true);
                            }
                        },
                        200);
                isRecenterClicked = false;

                getDropLocation();
            }
        });

        // The map loads asynchronously; onMapReady then calls setMarker. initiateGPSState runs
        // meanwhile, so setMarker can be reached both from onMapReady and from noLocation.
        SupportMapFragment mapFragment1 = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapGoogle);
        mapFragment1.getMapAsync(this);
        initiateGPSState();

    }

    /**
     * Acts on a notification or deep link and then refreshes the pickup address and status. It
     * reads LAUNCH_MODE, id and status from the activity's intent extras, not from the bundle
     * parameter.
     */
    void launch(Bundle bundle) {


        if (getIntent().getExtras() != null) {

            Bundle extras = getIntent().getExtras();
            final String launchMode = extras.getString("LAUNCH_MODE");
            final String requestId = extras.getString("id");
            final String status = extras.getString("status");


            // Dispatch is posted 1000 ms later on the current looper. For example, LAUNCH_MODE "N"
            // with status "trip_completed" contains "complete" and opens ride history, while a
            // status without cancel, complete or end resumes tracking for that id.
            new android.os.Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            if (launchMode != null) {
                                switch (launchMode) {
                                    // Mode "O" opens the offers and notifications screen.
                                    case "O":
                                        showOffers();
                                        break;
                                    case "N":
                                        if (status != null && status.contains("cancel")) {
                                            Toast.makeText(HomeScreen.this, "Trip was cancelled", Toast.LENGTH_SHORT).show();
                                            showRideHistory();
                                        } else if (status != null && (status.contains("complete") || status.contains("end"))) {
                                            showRideHistory();
                                        } else {
                                            resumeRide(requestId);
                                        }
                                        break;
                                    // Any other mode, and also a missing mode, clears the app-wide
                                    // passive booking details.
                                    default:
                                        VeldavelApp.passiveBookingDetails = null;
                                        break;
                                }
                            } else
                                VeldavelApp.passiveBookingDetails = null;
                        }

                    }
                    , 1000);


        }
        // Runs on every launch, with or without extras: the pickup address is refreshed and a
        // status is fetched for the device position when one is known.
        if (pickupLocation != null) {
            reverseGeoPickupLocation(pickupLocationText);

        }
        if (currentLocation != null) {
            showStatus(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
        }
    }


    /**
     * Entry point of the location chain, called from onCreate, recenter, permission results and
     * settings results. It always clears the route and markers first. Without both permissions it
     * requests them and waits for onRequestPermissionsResult; with them, and with Play Services
     * usable, it continues in noLocation.
     */
    public void initiateGPSState() {
        // Removing the old polyline and markers here means a retry or recenter always starts from
        // an empty map before new ones are drawn.
        if (line != null) {
            line.remove();
            line = null;
        }
        if (markerArray != null) {

            if (markerArray.size() > 0) {
                for (int i = 0; i < markerArray.size(); i++) {
                    markerArray.get(i).remove();
                }
            }
            markerArray.clear();
            markerArray = new ArrayList<>();
        }
        // Both coarse and fine permission must be granted. If either is missing, both are
        // requested together under REQUEST_LOCATION.
        if (ActivityCompat.checkSelfPermission(HomeScreen.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(HomeScreen.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        } else {
            if (servicesPlayServicesAvailable()) {
                noLocation();
            }
        }
    }

    /**
     * Returns true only when Play Services reports SUCCESS. Any other code shows the library's
     * error dialog, with request code 0, and returns false, which ends the chain there.
     */
    private boolean servicesPlayServicesAvailable() {
        int GPS_Response = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (GPS_Response == ConnectionResult.SUCCESS)
            return true;
        else {
            // The dialog's result is not handled in onActivityResult, so after the user resolves
            // the problem the chain only restarts through another call to initiateGPSState.
            GooglePlayServicesUtil.getErrorDialog(GPS_Response, this, 0).show();
            return false;
        }
    }


    /**
     * Chooses the next step of the location chain and always returns false. GPS off leads to the
     * settings flow. GPS on with a connected client refreshes the map, starts updates and handles
     * launch extras. GPS on without a connection connects first, and onConnected comes back here.
     */
    public boolean noLocation() {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; network location being on does not count.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            enableLoc();
        } else {
            // showMapDetails, setMarker and launch run only once the client is connected, because
            // setMarker and launch depend on location services and status calls.
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                showMapDetails();
                setMarker();
                launch(bundle);
            } else {
                // onConnected calls noLocation again once the connection completes, guarded by
                // isAlreadyConnected.
                connectGoogleApiClient();
            }
        }
        return false;
    }

    /**
     * Asks Play Services to bring up the in-app "turn on location" dialog. This needs a connected
     * client and the mLocationRequest created in connectGoogleApiClient; without a connection it
     * connects first, and the flow returns through onConnected and noLocation.
     */
    private void enableLoc() {

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // mLocationRequest is always created in connectGoogleApiClient before the client can
            // report connected, so it is set whenever this branch runs.
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(mLocationRequest);
            // setAlwaysShow(true) asks for the dialog to be shown even when the request could be
            // partly met.
            builder.setAlwaysShow(true);

            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

                @Override
                public void onResult(LocationSettingsResult result) {
                    final com.google.android.gms.common.api.Status status = result.getStatus();
                    // RESOLUTION_REQUIRED shows the system dialog, whose answer arrives in
                    // onActivityResult under REQUEST_LOCATION. CANCELED sends the user to app
                    // settings. SUCCESS and any other codes do nothing here.
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            try {

                                status.startResolutionForResult(HomeScreen.this, REQUEST_LOCATION);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                            }
                            break;
                        // Sends the user to the app settings screen through alertForNeverAskAgain.
                        case LocationSettingsStatusCodes.CANCELED:
                            alertForNeverAskAgain("Please turn on GPS!");
                            break;
                    }
                }
            });
        } else {
            connectGoogleApiClient();
        }
    }

    /**
     * Prepares a high-accuracy location request and connects the shared client, building it on
     * first use. The onConnected callback then moves the chain forward.
     */
    private void connectGoogleApiClient() {

        // Reset so that the next onConnected runs noLocation exactly once for this connect
        // attempt.
        isAlreadyConnected = false;
        // A fresh request object on every call; enableLoc's settings check uses whichever one is
        // current.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Built only once because the field is static. Auto-manage ties the client to this
        // activity's lifecycle under client id 0, and connection callbacks come to this activity.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addApi(Places.GEO_DATA_API)
                    .addApi(Places.PLACE_DETECTION_API)
                    .enableAutoManage(this, 0, this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        // Connecting an already connected client triggers no new onConnected, so nothing else
        // moves in that case.
        mGoogleApiClient.connect();
    }

    /**
     * Shows a dialog that cannot be cancelled and whose only button opens this app's system
     * settings page. Any alert already showing is dismissed first, so only one is ever up.
     */
    private void alertForNeverAskAgain(final String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setTitle("Permission Required!!!");
        // The settings intent carries a package: URI with this app's package name and
        // FLAG_ACTIVITY_NEW_TASK.
        builder.setPositiveButton("Goto Settings", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (alert != null && alert.isShowing())
                    alert.dismiss();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = Uri.fromParts("package", HomeScreen.this.getPackageName(), null);
                intent.setData(uri);
                HomeScreen.this.startActivity(intent);

                // Once set, onResume checks the permission again when the user comes back from
                // settings.
                never_ask_again = true;
            }
        });
        // onPause and onStop also dismiss this alert, so it does not leak past the activity's
        // visible life.
        if (alert != null && alert.isShowing())
            alert.dismiss();
        alert = builder.create();
        alert.show();

    }


    /**
     * Configures the map and starts location updates. The map is used with no null check
     * afterwards, so map-dependent work assumes this has already run.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        mMap.getUiSettings().setZoomGesturesEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(true);

        // Caps zoom at 16. This also limits how close the single-point camera bounds in the
        // location callback can zoom in.
        mMap.setMaxZoomPreference(16);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        // Tapping the map hides and empties the category tiles and the footnote, which dismisses a
        // category choice without leaving the screen.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

                cabTypeGrid.removeAllViews();
                cabTypeGrid.setVisibility(View.GONE);
                footNote.setVisibility(View.GONE);


            }
        });


        // Location updates start only once the map exists, because the callback moves the camera
        // on mMap.
        setMarker();
    }

    /**
     * Registers fused location updates that keep pickup, camera and nearby cab markers in step
     * with the device. Without permission, or with GPS off, it goes back to initiateGPSState
     * instead.
     */
    public void setMarker() {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Asks for updates at most every 5000 ms, and only after a move of at least 5 metres, at
        // high accuracy.
        LocationRequest locationRequest =  new LocationRequest();
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setSmallestDisplacement(5);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        FusedLocationProviderClient mFusedLocationProviderClient = LocationServices.
                getFusedLocationProviderClient(this);
        if (locationCallback != null)
            mFusedLocationProviderClient.removeLocationUpdates(locationCallback);
        // Java evaluates && before ||, so this reads as (fine denied and coarse denied) or GPS
        // off. Having either permission is enough when GPS is on.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            initiateGPSState();
        } else
        mFusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        // The latest fix in the batch becomes currentLocation, currentLatLng and
                        // locationMarker.
                        if (plot) {
                            Location location = locationResult.getLastLocation();

                            locationMarker = new LatLng(location.getLatitude(), location.getLongitude());
                            currentLocation = location;
                            currentLatLng = locationMarker;
                            // Runs at most once per instance, and only if the rider has not
                            // pressed recenter. It makes the device position the pickup point,
                            // fetches a status for it and reverse-geocodes the address.
                            if (flagfirst) {
                                // If recenter was pressed first, flagfirst stays true, so a later
                                // fix can still take over pickup once isRecenterClicked is
                                // cleared.
                                if (!isRecenterClicked) {
                                    Log.d("isRecenterClicked",""+isRecenterClicked);
                                    flagfirst = false;
                                    pickupLocation = currentLatLng;
                                    showStatus(pickupLocation);
                                    reverseGeoPickupLocation(pickupLocationText);
                                }
                            }

                            // Bounds made of a single point centre the camera on the fix. For
                            // example, a 1080 by 1920 screen gives padding 0.40 times 1080, which
                            // is 432 px, and the zoom preference of 16 caps how close this gets.
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            builder.include(locationMarker);
                            int width = HomeScreen.this.getResources().getDisplayMetrics().widthPixels;
                            int height = HomeScreen.this.getResources().getDisplayMetrics().heightPixels;
                            // Padding is 40% of the shorter screen side, cast down to an int.
                            int padding = (int) (Math.min(width, height) * 0.40);
                            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, padding);
                            mMap.animateCamera(cu);
                            // Nearby cabs are searched again on every update that passes the
                            // interval and displacement limits.
                            searchCabs();
                        }

                    }
                }
                , null
        );
    }

    /**
     * Fetches nearby cabs around pickupLocation and drops a marker for each one, with the icon
     * chosen by category and the title set to its time in minutes.
     */
    private void searchCabs() {
        final SearchCabRequest searchCabRequest = new SearchCabRequest(pickupLocation);

        try {
            // The address is optional. Any exception while reading the pickup text is ignored, and
            // the request goes out without it.
            searchCabRequest.setAddress(new SearchCabRequest.Address(pickupLocationText.getText().toString(), ""));
        } catch (Exception Ignore) {
        }
        // The same fixed vendor id as in the category requests.
        searchCabRequest.setVendorId(currentVendorId);
        final Call<SearchCabResult> searchCabResultCall;

        searchCabResultCall = RestClient.getRestService(this).searchCabs(searchCabRequest);
        searchCabResultCall.enqueue(new Callback<SearchCabResult>() {
            @Override
            public void onResponse(Call<SearchCabResult> call, Response<SearchCabResult> response) {
                // Responses that are not successful are dropped silently; only successful bodies
                // are parsed.
                if (!response.isSuccessful())
                    return;
                try {
                    SearchCabResult searchCabResult = response.body();
                    Log.d("SearchCabsThread", "Status " + response.code());

                    // Any exception while reading the body, including a null body, ends in the
                    // catch below and is logged.
                    ArrayList<CabAvailabilityDetails> cabList = searchCabResult.getCabList();
                    if (searchCabResult == null || searchCabResult.getCabList() == null)
                        return;
                    if (cabList.size() > 0) {
                        List<Marker> markerList = new ArrayList(mMarkers.values());

                        if (markerList.size() > 0) {
                            for (int i = 0; i < markerList.size(); i++) {
                                markerList.get(i).remove();
                            }
                        }
                        markerList.clear();
                        markerList = new ArrayList();

                        // "bike" and "auto" match ignoring case and get their own icons; every
                        // other category uses the car icon. For example, time 3 gives the title "3
                        // min".
                        for (int i = 0; i < cabList.size(); i++) {

                            LatLng cab = new LatLng(cabList.get(i).getLocation().getLat(), cabList.get(i).getLocation().getLng());
                            if (cabList.get(i).getCategory().equalsIgnoreCase("bike")) {

                                markerList.add(mMap.addMarker(new MarkerOptions().title(cabList.get(i).getTime() + " min").position(cab)
                                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.bike))));
                            } else if (cabList.get(i).getCategory().equalsIgnoreCase("auto")) {
                                markerList.add(mMap.addMarker(new MarkerOptions().title(cabList.get(i).getTime() + " min").position(cab)
                                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.auto))));
                            } else {
                                markerList.add(mMap.addMarker(new MarkerOptions().title(cabList.get(i).getTime() + " min").position(cab)
                                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.car_new))));
                            }
                        }
                        mMarkers.clear();
                        for (int i = 0; i < markerList.size(); i++) mMarkers.put(String.valueOf(i), markerList.get(i));
                    }
                } catch (Exception e) {
                    Log.e("SearchCabForMap Error:", "" + e.getMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<SearchCabResult> call, Throwable t) {
                Log.e("SearchCabs", "Failed for " + "tntaxi");
                t.printStackTrace();
            }
        });
    }

    /**
     * Starts the place picker with flag "pickup" using startActivity, so no result comes back
     * through onActivityResult.
     */
    public void getPickupLocation() {
        Intent intent = new Intent(HomeScreen.this, CustomPlacePicker.class);
        intent.putExtra("flag", "pickup");
        startActivity(intent);
    }

    /**
     * Same as getPickupLocation but with flag "drop".
     */
    public void getDropLocation() {
        Intent intent = new Intent(HomeScreen.this, CustomPlacePicker.class);
        intent.putExtra("flag", "drop");
        startActivity(intent);
    }


    /**
     * Opens the booking form for the chosen category. The entry fields are disabled first so the
     * map screen cannot start a second booking underneath; onResume and gotoHome re-enable them.
     */
    public void gotoRideLaterScreen(String tripType) {
        // Also disables scheduleRide, which onResume and gotoHome make clickable again.
        scheduleRide.setClickable(false);
        pickupLocationText.setClickable(false);
        dropLocationText.setClickable(false);
        TextView title = toolbar.findViewById(R.id.actionBarTitle);
        title.setText("Ride Confirm");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Both branches tag the fragment "RideLater". onActivityResult finds it by that tag and
        // casts it based on isRideNow, so the flag must not change while the form is open.
        if(isRideNow){
            fragmentTag = "RideLater";
            toolbar.setTitle("Ride Later");
            transaction.replace(R.id.fragmentContainer, RideNowFragment.newInstance(pickupLocationText.getText().toString(), dropLocationText.getText().toString(), tripType), fragmentTag);
            transaction.addToBackStack(RideNowFragment.class.getName());
        }else{
            fragmentTag = "RideLater";
            toolbar.setTitle("Ride Later");
            transaction.replace(R.id.fragmentContainer, RideLaterFragment2.newInstance(pickupLocationText.getText().toString(), dropLocationText.getText().toString(), tripType), fragmentTag);
            transaction.addToBackStack(RideLaterFragment2.class.getName());
        }
        // A white background hides the map behind the form.
        fragmentContainer.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        transaction.commit();
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Play Services connection callback. The guard lets one connect attempt advance the chain only
     * once, because connectGoogleApiClient resets isAlreadyConnected before each attempt.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // noLocation may call connect again, for example when GPS is still off; this guard keeps
        // that from looping back here.
        if (!isAlreadyConnected) {
            isAlreadyConnected = true;
            noLocation();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /**
     * Routes permission answers by request code: location (REQUEST_LOCATION and 999), file upload
     * (11), contacts for SOS (333) and code 444.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Code 999: a denial leads to the settings dialog on API 23 and up, and a grant clears
            // never_ask_again and restarts the location chain.
            case 999:
                if (grantResults.length > 0) {
                    switch (grantResults[0]) {
                        case PackageManager.PERMISSION_DENIED:
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                alertForNeverAskAgain("Application needs to access your Location. Please provide permission to access Location.");
                            }
                            break;
                        case PackageManager.PERMISSION_GRANTED:
                            never_ask_again = false;
                            initiateGPSState();
                            break;
                    }
                }
                break;
            // Denied without rationale means the user chose not to be asked again, so they are
            // sent to settings. Denied with rationale asks again through initiateGPSState. Only
            // the first result is checked, here coarse location.
            case REQUEST_LOCATION:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // shouldShowRequestPermissionRationale returns false after a permanent
                            // denial and true after a plain one, which separates the two cases.
                            if (!shouldShowRequestPermissionRationale(permissions[0])) {
                                alertForNeverAskAgain("Application needs to access your Location. Please provide permission to access Location.");
                            } else
                                initiateGPSState();
                        }
                    } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        never_ask_again = false;
                        initiateGPSState();
                    }
                }
                break;
            // Opens the profile file chooser whether or not the permission was granted.
            case 11:
                ProfileFragment.getInstance().showFileChooser();
                break;
            // Checks the permission itself instead of grantResults, then lets the fragment tagged
            // "SOS", else the in-ride one tagged "SOS_TRIP", open the contact picker.
            case 333:
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "Read contact permission required", Toast.LENGTH_SHORT).show();

                } else {
                    SosFragment sos = (SosFragment) getSupportFragmentManager().findFragmentByTag("SOS");
                    if (sos == null) sos = (SosFragment) getSupportFragmentManager().findFragmentByTag("SOS_TRIP");
                    sos.showContacts();
                }
                break;
            // Opens the user's database for the stored email, reads the SOS list and opens the
            // shared database for reading; the returned values are not used here.
            case 444:
                UserDatabaseHelper db = UserDatabaseHelper.getInstance(getApplicationContext(), SharedPrefs.getInstance(getApplicationContext()).getEmail());
                db.getSosList();
                CommonDatabaseHelper cdb = CommonDatabaseHelper.getInstance(getApplicationContext());
                cdb.getReadableDatabase();
                break;
        }
    }


    /**
     * Handles results from the drop picker, the file picker, the settings dialog, the contact
     * picker and the payment activities. Payment results update whichever booking fragment is
     * tagged "RideLater".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Case 1016: a new drop point chosen during a tracked ride. Inside the city polygon it
            // is handed to the tracking fragment; outside it, the outstation prompt is shown.
            case 1016: {
                CabTrackingFragment frag = null;
                try {
                    frag = (CabTrackingFragment) getSupportFragmentManager().findFragmentByTag("CabTracking");
                    String dropAddress = data.getStringExtra("address");
                    String latlngString = data.getStringExtra("latlng");
                    Gson gson = new Gson();
                    // Gson turns the "latlng" extra into a LatLng through its latitude and
                    // longitude fields, for example {"latitude":12.9,"longitude":80.2}.
                    LatLng approvedLatLng = gson.fromJson(latlngString, LatLng.class);
                    // With geodesic false, the polygon edges are drawn as straight lines in the
                    // map projection. A missing extra, a null boundPoints or a missing fragment
                    // throws and lands in the catch below.
                    boolean district = PolyUtil.containsLocation(new LatLng(approvedLatLng.latitude,
                            approvedLatLng.longitude), boundPoints, false);

                    if (approvedLatLng != null && dropAddress != null && district) {
                        frag.onDropLocationSet(approvedLatLng, dropAddress);
                    } else if (!district) {
                        showOutstationPrompt();
                    }
                } catch (Exception ex) {
                    // On failure the fragment is told with null values so it can reset, and if
                    // there is no fragment a toast is shown.
                    ErrorLog.add(ErrorLog.SEVERE, "drop_loc", ex);
                    if (frag != null) {
                        frag.onDropLocationSet(null, null);
                    } else {
                        Toast.makeText(HomeScreen.this, "Something went wrong. Please try again", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            // FILE_SELECT_CODE: the profile picture picker. The Uri goes to the fragment tagged "Profile",
            // or to the shared ProfileFragment instance when no tagged fragment is found.
            case FILE_SELECT_CODE:
                if (resultCode == RESULT_OK) {
                    // Get the Uri of the selected file
                    Uri uri = data.getData();
                    Log.d("FileUpload", "File Uri: " + uri.toString());
                    if (uri == null) {
                        Log.d("null", "uri");
                    }
                    // The tag lookup runs first so that the fragment currently attached is
                    // preferred.
                    ProfileFragment profileFragment = (ProfileFragment) getSupportFragmentManager().findFragmentByTag("Profile");
                    if (profileFragment == null) {
                        Log.d("null", "profile");
                        profileFragment = ProfileFragment.getInstance();
                    }
                    profileFragment.uploadFile(uri);
                }
                break;
            // Case 99 refreshes the status for the last known device position; failures are
            // logged.
            case 99:
                try {
                    if (currentLatLng != null) {
                        showStatus(new LatLng(currentLatLng.latitude, currentLatLng.longitude));
                    }
                } catch (Exception ex) {
                    ErrorLog.add(ErrorLog.SEVERE, "show_status", ex);
                }
                break;
            // Result of the location-settings dialog. OK restarts the chain; any other result
            // sends the user to settings.
            case REQUEST_LOCATION:
                if (resultCode == RESULT_OK) {
                    initiateGPSState();
                } else
                    alertForNeverAskAgain("Application needs to access your Location. Please provide permission to access Location.");
                break;
            // Case 333: a contact picked for SOS. The number and display name are read from the
            // first row and added to whichever SOS fragment is present, "SOS" first and then
            // "SOS_TRIP".
            case 333:
                if (resultCode == Activity.RESULT_OK) {
                    // perform query
                    Uri contactData = data.getData();
                    Cursor c = managedQuery(contactData, null, null, null, null);
                    // An empty cursor adds nothing. If either column is missing,
                    // getColumnIndexOrThrow throws and the "Phone number not available" toast is
                    // shown.
                    if (c.moveToFirst()) {
                        try {
                            String number = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            String name = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            Log.d("Contact", name + number);
                            ContactDetails contact = new ContactDetails(number, name);
                            // The drawer's SOS page is tried before the in-ride one; if neither
                            // exists, the contact is dropped.
                            SosFragment sos = (SosFragment) getSupportFragmentManager().findFragmentByTag("SOS");
                            if (sos != null) {
                                sos.addContact(contact);
                            } else {
                                sos = (SosFragment) getSupportFragmentManager().findFragmentByTag("SOS_TRIP");
                                if (sos != null)
                                    sos.addContact(contact);
                            }
                        }
                        catch(Exception ex){
                            Toast.makeText(HomeScreen.this, "Phone number not available", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            // Payment results from the booking form. For example, 704 with OK shows the
            // transaction-success toast and refreshes the form twice, once here and once in the
            // 704 block below. 700 with CANCELED resets paymentMode to 0, shows the auth-cancelled
            // toast and resets the form.
            case 700:
            case 701:
            case 704:
                // 701 and 704 show the transaction-success text on OK, and 700 shows the
                // validation-success text.
                if (resultCode == RESULT_OK) {
                    if (requestCode == 704 || requestCode == 701) {
                        Toast.makeText(HomeScreen.this, getString(R.string.paytm_trans_success), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(HomeScreen.this, getString(R.string.paytm_validate_success), Toast.LENGTH_SHORT).show();
                    }
                    // onResume leaves the mode flags alone while a payment activity's flag is set,
                    // so isRideNow here still names the class of the open form.
                    if(isRideNow){
                        RideNowFragment frag=(RideNowFragment) getSupportFragmentManager().findFragmentByTag("RideLater");
                        if (frag!=null)
                        {
                            frag.updatePaymentMode();
                        }
                    }else{
                        RideLaterFragment2 frag=(RideLaterFragment2) getSupportFragmentManager().findFragmentByTag("RideLater");
                        if (frag!=null)
                        {
                            frag.updatePaymentMode();
                        }
                    }

                } else if (resultCode == RESULT_CANCELED) {
                    // The static paymentMode of the matching fragment class is reset as well as
                    // the instance field below.
                    if (isRideNow) {
                        RideNowFragment.paymentMode = 0;
                    } else {
                        RideLaterFragment2.paymentMode = 0;
                    }
                    if (requestCode == 700) {
                        Toast.makeText(HomeScreen.this, getString(R.string.paytm_auth_canceled), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(HomeScreen.this, getString(R.string.paytm_trans_canceled), Toast.LENGTH_SHORT).show();
                    }
                    if(isRideNow){
                        RideNowFragment frag=(RideNowFragment) getSupportFragmentManager().findFragmentByTag("RideLater");
                        if (frag!=null)
                        {
                            frag.paymentMode = 0;
                            frag.updatePaymentMode();
                        }
                    }else{
                        RideLaterFragment2 frag=(RideLaterFragment2) getSupportFragmentManager().findFragmentByTag("RideLater");
                        if (frag!=null)
                        {
                            frag.paymentMode = 0;
                            frag.updatePaymentMode();
                        }
                    }
                }
                // This block runs for every result code. 704 always refreshes the form; 700 and
                // 701 reset paymentMode to 0 unless the result was OK.
                if (requestCode == 704) {
                    if(isRideNow){
                        RideNowFragment frag=(RideNowFragment) getSupportFragmentManager().findFragmentByTag("RideLater");
                        if (frag!=null)
                        {
                            frag.updatePaymentMode();
                        }
                    }else{
                        RideLaterFragment2 frag=(RideLaterFragment2) getSupportFragmentManager().findFragmentByTag("RideLater");
                        if (frag!=null)
                        {
                            frag.updatePaymentMode();
                        }
                    }
                } else {
                    // For 700 and 701, a result that is neither OK nor CANCELED also ends up with
                    // payment mode 0.
                    if(isRideNow){
                        RideNowFragment frag=(RideNowFragment) getSupportFragmentManager().findFragmentByTag("RideLater");
                        if (frag!=null &&  resultCode != RESULT_OK)
                        {
                            frag.paymentMode = 0;
                            frag.updatePaymentMode();
                        }
                    }else{
                        RideLaterFragment2 frag=(RideLaterFragment2) getSupportFragmentManager().findFragmentByTag("RideLater");
                        if (frag!=null && resultCode != RESULT_OK)
                        {
                            frag.paymentMode = 0;
                            frag.updatePaymentMode();
                        }
                    }
                }
                break;
            // Payment results that came from the payment settings screen. OK reopens that screen
            // so it shows the new state; CANCELED shows a toast and resets the payment mode of any
            // open booking form.
            case 702:
            case 703:
                // 703 shows the validation-success text, and 702 the transaction-success text.
                if (resultCode == RESULT_OK) {
                    if (requestCode == 703) {
                        Toast.makeText(HomeScreen.this, getString(R.string.paytm_validate_success), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(HomeScreen.this, getString(R.string.paytm_trans_success), Toast.LENGTH_SHORT).show();
                    }
                    // showPaymentSettings removes and re-adds the fragment, so it reloads after
                    // the payment activity.
                    showPaymentSettings();
                } else if (resultCode == RESULT_CANCELED) {
                    if (requestCode == 703) {
                        Toast.makeText(HomeScreen.this, getString(R.string.paytm_auth_canceled), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(HomeScreen.this, getString(R.string.paytm_trans_canceled), Toast.LENGTH_SHORT).show();
                    }
                    // The same isRideNow choice of fragment class as in the 700–704 block.
                    if(isRideNow){
                        RideNowFragment frag=(RideNowFragment) getSupportFragmentManager().findFragmentByTag("RideLater");
                        if (frag!=null)
                        {
                            frag.paymentMode = 0;
                            frag.updatePaymentMode();
                        }
                    }else{
                        RideLaterFragment2 frag=(RideLaterFragment2) getSupportFragmentManager().findFragmentByTag("RideLater");
                        if (frag!=null)
                        {
                            frag.paymentMode = 0;
                            frag.updatePaymentMode();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Shows the prompt for a drop point outside the city. It is posted 200 ms later; any copy
     * already showing is dismissed first so only one appears.
     */
    public void showOutstationPrompt() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The prompt is tagged with its class name so that this lookup can find an
                    // earlier copy.
                    DialogFragment frag = (DialogFragment) getSupportFragmentManager().findFragmentByTag(OutstationPrompt.class.getName());
                    if (frag != null) {
                        frag.dismissAllowingStateLoss();
                    }
                    // Exceptions from show(), such as calling it after state has been saved, are
                    // caught and printed.
                    new OutstationPrompt().show(getSupportFragmentManager(), OutstationPrompt.class.getName());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 200);
    }

    /**
     * Stores the new extras and runs launch again, so a notification that reaches a running
     * instance is handled the same way as a cold start.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        bundle = intent.getExtras();
        launch(bundle);
    }


    /**
     * Replaces the content with ride history without a back-stack entry. Back then goes through
     * gotoHome, which removes the fragment by its tag.
     */
    @Override
    public void showRideHistory() {
        fragmentTag = "RideHistory";
        TextView title = toolbar.findViewById(R.id.actionBarTitle);
        title.setText("Ride History");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        RideHistoryFragment2 rideHistoryFragment = new RideHistoryFragment2();

        // Replace removes whatever fragment was in the container before.
        transaction.replace(R.id.fragmentContainer, rideHistoryFragment, fragmentTag);
        fragmentContainer.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        transaction.commit();
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }


    /**
     * Opens the drawer's SOS page under tag "SOS". onRequestPermissionsResult and onActivityResult
     * look it up by that tag to add contacts.
     */
    @Override
    public void showSosPage() {
        fragmentTag = "SOS";
        TextView title = toolbar.findViewById(R.id.actionBarTitle);
        title.setText("SOS");
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.fragmentContainer, SosFragment.newInstance(), fragmentTag);
        // Allowing state loss lets this commit even after the activity has saved its state.
        t.commitAllowingStateLoss();
        fragmentContainer.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * Closes the drawer and then, 250 ms later on the main looper, asks for confirmation. "YES"
     * runs onLogout and "NO" only cancels the dialog.
     */
    @Override
    public void confirmLogout() {
        // Posting to the main looper means this can be called from any thread.
        new Handler(Looper.getMainLooper()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (drawerLayout != null)
                            drawerLayout.closeDrawer(GravityCompat.START);
                        AlertDialog.Builder builder = new AlertDialog.Builder(HomeScreen.this);
                        builder.setTitle("Confirm Logout");
                        builder.setMessage("Do you want to logout?");
                        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                onLogout();
                            }
                        });
                        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                }, 250);
    }

    /**
     * Opens the profile under tag "Profile", using the shared ProfileFragment instance that the
     * file-upload result also falls back to.
     */
    @Override
    public void gotoProfile() {
        fragmentTag = "Profile";
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // getInstance() is used instead of a new fragment, so the upload in onActivityResult and
        // this screen refer to the same object.
        t.replace(R.id.fragmentContainer, ProfileFragment.getInstance(), fragmentTag);
        fragmentContainer.setBackgroundColor(getResources().getColor(R.color.colorWhite));

        t.commit();
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Returns true when the permission is already granted. Otherwise it requests the permission
     * and returns false, and the caller must wait for onRequestPermissionsResult with the same
     * request code.
     */
    @Override
    public boolean ensurePermission(String permission, int requestCode) {
        if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            return false;
        }
        return true;
    }

    /**
     * About Us, Help and Terms each open WebViewActivity with "url" and "title" extras and close
     * the drawer if it is open.
     */
    @Override
    public void gotoAboutUs() {
        Intent intent = new Intent(HomeScreen.this, WebViewActivity.class);
        intent.putExtra("url", "https://company.example/About-us/");
        intent.putExtra("title", "About Us");
        startActivity(intent);
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }


    }

    @Override
    public void gotoHelp() {
        Intent intent = new Intent(HomeScreen.this, WebViewActivity.class);
        intent.putExtra("url", "https://help.example/rider/index.html");
        intent.putExtra("title", "Help & Support");
        startActivity(intent);
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }


    }

    /**
     * Opens notifications and offers under tag "Notifications". setTransparentBackground(false)
     * also makes the container clickable, so taps no longer reach the map.
     */
    @Override
    public void showOffers() {
        fragmentTag = "Notifications";
        fragmentContainer.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.fragmentContainer, new NotificationDataFragment(), fragmentTag);
        t.commit();
        // Sets the same white background as the line above and, in addition, makes the container
        // clickable.
        setTransparentBackground(false);
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }


    /**
     * Called from the outstation prompt. It switches to outstation mode with isRideNow false,
     * keeps the chosen trip type for the booking form and fetches categories for the current
     * endpoints.
     */
    @Override
    public void showRideLater(String rideType) {
        isRideNow = false;
        isOutstaion = true;
        outstationType = rideType;
        getAvailableCabs();
    }

    @Override
    public void showTerms() {
        Intent intent = new Intent(HomeScreen.this, WebViewActivity.class);
        intent.putExtra("url", "https://developer.example/tnc/");
        intent.putExtra("title", "Terms & Conditions");
        startActivity(intent);
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }

    }

    /**
     * Opens the referral screen under tag "Referral", with the toolbar title "Loyalty & Rewards".
     */
    @Override
    public void showReferralSection() {
        fragmentTag = "Referral";
        TextView title = toolbar.findViewById(R.id.actionBarTitle);
        title.setText("Loyalty & Rewards");
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.fragmentContainer, new ReferralFragment(), fragmentTag);
        fragmentContainer.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        t.commit();
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Opens the payments screen and always shows a fresh fragment. An existing one is removed in
     * its own transaction first, so a call from onActivityResult (702 or 703) reloads it.
     */
    @Override
    public void showPaymentSettings() {

        fragmentTag = "Payments";
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // The lookup uses the tag just assigned to fragmentTag.
        PaymentsFragment frag = (PaymentsFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (frag != null) {
            // Both commits allow state loss, so they can run while returning from another
            // activity.
            getSupportFragmentManager().beginTransaction().remove(frag).commitAllowingStateLoss();
            t.replace(R.id.fragmentContainer, new PaymentsFragment(), fragmentTag);
            t.commitAllowingStateLoss();

        } else {
            t.replace(R.id.fragmentContainer, new PaymentsFragment(), fragmentTag);
            t.commitAllowingStateLoss();
        }
        fragmentContainer.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }


    /**
     * Returns to the bare map. It clears mode flags, tiles, route and markers, removes the
     * fragment with the given tag and re-enables the entry fields. After leaving an in-ride SOS
     * page it goes back to ride tracking.
     */
    @Override
    public void gotoHome(String fragTag) {
        scheduleRide.setClickable(true);
        isRideNow = false;
        cabTypeGrid.setVisibility(View.GONE);
        footNote.setVisibility(View.GONE);
        cabTypeGrid.removeAllViews();
        isOutstaion = false;
        rental = false;
        pickupLocationText.setClickable(true);
        dropLocationText.setClickable(true);

        // Same route and marker clearing as initiateGPSState. showMapDetails below then redraws
        // from the endpoints that remain.
        if (line != null) {
            line.remove();
            line = null;
        }
        if (markerArray != null) {

            if (markerArray.size() > 0) {
                for (int i = 0; i < markerArray.size(); i++) {
                    markerArray.get(i).remove();
                }
            }
            markerArray.clear();
            markerArray = new ArrayList<>();
        }
        // Leaving the booking screen (tag "RideLater") keeps the drop point so the rider can pick
        // another category; any other tag clears it.
        if (fragTag!= "RideLater") {
            dropLocation = null;
            dropLocationText.setText(null);
        }

        // Set by "Track Now" on a booking dialog. It forces the drop point to be cleared even when
        // coming back from "RideLater".
        if(isHomeCleared){
            isHomeCleared = false;
            dropLocation = null;
            dropLocationText.setText(null);
        }

        // Repeats the resets above and also clears isStatusAPIHit, so the next status reply is not
        // treated as an explicit request.
        cabTypeGrid.setVisibility(View.GONE);
        footNote.setVisibility(View.GONE);
        cabTypeGrid.removeAllViews();
        isStatusAPIHit = false;
        isOutstaion = false;
        rental = false;
        isRideNow = false;
        showMapDetails();

        try {
            TextView title = toolbar.findViewById(R.id.actionBarTitle);
            title.setText(getString(R.string.app_name));
            setTransparentBackground(true);
            // Clears a search stop request so that a later search is not cancelled at once.
            if (HomeScreen.stopSearch) {
                HomeScreen.stopSearch=false;
            }
            FragmentManager fm = getSupportFragmentManager();
            Fragment frag = null;
            // A missing fragment makes remove() throw, which is logged; the rest of the method
            // still runs.
            if (fragTag != null && !fragTag.isEmpty()) {
                try {
                    frag = fm.findFragmentByTag(fragTag);
                    FragmentTransaction t = fm.beginTransaction();
                    t.remove(frag);
                    t.commitAllowingStateLoss();
                } catch (Exception e) {
                    ErrorLog.add(ErrorLog.SEVERE, getString(R.string.log_goto_home), e);

                }
            }
            // Shows the pickup and drop fields again, which showCabTracking had hidden.
            tripLocations.setVisibility(View.VISIBLE);

            try {

                if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                }
            } catch (Exception e) {
                ErrorLog.add(ErrorLog.SEVERE, getString(R.string.log_goto_home), e);
            } finally {
                // In the finally block so that it runs even when closing the drawer throws.
                // Leaving "SOS_TRIP" resumes tracking for the request the SOS fragment holds; any
                // other tag empties fragmentTag, which marks the map home.
                if (fragTag.equals("SOS_TRIP")) {
                    resumeRide(SosFragment.requestId);
                } else {
                    fragmentTag = "";
                    setTransparentBackground(true);
                }
            }

        } catch (Exception ex) {
            ErrorLog.add(ErrorLog.SEVERE, "goto_home", ex);
        }

    }


    /**
     * Asks the rider to rate the app, using the shared common_alert layout with "Sure" and "Maybe
     * later" buttons. The dialog is kept in playStoreRatingAlert so the buttons can dismiss it.
     */
    @Override
    public void showPlayStoreRatingPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LinearLayout ratingAlert = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.common_alert, null);
        TextView title = (TextView) ratingAlert.findViewById(R.id.title);
        TextView msg = (TextView) ratingAlert.findViewById(R.id.msg);
        Button okButton = (Button) ratingAlert.findViewById(R.id.okButton);
        Button cancelButton = (Button) ratingAlert.findViewById(R.id.cancelButton);

        title.setText(getString(R.string.play_store_prompt_title));
        msg.setText(getString(R.string.play_store_prompt_msg));
        okButton.setText(getString(R.string.sure));
        cancelButton.setText(getString(R.string.maybe_later));
        cancelButton.setVisibility(View.VISIBLE);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A count of -1 is stored after the rider agrees, and "Maybe later" calls the
                // no-argument setRatingPromptCount instead.
                playStoreRatingAlert.dismiss();
                rateApp();
                SharedPrefs.getInstance(getActivity()).setRatingPromptCount(-1);
            }

            public void rateApp() {
                try {
                    Intent rateIntent = rateIntentForUrl("market://details");
                    startActivity(rateIntent);
                } catch (ActivityNotFoundException e) {
                    Intent rateIntent = rateIntentForUrl("https://play.google.com/store/apps/details");
                    startActivity(rateIntent);
                }
            }

            private Intent rateIntentForUrl(String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, getPackageName())));
                int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
                intent.addFlags(flags);
                return intent;
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playStoreRatingAlert.dismiss();
                // This branch uses the no-argument setter, unlike the -1 stored on "Sure".
                SharedPrefs.getInstance(getActivity()).setRatingPromptCount();
            }
        });

        ratingAlert.setMinimumHeight(300);
        builder.setView(ratingAlert);
        playStoreRatingAlert = builder.show();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, for example "tel:" plus the
     * number, so no call permission is needed.
     */
    @Override
    public void call(String number) {
        String uri = "tel:" + number;
        Log.d("call intent ", uri);
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uri));
        startActivity(intent);
    }

    /**
     * Asks for READ_CONTACTS under code 333. The answer leads to the contact picker of the "SOS"
     * fragment in onRequestPermissionsResult.
     */
    @Override
    public void getCallPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_CONTACTS},
                333);
    }

    /**
     * Returns true when a request had to be made, which is the opposite sense of ensurePermission.
     * Only fine location is requested, under code 1.
     */
    @Override
    public boolean ensureLocationPermission() {
        boolean requestPermission = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED;
        // The request is asynchronous, so true means "not yet granted" rather than "granted".
        if (requestPermission)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        return requestPermission;

    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void onListFragmentInteraction(ContactDetails item) {

    }

    /**
     * The cancel path marks the tracking screen as current so that gotoHome removes the fragment
     * tagged "CabTracking".
     */
    @Override
    public void onBookingCanceled() {
        Toast.makeText(getApplicationContext(), "Booking cancelled", Toast.LENGTH_SHORT).show();
        fragmentTag = "CabTracking";
        gotoHome(fragmentTag);
    }

    /**
     * Shows an indefinite snackbar over the root with an OK action, and can remove the given
     * tracking fragment. It always closes the drawer and makes the map visible again.
     */
    @Override
    public void showSnackbar(String msg, CabTrackingFragment fragment, boolean removeFragment) {

        // LENGTH_INDEFINITE keeps the message up until OK is tapped or another snackbar replaces
        // it.
        snackbar = Snackbar.make(root, msg, Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        snackbar.dismiss();
                    }
                });
        snackbar.setActionTextColor(Color.CYAN);

        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.CYAN);
        textView.setTextAppearance(this,android.R.style.TextAppearance_DeviceDefault_Large_Inverse);
        snackbar.show();
        // Removing the fragment also empties fragmentTag, so back is then treated as the map home.
        if (removeFragment) {
            fragmentTag = "";
            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            fm.remove(fragment);
            fm.disallowAddToBackStack();
            fm.commitAllowingStateLoss();

        }
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
        // The map shows through again and the container stops catching taps.
        setTransparentBackground(true);

    }

    /**
     * Replaces the tracking fragment with the bill in one transaction. With no back-stack entry
     * and tag "BillFragment", back skips gotoHome and uses default handling.
     */
    @Override
    public void showBill(CabTrackingFragment fragment, CabTrackingStatus trackingStatus) {
        fragmentTag = "BillFragment";
        TextView title = toolbar.findViewById(R.id.actionBarTitle);
        title.setText("Bill Details");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The given fragment is removed explicitly as well as by the replace below, in case it
        // isn't the one in the container.
        transaction.remove(fragment);
        transaction.replace(R.id.fragmentContainer, BillFragment.newInstance(trackingStatus), fragmentTag);
        // disallowAddToBackStack makes any later addToBackStack on this transaction throw, so this
        // screen never goes on the stack.
        transaction.disallowAddToBackStack();
        fragmentContainer.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        transaction.commitAllowingStateLoss();
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Adds the in-ride SOS page on top of tracking rather than replacing it, so the tracking
     * fragment stays attached underneath. gotoHome with "SOS_TRIP" then resumes the ride.
     */
    @Override
    public void showSosPageDuringRide(String requestId) {
        fragmentTag = "SOS_TRIP";
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // add() keeps the container's existing fragment, and the back-stack entry lets the system
        // back pop the page.
        t.add(R.id.fragmentContainer, SosFragment.newInstance(requestId), fragmentTag);
        t.addToBackStack(SosFragment.class.getName());
        t.commit();
        fragmentContainer.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * Shows live tracking for a request and hides the entry fields. The ids are saved first so
     * that resumeRide can find the trip again later.
     */
    public void showCabTracking(String requestId, String serviceProviderId) {
        fragmentTag = "CabTracking";
        tripLocations.setVisibility(View.GONE);
        Log.d("FlowHere: Home", "0.0.1::" + requestId);

        TextView title = toolbar.findViewById(R.id.actionBarTitle);
        title.setText("Ride Tracking");
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // Saved before the fragment is created. resumeRide reads these back when it is called
        // without an id.
        SharedPrefs.getInstance(this).setTripDetails(requestId, serviceProviderId);
        t.replace(R.id.fragmentContainer, CabTrackingFragment.newInstance(requestId, serviceProviderId), fragmentTag);
        // State loss is allowed because this can be reached from a delayed runnable or a network
        // callback.
        t.disallowAddToBackStack();
        t.commitAllowingStateLoss();
    }




    /**
     * The location type is ignored; this opens the same pickup picker as the pickup field.
     */
    @Override
    public void selectPickupLocation(int locationType) {
        getPickupLocation();
    }

    /**
     * Opens the picker in "newdrop" mode. locationType is used both as the intent action and as
     * the request code, so onActivityResult sees it as requestCode; case 1016 there reads the
     * "address" and "latlng" extras.
     */
    @Override
    public void selectDropLocation(int locationType) {
        Intent intent = new Intent(HomeScreen.this, CustomPlacePicker.class);
        intent.putExtra("flag", "newdrop");
        intent.setAction(String.valueOf(locationType));
        // startActivityForResult is used here, unlike the pickup and drop pickers, so the result
        // comes back through onActivityResult.
        startActivityForResult(intent, locationType);
        Toast.makeText(getApplicationContext(), "Select Drop Location", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void stopSearch() {
    }

    public void interruptCabSearch() {

    }

    /**
     * true shows the map, with a transparent container that passes taps through; false gives a
     * white container that is clickable and so catches taps.
     */
    @Override
    public void setTransparentBackground(boolean isMapBackappearing) {
        if (fragmentContainer != null) {
            fragmentContainer.setBackgroundColor(ContextCompat.getColor(this, isMapBackappearing ? android.R.color.transparent : R.color.colorWhite));
            fragmentContainer.setClickable(!isMapBackappearing);
        }
    }

    /**
     * Forwards removal to the drawer SOS page if present, otherwise to the in-ride one; it does
     * nothing when neither exists.
     */
    @Override
    public void removeContact(ContactDetails contact) {
        SosFragment sos = (SosFragment) getSupportFragmentManager().findFragmentByTag("SOS");
        if (sos != null) {
            sos.removeContact(contact);
        } else {
            sos = (SosFragment) getSupportFragmentManager().findFragmentByTag("SOS_TRIP");
            if (sos != null)
                sos.removeContact(contact);
        }
    }


    /**
     * Reopens live tracking. It uses the given request id if there is one, otherwise the ids saved
     * by showCabTracking. For example, a null id with saved {"r1","p1"} tracks r1 with p1, while a
     * null id with nothing saved calls showCabTracking(null, "RESUME_RIDE").
     */
    @Override
    public void resumeRide(String requestId) {
        showDialog("Please wait", this);
        // Read before any fragment work; onCreate had stored nulls here.
        String[] tripDetails = SharedPrefs.getInstance(this).getTripDetails();

        try {
            // Any existing tracking fragment is removed so that only one is ever attached under
            // "CabTracking".
            CabTrackingFragment fragment =
                    (CabTrackingFragment) getSupportFragmentManager()
                            .findFragmentByTag("CabTracking");
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        } catch (Exception ex) {

        }
        try {
            // The stored ids are used only when no id was passed and both stored values are
            // present. A failure here, such as a null array, shows the "Failed to resume ride"
            // toast.
            if (requestId != null || tripDetails[0] == null || tripDetails[1] == null) {
                Log.d("FlowHere: Home", "0.0.2");
                showCabTracking(requestId, "RESUME_RIDE");
            } else {
                Log.d("FlowHere: Home", "0.0.1");
                showCabTracking(tripDetails[0], tripDetails[1]);
            }
        } catch (Exception ex) {
            Log.e("ResumeError", " " + ex.getLocalizedMessage());
            Toast.makeText(this, "Failed to resume ride", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears stored preferences and the cached status, opens the login screen and finishes this
     * activity. Failures while clearing are logged, and the switch to login happens anyway.
     */
    public void onLogout() {
        try {
            // The false argument is passed as is to the preferences helper.
            SharedPrefs.getInstance(getApplicationContext()).clearAll(false);
            currentStatus = null;
            stopSearch=false;
        } catch (Exception ex) {
            Log.e("onlogout", " " + ex.getLocalizedMessage());
        }
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }



    /**
     * Shows the coupon list on top of the current content, with a back-stack entry. Any existing
     * coupon fragment is removed first; all exceptions are swallowed.
     */
    @Override
    public void showCoupon(ArrayList<Coupon> coupons,boolean isUsedCouponsList) {
        fragmentTag = "Coupon";
        try {
            CouponFragment frag
                    = (CouponFragment)
                    getSupportFragmentManager()
                            .findFragmentByTag("Coupon");
            // The old one is removed in its own commit, so two copies never sit under the "Coupon"
            // tag.
            if (frag != null) {
                getSupportFragmentManager().beginTransaction().remove(frag).commitAllowingStateLoss();
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragmentContainer, CouponFragment.getInstance(coupons,isUsedCouponsList), fragmentTag);
            transaction.addToBackStack(CouponFragment.class.getName());
            transaction.commit();
            setTransparentBackground(false);
            drawerLayout.closeDrawer(Gravity.LEFT);
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the policy text in a dialog that cannot be cancelled. Accept records the acceptance
     * with the server; decline marks it refused and logs the rider out.
     */
    public void showTnCPrompt(final String msg) {
        // Posted to the main looper so that callers on any thread can trigger the dialog.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (policyPrompt != null && policyPrompt.isShowing()) {
                    policyPrompt.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(HomeScreen.this);
                builder.setCancelable(false);
                LinearLayout policyAlert = (LinearLayout) LayoutInflater
                        .from(HomeScreen.this)
                        .inflate(R.layout.policy_alert, null);
                WebView wv = (WebView) policyAlert.findViewById(R.id.webView);
                // The message is rendered as HTML in UTF-8 inside the dialog's WebView.
                wv.loadDataWithBaseURL("", msg, "text/html", "UTF-8", "");
                ((TextView)policyAlert.findViewById(R.id.title)).setText(getString(R.string.policy_alert));
                policyAlert.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clearing the field after dismissal lets the next call build a fresh
                        // dialog without dismissing this one.
                        policyPrompt.dismiss();
                        policyPrompt = null;
                        updatePolicyAcceptance(HomeScreen.this, true);
                    }
                });
                policyAlert.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Declining stores false locally before logout clears preferences and
                        // moves to the login screen.
                        policyPrompt.dismiss();
                        SharedPrefs.getInstance(HomeScreen.this).setPolicyAccepted(false);
                        onLogout();
                    }
                });
                builder.setView(policyAlert);
                policyPrompt = builder.show();
            }
        });

    }


    /**
     * Saves the choice locally, then sends it to the server; the reply is only logged. It is
     * static so that callers outside this activity can use it with their own context.
     */
    public static void updatePolicyAcceptance(final Context context, final boolean accepted) {
        try {
            ProfileUpdate update = new ProfileUpdate();
            update.setPolicyAccepted(accepted);
            // The preference is written before the network call, so the local value holds even if
            // sending fails.
            SharedPrefs.getInstance(context).setPolicyAccepted(accepted);
            // On acceptance the cached policy content is cleared. If currentStatus is null this
            // throws before the request is sent, and the catch below logs it.
            if (accepted) {
                currentStatus.setPolicyContent(null);
            }
            // Asynchronous. Success and failure are logged at different levels, and nothing on
            // screen changes.
            RestClient.getRestService(context).updateUserData(update).enqueue(new Callback<JsonObject>() {
                                                                                  @Override
                                                                                  public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                                                                      if (response.isSuccessful()) {
                                                                                          ErrorLog.add(ErrorLog.DEBUG, "update_user", "Sent");
                                                                                      } else
                                                                                          ErrorLog.add(ErrorLog.SEVERE, "update_user", "Failed:" + response.message());
                                                                                  }

                                                                                  @Override
                                                                                  public void onFailure(Call<JsonObject> call, Throwable t) {
                                                                                      ErrorLog.add(ErrorLog.SEVERE, "update_user", new Exception(t));

                                                                                  }
                                                                              }
            );
        } catch (Exception ex) {
            // Logged at level 2 under "device_info".
            ErrorLog.add(ErrorLog.WARNING, "device_info", ex);
        }
    }


    /**
     * Starts the payment activity with the token carried as the intent action. The caller's
     * request code (700–704) decides how onActivityResult handles the outcome.
     */
    @Override
    public void showPaytmPayment(String token, int requestCode) {
        Intent intent = new Intent(this, PaytmPayActivity.class);
        // The token travels as the intent action string rather than as an extra.
        intent.setAction(token);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Starts the authorisation activity. 700 and 703 are its codes in onActivityResult.
     */
    @Override
    public void showPaytmAuth(int requestCode) {
        startActivityForResult(new Intent(this, PaytmAuthActivity.class), requestCode);
    }


    /**
     * Clears mode flags and tiles on every back press. Most named screens return home through
     * gotoHome, while the coupon list, the bill, tracking and empty tag (the map) fall through to
     * default back handling.
     */
    @Override
    public void onBackPressed() {

        rental = false;
        isOutstaion = false;
        isRideNow = false;
        cabTypeGrid.setVisibility(View.GONE);
        footNote.setVisibility(View.GONE);
        cabTypeGrid.removeAllViews();
        // Any non-empty tag other than "BillFragment", "CabTracking" and "Coupon" takes this
        // branch. The coupon list pops back to the booking form it was added over.
        if (!fragmentTag.isEmpty() && fragmentTag != "BillFragment" && fragmentTag != "CabTracking" && fragmentTag != "Coupon")
            gotoHome(fragmentTag);


        else if (!fragmentTag.isEmpty() && fragmentTag == "Coupon") {
            super.onBackPressed();
            fragmentTag = "RideLater";
        } else {
            // After default back handling, a leftover drawer SOS page is removed so it cannot stay
            // over the map.
            super.onBackPressed();
            try {
                SosFragment sosFrag
                        = (SosFragment)
                        getSupportFragmentManager()
                                .findFragmentByTag("SOS");
                if (sosFrag != null) {
                    getSupportFragmentManager().beginTransaction().remove(sosFrag).commitAllowingStateLoss();
                }
            } catch (Exception ex) {

            }
        }

    }

    /**
     * Clears the static endpoints, removes the location callback and stops it from acting, because
     * statics and the registered callback can outlive this instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationCallback != null)
            LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallback);
        // The drawer's static picture view lets go of this screen, unless a newer one holds it.
        if (NavigationDrawerAdapter.profilePic != null && NavigationDrawerAdapter.profilePic.getContext() == this)
            NavigationDrawerAdapter.profilePic = null;
        pickupLocation = null;
        // With plot false, a callback still delivered after destruction skips all of its work.
        plot = false;
        dropLocation = null;
        if (alert != null && alert.isShowing())
            alert.dismiss();

    }

    /**
     * Dismisses the permission alert and disconnects the shared client. The connection is made
     * again through the location chain.
     */
    @Override
    protected void onStop() {
        if (alert != null && alert.isShowing())
            alert.dismiss();
        super.onStop();
        // Disconnecting here means noLocation sees no connection later and reconnects first.
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
    }

    @Override
    protected void onPause() {
        if (alert != null && alert.isShowing())
            alert.dismiss();
        super.onPause();
    }

    /**
     * Re-enables the entry fields, hides the tiles, resets the mode flags, rechecks the permission
     * if the user went to settings, and redraws the endpoints and route.
     */
    @Override
    protected void onResume() {
        // Undoes the disabling done in gotoRideLaterScreen.
        scheduleRide.setClickable(true);
        pickupLocationText.setClickable(true);
        dropLocationText.setClickable(true);
        super.onResume();
        cabTypeGrid.setVisibility(View.GONE);
        footNote.setVisibility(View.GONE);
        cabTypeGrid.removeAllViews();
        isStatusAPIHit = false;
        // While either payment activity's static flag is set, the mode flags are kept.
        // onActivityResult runs before onResume and uses isRideNow to pick the form class, and a
        // form that stays open still needs them.
        if (!PaytmAuthActivity.isPayTMAuth && !PaytmPayActivity.isPayTMPay) {
            isOutstaion = false;
            rental = false;
            isRideNow = false;
        }
        // After a trip to app settings, either prompt again or restart the location chain once
        // fine location is granted.
        if (never_ask_again) {
            if (ActivityCompat.checkSelfPermission(HomeScreen.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                alertForNeverAskAgain("Application needs to access your Location. Please provide permission to access Location.");
            } else {
                never_ask_again = false;
                initiateGPSState();
            }
        }
        // Redraws from the static endpoints; this is how a point chosen in the place picker
        // reaches the map.
        showMapDetails();
    }

    /**
     * Refreshes the addresses and markers for whichever endpoints are set, and draws the route
     * when both are set. A missing drop point empties the drop field.
     */
    public void showMapDetails() {
        if (pickupLocation != null) {
            reverseGeoPickupLocation(pickupLocationText);
            // When both endpoints exist, drawRoute below removes this marker and adds pickup and
            // drop markers again.
            markerArray.add(mMap.addMarker(new MarkerOptions().title("Pickup").position(pickupLocation)
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pickup_loc))));


        }
        if (dropLocation != null) {
            Log.d("FlowCame","Here101");
            reverseGeoDropLocation(dropLocationText);
        } else {
            dropLocationText.setText(null);
        }
        // Only a full pair of endpoints gets a route and a camera fit.
        if (pickupLocation != null && dropLocation != null) {
            drawRoute(pickupLocation, dropLocation);
        }
    }

    /**
     * Places pickup and drop markers and asks the Directions web service for a route between them.
     * Each route's encoded overview polyline is drawn in black, and the camera fits both
     * endpoints.
     */
    public void drawRoute(final LatLng pickup, final LatLng drop) {
        if (line != null) {
            line.remove();
            line = null;
        }
        if (markerArray != null) {
            if (markerArray.size() > 0) {
                for (int i = 0; i < markerArray.size(); i++) {
                    markerArray.get(i).remove();
                }
            }
            markerArray.clear();
            markerArray = new ArrayList<>();
        }
        // The camera fit uses only these two points, not the decoded route, so parts of the route
        // can fall outside the view.
        final ArrayList<LatLng> locationsListFinal = new ArrayList<>();
        locationsListFinal.add(pickup);
        locationsListFinal.add(drop);
        // Markers are added at once, before the route reply arrives.
        markerArray.add(mMap.addMarker(new MarkerOptions().title("Pickup").position(pickup)
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pickup_loc))));
        markerArray.add(mMap.addMarker(new MarkerOptions().title("Drop").position(drop)
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.drop_loc))));
        // The request carries both points as "lat,lng", metric units and the Maps key from
        // resources.
        String srcUrl = MapsCommon.baseUrl + "maps/api/directions/json?origin=" + pickup.latitude + "," + pickup.longitude + "&destination=" + drop.latitude + "," + drop.longitude + "&units=metric&key=" + getResources().getString(R.string.google_maps_key);
        MapsCommon.getGoogleResponse().getDistanceDuration(srcUrl).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {

                    // The static line is removed again in the callback, because another route may
                    // have been drawn since the request went out.
                    if (line != null) {
                        line.remove();
                    }

                    JSONObject jObject = new JSONObject(response.body().toString());
                    // A reply without "routes", or a malformed one, throws in the JSON parser and
                    // is only printed; the map then keeps just the two markers.
                    JSONArray array = jObject.getJSONArray("routes");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject routes = array.getJSONObject(i);
                        // Each route's overview_polyline.points holds the whole path in encoded
                        // polyline form, which decodePoly expands.
                        JSONObject overviewPolylines = routes.getJSONObject("overview_polyline");
                        String encodedString = overviewPolylines.getString("points");
                        // Width 12, square end caps and round joints.
                        polylineOptions = new PolylineOptions();
                        polylineOptions.width(12);
                        polylineOptions.color(getResources().getColor
                                (R.color.colorBlack));

                        polylineOptions.startCap(new SquareCap());
                        polylineOptions.endCap(new SquareCap());
                        polylineOptions.jointType(JointType.ROUND);
                        polylineOptions.addAll(decodePoly(encodedString));

                        // The line field keeps the last polyline added, so the next call removes
                        // that one.
                        line = mMap.addPolyline(polylineOptions);

                        // Camera bounds are built from pickup and drop only.
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (LatLng point : locationsListFinal) {
                            builder.include(point);
                        }
                        // 100 px padding around the bounds. The zoom cap of 16 from onMapReady
                        // still applies when the points are close together.
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
                        mMap.animateCamera(cu);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.d("onFailure", t.toString());
            }
        });
    }

    // Decodes an encoded polyline string into a list of coordinates.
    private List<LatLng> decodePoly(String encoded) {
        List<LatLng> poly = new ArrayList<>();
        // lat and lng hold running totals in units of 1e-5 degrees, because each encoded point is
        // stored as a delta from the previous one.
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        // Each pass reads one latitude delta and then one longitude delta, so the string must hold
        // whole pairs.
        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // Each character minus 63 gives a 6-bit chunk. The low 5 bits are payload, least
                // significant chunk first, and 0x20 means another chunk follows. For example,
                // chunks 0x21 then 0x01 give 1 | (1 << 5) = 33.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // Undoes the zigzag sign encoding: an odd value is negative. For example, 33 is odd,
            // so the delta is ~(33 >> 1) = ~16 = -17; an even 34 gives +17.
            int dLat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            // Adds the delta to the running total, so each point is relative to the one before.
            lat += dLat;

            // The state is reset so the longitude delta is read the same way.
            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dLng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dLng;

            // Divides by 1e5 to get degrees. For example, a total of 1,297,000 becomes 12.97.
            LatLng p = new LatLng((((double) lat / 1E5)),
                    (((double) lng / 1E5)));
            poly.add(p);
        }
        return poly;
    }


    /**
     * Reverse-geocodes the drop point into the given text views and checks that its city is
     * active, then closes the progress dialog.
     */
    private void reverseGeoDropLocation(final TextView... textViews) {
        Log.d("FlowCame","Here101 -- "+pickupLocation+" -- "+dropLocation);

        if (dropLocation != null) {
            // The geocoding task runs in the background and onResult comes back on the main
            // thread.
            new GeocodingTask(this) {
                @Override
                public void onResult(City city) {
                    try {
                        for (TextView v : textViews) {
                            // The first address line is written into every view passed in. A null
                            // city or an empty address list throws, is logged, and leaves the text
                            // unchanged.
                            v.setText(city.getAddressList().get(0));
                        }
                        // checkActiveCity runs only for a non-null city and after the text has
                        // been set.
                        if (city != null)
                            checkActiveCity(city, HomeScreen.this);
                    } catch (Exception e) {
                        Log.e("geocode", " " + e.getLocalizedMessage());
                    }
                    closeDialog();
                }
            }.execute(dropLocation);
        }

    }

    /**
     * Reverse-geocodes the pickup point with a spinner in place of the pickup and drop icon. It
     * stores the zip code on the pickup field and fetches a new status when the city changes.
     */
    private void reverseGeoPickupLocation(final TextView... textViews) {
        // The spinner replaces the icon until onResult restores it, including when geocoding
        // fails.
        progress.setVisibility(View.VISIBLE);
        pickupDropIcon.setVisibility(View.INVISIBLE);
        if (pickupLocation != null) {
            new GeocodingTask(this) {
                @Override
                public void onResult(City city) {
                    try {
                        if (city != null)
                            checkActiveCity(city, HomeScreen.this);
                        for (TextView v : textViews) {
                            v.setText(city.getAddressList().get(0));
                        }
                        // The zip code is kept as the pickup field's tag for later readers.
                        pickupLocationText.setTag(city.getZipCode());
                        // The first three characters are compared with the start of the status
                        // city's zip code. For example, "600042" gives "600", and a bounds zip
                        // that does not start with "600" triggers a new status fetch for pickup.
                        String zipCode = city.getZipCode().substring(0, 3);
                        if (currentStatus.getBoundsInfo().getCityZipCode() != null && !currentStatus.getBoundsInfo().getCityZipCode().startsWith(zipCode)) {
                            showStatus(pickupLocation);
                        }
                    } catch (Exception e) {
                        Log.e("geocoding", " " + e.getLocalizedMessage());
                    }
                    // Always runs after the try, so the spinner goes away even when geocoding
                    // fails.
                    progress.setVisibility(View.GONE);
                    pickupDropIcon.setVisibility(View.VISIBLE);
                    closeDialog();
                }
            }.execute(pickupLocation);
        }
    }


    /**
     * Adapter for the home action row. Tapping an item highlights it, greys out the others and
     * calls navigation() with its label.
     */
    private class ActionsAdapter extends RecyclerView.Adapter<ActionsAdapter.ViewHolder> {

        /**
         * Labels and icons must have the same length; they are read by the same position.
         */
        String[] names_list = {};
        Integer[] icons_list = {};
        Context context;
        /**
         * Every bound item layout is added here and never removed, so the highlight reset below
         * also touches layouts that have been rebound.
         */
        ArrayList<LinearLayout> itemList = new ArrayList<>();


        /**
         * The context is the application context passed in, used only to load animations.
         */
        ActionsAdapter(Context context, String[] names, Integer[] icons) {
            this.context = context;
            names_list = names;
            icons_list = icons;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.existinghome_recycleritem, parent, false);
            return new ViewHolder(itemView);
        }


        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Position indexes both arrays, so getItemCount must never exceed the shorter one.
            holder.tv_title.setText(names_list[position]);
            holder.iv_image.setImageResource(icons_list[position]);
            // Recorded so that a tap can reset every item's background.
            itemList.add(holder.ll_itemview);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.setClickable(false);
                    v.setEnabled(false);
                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    v.setClickable(true);
                                    v.setEnabled(true);
                                }
                            },
                            200);
                    // All known items go back to off-white before the tapped one is greyed,
                    // leaving one highlight.
                    for(int i=0;i<itemList.size();i++){
                        itemList.get(i).setBackgroundColor(getResources().getColor(R.color.offwhite));
                    }
                    holder.ll_itemview.setBackgroundColor(getResources().getColor(R.color.lightGray));
                    // The label text chooses the branch in navigation(), so the labels and its
                    // cases must match exactly.
                    navigation(names_list[position]);

                }
            });

            // The entrance animation replays every time an item is bound.
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.text_animator);
            holder.itemView.startAnimation(animation);

        }


        @Override
        public int getItemCount() {
            // Returns the label count; an empty array gives 0.
            if (names_list.length > 0) {
                return names_list.length;
            } else
                return 0;
        }


        /**
         * Holds the title, icon and container views of one action item.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tv_title;
            ImageView iv_image;
            LinearLayout ll_itemview;


            public ViewHolder(View itemView) {
                super(itemView);
                tv_title = itemView.findViewById(R.id.tv_existinghome_rvitem);
                iv_image = itemView.findViewById(R.id.iv_existinghome_rvitem);
                ll_itemview = itemView.findViewById(R.id.ll_existinghome_rvitem);
                // New holders start off-white, matching the reset colour used on tap.
                ll_itemview.setBackgroundColor(getResources().getColor(R.color.offwhite));
            }
        }
    }

    /**
     * Handles a home action by its label. It sets the mode flags, reports the first missing
     * endpoint with a snackbar, and otherwise fetches a status for the drop point, which leads to
     * the cab categories.
     */
    private void navigation(String action_name) {
        switch (action_name) {
            // Ride Now sets isRideNow, so a tapped tile opens RideNowFragment.
            case "Ride Now":
                isRideNow = true;
                isOutstaion = false;
                rental = false;
                if(errorSnackBar!=null){
                    errorSnackBar.dismiss();
                }
                // The same order of checks as the schedule button: both missing, then pickup, then
                // drop.
                if (pickupLocation == null && dropLocation == null) {
                    errorSnackBar = Snackbar
                            .make(mapContainer,"Please enter Pickup and Drop locations", Snackbar.LENGTH_LONG)
                            .setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    errorSnackBar.dismiss();
                                }
                            }).setActionTextColor(getResources().getColor(R.color.cyan));
                    errorSnackBar.show();
                } else if (pickupLocation == null) {
                    errorSnackBar = Snackbar
                            .make(mapContainer,"Please enter Pickup location", Snackbar.LENGTH_LONG)
                            .setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    errorSnackBar.dismiss();
                                }
                            }).setActionTextColor(getResources().getColor(R.color.cyan));
                    errorSnackBar.show();
                } else if (dropLocation == null) {
                    errorSnackBar = Snackbar
                            .make(mapContainer,"Please enter Drop location", Snackbar.LENGTH_LONG)
                            .setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    errorSnackBar.dismiss();
                                }
                            }).setActionTextColor(getResources().getColor(R.color.cyan));
                    errorSnackBar.show();
                } else {
                    // Unlike the schedule button, this leaves isStatusAPIHit unchanged, so within
                    // bounds showCityBounds still fetches cabs through its final else branch.
                    showStatus(dropLocation);
                }

                break;
            // Ride Later clears all three mode flags, so a tile opens RideLaterFragment2 with no
            // trip type.
            case "Ride Later":
                isRideNow = false;
                isOutstaion = false;
                rental = false;
                if(errorSnackBar!=null){
                    errorSnackBar.dismiss();
                }
                if (pickupLocation == null && dropLocation == null) {
                    errorSnackBar = Snackbar
                            .make(mapContainer,"Please enter Pickup and Drop locations", Snackbar.LENGTH_LONG)
                            .setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    errorSnackBar.dismiss();
                                }
                            }).setActionTextColor(getResources().getColor(R.color.cyan));
                    errorSnackBar.show();
                } else if (pickupLocation == null) {
                    errorSnackBar = Snackbar
                            .make(mapContainer,"Please enter Pickup location", Snackbar.LENGTH_LONG)
                            .setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    errorSnackBar.dismiss();
                                }
                            }).setActionTextColor(getResources().getColor(R.color.cyan));
                    errorSnackBar.show();
                } else if (dropLocation == null) {
                    errorSnackBar = Snackbar
                            .make(mapContainer,"Please enter Drop location", Snackbar.LENGTH_LONG)
                            .setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    errorSnackBar.dismiss();
                                }
                            }).setActionTextColor(getResources().getColor(R.color.cyan));
                    errorSnackBar.show();
                } else {
                    showStatus(dropLocation);
                }
                break;
            // Outstation sets isOutstaion, so the category query sends the long-distance flag and
            // a tile passes "roundtrip".
            case "Outstation":
                isRideNow = false;
                isOutstaion = true;
                rental = false;
                if(errorSnackBar!=null){
                    errorSnackBar.dismiss();
                }
                if (pickupLocation == null && dropLocation == null) {
                    errorSnackBar = Snackbar
                            .make(mapContainer,"Please enter Pickup and Drop locations", Snackbar.LENGTH_LONG)
                            .setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    errorSnackBar.dismiss();
                                }
                            }).setActionTextColor(getResources().getColor(R.color.cyan));
                    errorSnackBar.show();
                } else if (pickupLocation == null) {
                    errorSnackBar = Snackbar
                            .make(mapContainer,"Please enter Pickup location", Snackbar.LENGTH_LONG)
                            .setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    errorSnackBar.dismiss();
                                }
                            }).setActionTextColor(getResources().getColor(R.color.cyan));
                    errorSnackBar.show();
                } else if (dropLocation == null) {
                    errorSnackBar = Snackbar
                            .make(mapContainer,"Please enter Drop location", Snackbar.LENGTH_LONG)
                            .setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    errorSnackBar.dismiss();
                                }
                            }).setActionTextColor(getResources().getColor(R.color.cyan));
                    errorSnackBar.show();
                } else {
                    // Sets the flag again before the request, in case anything cleared it during
                    // the checks.
                    isOutstaion = true;
                    showStatus(dropLocation);
                }
                break;
            // Rental sets rental, so the category query is sent with the "rental" type and tiles
            // show seat counts.
            case "Rental":
                isRideNow = false;
                isOutstaion = false;
                rental = true;
                if(errorSnackBar!=null){
                    errorSnackBar.dismiss();
                }
                if (pickupLocation == null && dropLocation == null) {
                    errorSnackBar = Snackbar
                            .make(mapContainer,"Please enter Pickup and Drop locations", Snackbar.LENGTH_LONG)
                            .setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    errorSnackBar.dismiss();
                                }
                            }).setActionTextColor(getResources().getColor(R.color.cyan));
                    errorSnackBar.show();
                } else if (pickupLocation == null) {
                    errorSnackBar = Snackbar
                            .make(mapContainer, "Please enter Pickup location", Snackbar.LENGTH_LONG)
                            .setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    errorSnackBar.dismiss();
                                }
                            }).setActionTextColor(getResources().getColor(R.color.cyan));
                    errorSnackBar.show();
                } else if (dropLocation == null) {
                    errorSnackBar = Snackbar
                            .make(mapContainer, "Please enter Drop location", Snackbar.LENGTH_LONG)
                            .setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    errorSnackBar.dismiss();
                                }
                            }).setActionTextColor(getResources().getColor(R.color.cyan));
                    errorSnackBar.show();
                } else {
                    rental = true;
                    showStatus(dropLocation);
                }
                break;
        }
    }

    /**
     * Fetches the status for a point and keeps it in currentStatus. When bounds are enabled the
     * drop point is checked against the city polygon; otherwise cab categories are fetched at
     * once. The progress dialog is closed on every outcome.
     */
    @Override
    public void showStatus(LatLng location) {
        // Only the latitude and longitude of the given point are sent, and that point may be
        // pickup or drop depending on the caller.
        Call<com.veldavel.ozonerider.models.overview.Status> call = RestClient.getRestService(getActivity()).getStatus(location.latitude, location.longitude);
        call.enqueue(new Callback<com.veldavel.ozonerider.models.overview.Status>() {
            @Override
            public void onResponse(Call<com.veldavel.ozonerider.models.overview.Status> call, Response<com.veldavel.ozonerider.models.overview.Status> response) {
                if (response.isSuccessful()) {
                    try {
                        currentStatus = response.body();
                        if(isOutstaion){
                            Log.d("outstation10000","Yes");
                        }else{
                            Log.d("outstation10000","No");
                        }
                        // Every successful status marks the policy as accepted locally.
                        SharedPrefs.getInstance(getApplicationContext()).setPolicyAccepted(true);
                        // With bounds enabled, showCityBounds decides between fetching cabs and
                        // the outstation prompt; otherwise cabs are always fetched.
                        if (currentStatus.getBoundsInfo() != null && currentStatus.getBoundsInfo().getBoundsEnabled()) {
                            Log.d("Here123","1234");
                            showCityBounds(currentStatus.getBoundsInfo());
                        } else {
                            // Both branches fetch cabs; the explicit-request flag is just cleared
                            // when it was set.
                            if (isStatusAPIHit) {
                                isStatusAPIHit = false;
                                Log.d("Here123","1235");
                                getAvailableCabs();
                            } else {
                                Log.d("Here123","1236");
                                getAvailableCabs();
                            }
                        }
                        // A missing ride-later minimum delay defaults to 90 for the code that
                        // reads it later.
                        if (currentStatus.getRideLaterMinDelay() == null) {
                            currentStatus.setRideLaterMinDelay(90);
                        }
                    } catch (Exception ex) {

                    }
                }
                // Closed after the response is handled, whether it succeeded or not.
                closeDialog();
            }

            @Override
            public void onFailure(Call<com.veldavel.ozonerider.models.overview.Status> call, Throwable t) {
                closeDialog();
                ErrorLog.add(ErrorLog.SEVERE, "Failed to get status data", new Exception(t));

            }
        });
    }

    /**
     * Builds the city polygon from the status bounds and tests the drop point against it. Inside,
     * it fetches categories; outside, it shows the outstation prompt; with no drop point, it does
     * nothing.
     */
    private void showCityBounds(BoundsInfo info) {
        try {
            // Always replaced, so the 1016 drop check in onActivityResult uses the latest city.
            boundPoints = new ArrayList<>();
            if (info.getOuterBounds() != null) {
                for (int i = 0; i < info.getOuterBounds().size(); i++) {
                    boundPoints.add(new LatLng(info.getOuterBounds().get(i).getLat(), info.getOuterBounds().get(i).getLng()));
                }
            }
            // Without a drop point neither categories nor the prompt are shown, so a status
            // fetched for pickup alone stops here.
            if (dropLocation != null) {
                boolean district = PolyUtil.containsLocation(new LatLng(dropLocation.latitude,
                        dropLocation.longitude), boundPoints, false);
                // Both the inside branch with the explicit flag and the final else fetch
                // categories; this one also clears the flag.
                if (dropLocation != null && dropLocationText.getText().toString() != null && district && isStatusAPIHit) {
                    isStatusAPIHit = false;
                    getAvailableCabs();
                } else if (!district) {
                    showOutstationPrompt();
                } else
                    getAvailableCabs();
            }
        } catch (Exception ex) {
            ErrorLog.add(ErrorLog.SEVERE, "bounds_info", ex);
        }
    }

    /**
     * Captured once when the activity is created and not updated here, so every category query
     * sends that same instant.
     */
    Calendar pickupTime = Calendar.getInstance();
    /**
     * True only between an explicit schedule tap and the status reply that consumes it; gotoHome
     * and onResume reset it.
     */
    boolean isStatusAPIHit = false;
    /**
     * The dialogs are kept in fields so their button handlers and later responses can dismiss
     * them.
     */
    AlertDialog confirmAlert = null;
    AlertDialog commonAlert = null;
    /**
     * The order-polling timer from showFindingPopUp. The booking dialogs' buttons cancel it.
     */
    CountDownTimer waitTimer;
    ProgressDialog progressdialog = null;

    /**
     * Fetches the cab categories for the current endpoints, vendor and pickup time, picking the
     * query by mode. A non-empty list becomes tiles; anything else shows a toast.
     */
    @SuppressLint("SimpleDateFormat")
    private void getAvailableCabs() {

        // The format gives date, time to the second and a numeric zone offset, for example
        // "yyyy-MM-dd HH:mm:ss+0530".
        SimpleDateFormat formatterTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
        final String formatTime = formatterTime.format(pickupTime.getTime());
        // The Retrofit call is synchronous, so it runs in doInBackground off the main thread, and
        // the result comes back to onPostExecute on the main thread.
        AsyncTask<Void, Double, AllCabsData> task = new AsyncTask<Void, Double, AllCabsData>() {
            @Override
            protected AllCabsData doInBackground(Void... params) {
                Response<AllCabsData> response = null;

                try {
                    // rental sends the "rental" type with the long-distance flag false. Outstation
                    // sends the flag true with no type, and the default sends false with no type.
                    if (rental) {
                        response = RestClient.getRestService(HomeScreen.this).getAllCabCategories(new PrebookLocations(pickupLocation, dropLocation, currentVendorId, formatTime, false, "rental")).execute();
                        if (response.isSuccessful()) {
                            return response.body();
                        }
                    } else {
                        // Rental is checked first, so it wins if both rental and isOutstaion are
                        // set.
                        if (isOutstaion) {
                            response = RestClient.getRestService(HomeScreen.this).getAllCabCategories(new PrebookLocations(pickupLocation, dropLocation, currentVendorId, formatTime, true, null)).execute();
                            if (response.isSuccessful()) {
                                return response.body();
                            }
                        } else {
                            response = RestClient.getRestService(HomeScreen.this).getAllCabCategories(new PrebookLocations(pickupLocation, dropLocation, currentVendorId, formatTime, false, null)).execute();
                            if (response.isSuccessful()) {
                                return response.body();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any failure, whether an error response or an exception, gives null.
                return null;

            }

            // Stores the response on the activity for showCategoryFilter, which reads the
            // capacities from it.
            @Override
            protected void onPostExecute(AllCabsData allCabsData) {
                super.onPostExecute(allCabsData);
                HomeScreen.this.allCabsData = allCabsData;
                // Only a non-null, non-empty list builds tiles; a null result or empty list shows
                // the "no booking" toast.
                if (HomeScreen.this.allCabsData != null && HomeScreen.this.allCabsData.getCabList() != null && HomeScreen.this.allCabsData.getCabList().size() > 0) {
                    showCategoryFilter(HomeScreen.this.allCabsData.getCabList());
                } else if (HomeScreen.this.allCabsData != null && HomeScreen.this.allCabsData.getCabList() != null && HomeScreen.this.allCabsData.getCabList().size() != 0) {
                    Toast.makeText(HomeScreen.this, "Oops! Something went wrong.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(HomeScreen.this, "Sorry, we do not have booking for cabs in selected region", Toast.LENGTH_SHORT).show();
                }

            }
        };
        // SERIAL_EXECUTOR runs these tasks one at a time in order, so a later query cannot finish
        // before an earlier one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        else
            task.execute();

    }

    /**
     * Builds one tile per distinct tariff category across all vendors, showing a fare estimate or
     * seat count. Tapping a tile records it as the only selected filter and opens the booking form
     * for the current mode.
     */
    private void showCategoryFilter(ArrayList<CabCategoryList> vendorList) {
        cabTypeGrid.setVisibility(View.VISIBLE);
        footNote.setVisibility(View.VISIBLE);
        // The list is kept statically, and the category map is rebuilt from scratch below.
        allVendorList = vendorList;
        availableCategories.clear();
        cabTypeGrid.removeAllViews();
        // Vendors without tariffs add nothing. Only the first vendor that offers a category
        // creates its tile and map entry.
        for (CabCategoryList vendor : vendorList) {
            if (vendor.getTariffs() != null) {
                for (Tariff tariff : vendor.getTariffs()) {
                    try {

                        // A category missing from the capacities map makes getAsInt throw on null;
                        // the catch below skips that tariff.
                        int capacity = allCabsData.getCapacities().get(tariff.getCategory()).getAsInt();
                        // A later vendor with a category that is already present is neither added
                        // to the map nor shown as a tile.
                        if (!availableCategories.containsKey(tariff.getCategory())) {
                            ArrayList<CabCategoryList> vendorCabList = new ArrayList<>();
                            vendorCabList.add(vendor);

                            availableCategories.put(tariff.getCategory(), vendorCabList);

                            // Inflated with a null parent; the GridLayout parameters are set below
                            // before it is added.
                            LinearLayout cabLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.cab_category_item, null);
                            final TextView label = (TextView) cabLayout.findViewById(R.id.label);
                            TextView cabCapacity = (TextView) cabLayout.findViewById(R.id.cabCapacity);
                            ImageView icon = (ImageView) cabLayout.findViewById(R.id.icon);
                            try {
                                // The tariff image loads as a bitmap with a placeholder. If
                                // building the request throws, the placeholder is set directly.
                                Glide.with(this).load(tariff.getImageUrl()).asBitmap().placeholder(R.drawable.monouberx).into(icon);
                            } catch (Exception e) {
                                ErrorLog.add(ErrorLog.WARNING, "icon", e);
                                icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.monouberx));
                            }
                            label.setText(tariff.getCategory().toUpperCase());
                            // In rental mode the seat count is written first, but the branches
                            // below still overwrite it.
                            if(rental) {
                                cabCapacity.setText(capacity+" seats");
                            }
                            // Outstation tiles stay visible only when the tariff allows
                            // long-distance rides and has an outstation fee; otherwise the icon,
                            // label and text are hidden.
                            if (isOutstaion) {
                                if (tariff.getOutStationCharge() != null && tariff.getLongDistanceRideAvailable()) {
                                    if (tariff.getOutStationCharge().getOut_station_fee() != null) {
                                        cabCapacity.setText(String.format(cabCapacity.getText().toString(), tariff.getEstimation().getTripEstimation()));
                                        icon.setVisibility(View.VISIBLE);
                                        label.setVisibility(View.VISIBLE);
                                        cabCapacity.setVisibility(View.VISIBLE);
                                    } else {
                                        cabCapacity.setText(capacity+" seats");
                                        icon.setVisibility(View.GONE);
                                        label.setVisibility(View.GONE);
                                        cabCapacity.setVisibility(View.GONE);
                                    }
                                } else{
                                    cabCapacity.setText(capacity+" seats");
                                    icon.setVisibility(View.GONE);
                                    label.setVisibility(View.GONE);
                                    cabCapacity.setVisibility(View.GONE);
                                }
                            } else {
                                // Outside outstation mode, a tile shows the trip estimate when one
                                // exists and otherwise the seat count, for example "4 seats".
                                if (tariff.getEstimation() != null) {
                                    if (tariff.getEstimation().getTripEstimation() != null) {
                                        cabCapacity.setText(String.format(cabCapacity.getText().toString(), tariff.getEstimation().getTripEstimation()));
                                    } else {
                                        cabCapacity.setText(capacity+" seats");
                                    }
                                } else{
                                    cabCapacity.setText(capacity+" seats");
                                }
                            }
                            // The tag holds a Boolean toggled on each tap, and the click handler
                            // reads it back.
                            cabLayout.setTag(false);
                            cabLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    LinearLayout layout = (LinearLayout) view;
                                    // Flips the tile's selected state, although the filter set is
                                    // rebuilt below either way.
                                    boolean isSelected = !((Boolean) view.getTag());
                                    // Clearing first keeps exactly one category selected, as the
                                    // server names it (the key of availableCategories), for the
                                    // booking form to read.
                                    selectedFilters.clear();
                                    selectedFilters.add(tariff.getCategory());
                                    layout.setTag(isSelected);
                                    if(isOutstaion){
                                        Log.d("outstation1000","Yes");
                                    }else{
                                        Log.d("outstation1000","No");
                                    }
                                    // Ride Now, rental and plain Ride Later open the form with no
                                    // trip type; only outstation passes the prompt's choice.
                                    if (isRideNow) {
                                        if(isOutstaion){
                                            Log.d("outstation1001","Yes");
                                        }else{
                                            Log.d("outstation1001","No");
                                        }
                                        gotoRideLaterScreen(null);
                                    } else {
                                        if (rental) {
                                            if(isOutstaion){
                                                Log.d("outstation1002","Yes");
                                            }else{
                                                Log.d("outstation1002","No");
                                            }
                                            gotoRideLaterScreen(null);
                                        } else if (isOutstaion) {
                                            if(isOutstaion){
                                                Log.d("outstation1003","Yes");
                                            }else{
                                                Log.d("outstation1003","No");
                                            }
                                            gotoRideLaterScreen(outstationType);
                                        } else {
                                            if(isOutstaion){
                                                Log.d("outstation1004","Yes");
                                            }else{
                                                Log.d("outstation1004","No");
                                            }
                                            gotoRideLaterScreen(null);
                                        }
                                    }
                                }
                            });
                            // Every tile goes in row 1 with an undefined column, so the grid
                            // places them side by side, each centred.
                            GridLayout.LayoutParams lparams = new GridLayout.LayoutParams();
                            lparams.setGravity(Gravity.CENTER);
                            lparams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.CENTER);
                            // All tiles share the same fixed row index.
                            lparams.rowSpec = GridLayout.spec(1, GridLayout.CENTER);
                            cabLayout.setLayoutParams(lparams);
                            cabTypeGrid.addView(cabLayout);
                            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.enter_from_top);
                            // The listener methods are empty, so the animation has no follow-up
                            // effect.
                            animation.setAnimationListener(this);
                            cabLayout.startAnimation(animation);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

        }
        cabTypeGrid.requestLayout();
    }

    /**
     * The animation callbacks have empty bodies; they exist only so this activity can be a tile
     * animation listener.
     */
    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Shows the booking confirmation for a vendor and category. Confirming shows a wait dialog and
     * sends the booking request; cancelling just closes the dialog.
     */
    private void showConfirmationDialog(final Context context, final String vendorID, final String category) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.common_alert, null);
        TextView title = (TextView) dialogLayout.findViewById(R.id.title);
        TextView msg = (TextView) dialogLayout.findViewById(R.id.msg);
        Button okButton = (Button) dialogLayout.findViewById(R.id.okButton);
        Button cancel = (Button) dialogLayout.findViewById(R.id.cancelButton);
        title.setText("Booking Confirmation");
        // The category is shown in upper case under "Ride Type".
        String msgTxt = "Are you sure you want to confirm this booking?\n\n" + "Ride Type:\t" + category.toUpperCase();
        msg.setText(msgTxt);
        // The confirmation is dismissed before the wait dialog opens, so only one dialog is on
        // screen.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAlert.dismiss();
                showDialog(context.getString(R.string.please_wait), context);
                createPrebookRequest(vendorID, context, category);
            }
        });


        // The cancel button is hidden in the shared layout by default, so it is made visible here.
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAlert.dismiss();
                confirmAlert.hide();
            }
        });
        builder.setView(dialogLayout);
        confirmAlert = builder.show();
    }


    /**
     * Sends a booking with both endpoints, their displayed addresses, the vendor and the category.
     * An accepted or arrived reply shows a confirmation at once; any other status starts polling
     * the order.
     */
    public void createPrebookRequest(String vendorID, final Context context, String category) {
        final Call<BookNow> call;
        PrebookRequest prebookRequest = new PrebookRequest();
        prebookRequest.setPickup(new TWLocation2(pickupLocation.latitude, pickupLocation.longitude));
        prebookRequest.setDestination(new TWLocation2(dropLocation.latitude, dropLocation.longitude));
        prebookRequest.setStartAddress(pickupLocationText.getText().toString());
        prebookRequest.setDropAddress(dropLocationText.getText().toString());
        // Payment method and passenger count are fixed here, to cash and "4".
        prebookRequest.setPaymentMethod("cash");
        prebookRequest.setTotal_passengers("4");
        prebookRequest.setCategory(category);
        prebookRequest.setVendorId(vendorID);
        Log.d("FlowCame", "0.1");
        prebookRequest.setVendorId(vendorID);
        // The vendor id is set twice above with the same value before the call is built.
        call = RestClient.getRestService(context).bookNowRequest(prebookRequest);
        Log.d("FlowCame", "0.2");
        call.enqueue(new Callback<BookNow>() {
            @Override
            public void onResponse(Call<BookNow> call, final Response<BookNow> response) {
                // The wait dialog from the confirmation step closes on every response.
                closeDialog();
                String apiResponse = "";
                if (response.isSuccessful()) {
                    // A leftover dialog from an earlier booking is dismissed first.
                    if (commonAlert != null)
                        commonAlert.dismiss();
                    try {
                        Log.d("FlowCame", "0.3");
                        BookNow bookNow = response.body();
                        final String status = bookNow.getStatus();
                        final String orderId = bookNow.getOrder_id();
                        final String bookingId = bookNow.getId();

                        final AlertDialog.Builder builder;

                        // The status is compared ignoring case. "accepted" or "arrived" confirms
                        // right away; any other status starts the polling flow.
                        if (status.equalsIgnoreCase("accepted") || status.equalsIgnoreCase("arrived")) {
                            Log.d("FlowCame", "0.4");
                            builder = new AlertDialog.Builder(context);
                            builder.setCancelable(false);
                            LinearLayout dialog = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.common_alert, null);
                            String msg = "Request for ride has been successfully registered!\n\nYou can check booking status from\n My Rides";
                            ((TextView) dialog.findViewById(R.id.msg)).setText(msg);
                            ((TextView) dialog.findViewById(R.id.title)).setText("Booking Confirmed");
                            Button cancel = (Button) dialog.findViewById(R.id.cancelButton);
                            Button okButton = (Button) dialog.findViewById(R.id.okButton);
                            okButton.setText("Track Now");
                            cancel.setText("Close");
                            cancel.setVisibility(View.VISIBLE);
                            // "Track Now" flags the home screen to clear the drop point on the
                            // next gotoHome, stops polling and opens tracking for the booking id.
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    commonAlert.dismiss();
                                    isHomeCleared = true;
                                    waitTimer.cancel();
                                    isRideNow = false;
                                    resumeRide(bookingId);

                                }
                            });
                            cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    commonAlert.dismiss();
                                    waitTimer.cancel();
                                    isRideNow = false;
                                }
                            });
                            builder.setView(dialog);
                            commonAlert = builder.show();
                        } else {
                            Log.d("FlowCame", "0.5");
                            // A progress dialog that cannot be cancelled stays up until polling
                            // reports acceptance or the timer finishes.
                            progressdialog = new ProgressDialog(context);
                            progressdialog.setMessage("Finding your ride");
                            progressdialog.setCancelable(false);
                            progressdialog.show();

                            // The order id, not the booking id, is what the polling request sends.
                            showFindingPopUp(context, orderId);
                        }

                    } catch (Exception e) {
                        Log.d("FlowCame", "0.6");
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // An error body such as {"message":"..."} is shown after "Booking
                        // Failed:". Any parse problem falls back to a generic toast.
                        JsonObject errorBody = new Gson().fromJson(response.errorBody().string(), JsonObject.class);
                        apiResponse = "Booking Failed:" + errorBody.get("message").getAsString();
                        Toast.makeText(context, apiResponse, Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        ErrorLog.add(ErrorLog.SEVERE, "prebook_err", ex);
                        Toast.makeText(context, "Booking Failed. Please try again", Toast.LENGTH_SHORT).show();
                    }
                }

            }

            @Override
            public void onFailure(Call<BookNow> call, Throwable t) {
                closeDialog();
                Toast.makeText(context, "Booking Failed", Toast.LENGTH_SHORT).show();
                Log.e("PrebookRequestCall", " " + t.getLocalizedMessage());
            }
        });
    }

    /**
     * Polls the order roughly every 10 seconds for about 62 seconds. Once the status is accepted
     * or arrived, the progress dialog closes and a success dialog offers tracking; if the timer
     * runs out, a "no cabs" dialog is shown.
     */
    private void showFindingPopUp(final Context context, final String
            orderId) {

        Log.d("FlowCame", "1.0");
        // CountDownTimer calls onTick when started and then about every 10000 ms until 62000 ms
        // have passed, then onFinish.
        waitTimer = new CountDownTimer(62000, 10000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d("FlowCame", "1.1");

                // Each tick sends a small JSON body holding only the order id.
                JsonObject request = new JsonObject();
                try {
                    request.addProperty("order_id", orderId);
                } catch (Exception ex) {

                }

                Log.d("FlowCame", "1.2");
                // Each tick starts its own asynchronous call, so replies can arrive after later
                // ticks or after the timer has finished.
                Call<BookNow> call = RestClient.getRestService(context).bookNowTripData(request);
                Log.d("FlowCame", "1.3");

                call.enqueue(new Callback<BookNow>() {
                    @Override
                    public void onResponse(Call<BookNow> call, final Response<BookNow> response) {
                        // closeDialog here affects the base-class dialog, not the progressdialog
                        // field.
                        closeDialog();
                        if (response.isSuccessful()) {
                            // Every successful reply dismisses the current dialog. While the
                            // status stays accepted, the success dialog is built again on each
                            // tick until a button cancels the timer.
                            if (commonAlert != null)
                                commonAlert.dismiss();
                            Log.d("FlowCame", "1.4");
                            try {
                                BookNow bookNow = response.body();
                                String status = bookNow.getStatus();
                                bookNow.getOrder_id();
                                final String bookingId = bookNow.getId();
                                final AlertDialog.Builder builder;
                                Log.d("FlowCame", "1.5");

                                // Any other status leaves the progress dialog up for the next
                                // tick.
                                if (status.equalsIgnoreCase("accepted") || status.equalsIgnoreCase("arrived")) {
                                    Log.d("FlowCame", "1.6");
                                    // The progress dialog created in createPrebookRequest is
                                    // dismissed once acceptance is seen.
                                    progressdialog.dismiss();
                                    builder = new AlertDialog.Builder(context);
                                    builder.setCancelable(false);
                                    Log.d("FlowCame", "1.7");
                                    LinearLayout dialog = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.common_alert2, null);
                                    String msg = "Request for ride has been successfully registered!\n\nYou can check booking status from\n My Rides";
                                    ((TextView) dialog.findViewById(R.id.msg)).setText(msg);
                                    ((TextView) dialog.findViewById(R.id.title)).setText("Congratulations");
                                    ((GIFView) dialog.findViewById(R.id.animation)).setGIFResource("success.gif");
                                    Button cancel = (Button) dialog.findViewById(R.id.cancelButton);
                                    Button okButton = (Button) dialog.findViewById(R.id.okButton);
                                    okButton.setText("Track Now");
                                    cancel.setText("Close");
                                    cancel.setVisibility(View.VISIBLE);
                                    Log.d("FlowCame", "1.8");
                                    // "Track Now" cancels polling so onFinish never shows the "no
                                    // cabs" dialog, then opens tracking for the booking id.
                                    okButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            commonAlert.dismiss();
                                            waitTimer.cancel();
                                            isRideNow = false;
                                            resumeRide(bookingId);

                                        }
                                    });
                                    // "Close" also cancels polling, so the rider stays on the map
                                    // with the booking in place.
                                    cancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            commonAlert.dismiss();
                                            waitTimer.cancel();
                                            isRideNow = false;
                                        }
                                    });
                                    builder.setView(dialog);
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

            // Runs only if no button cancelled the timer within about 62 seconds. It closes the
            // progress dialog and any other dialog, then shows "Currently no cabs are available"
            // with a single OK button.
            @Override
            public void onFinish() {
                // Cancelling inside onFinish has no further effect, because the timer has already
                // ended.
                waitTimer.cancel();
                Log.d("FlowCame", "2.1");
                progressdialog.dismiss();
                if (commonAlert != null)
                    commonAlert.dismiss();
                Log.d("FlowCame", "2.2");
                // A dialog that cannot be cancelled, built from the GIF layout, with the cancel
                // button hidden.
                AlertDialog.Builder errorBuilder = new AlertDialog.Builder(context);
                errorBuilder.setCancelable(false);
                LinearLayout dialog = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.common_alert2, null);
                String msg = "Currently no cabs are available!\n\nYou can try booking later";
                ((TextView) dialog.findViewById(R.id.msg)).setText(msg);
                ((TextView) dialog.findViewById(R.id.title)).setText("Sorry");
                ((GIFView) dialog.findViewById(R.id.animation)).setGIFResource("error.png");
                Button cancel;
                cancel = (Button) dialog.findViewById(R.id.cancelButton);
                cancel.setVisibility(View.GONE);
                Button okButton = (Button) dialog.findViewById(R.id.okButton);
                Log.d("FlowCame", "2.3");
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        commonAlert.dismiss();
                    }
                });
                errorBuilder.setView(dialog);
                // Stored in commonAlert so the OK button and any late poll reply can dismiss it.
                commonAlert = errorBuilder.show();


            }
        }.start();
    }

}
