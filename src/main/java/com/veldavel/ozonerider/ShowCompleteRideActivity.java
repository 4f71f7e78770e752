/*
 * Shows a finished ride. onCreate reads the ride, the tracking status and the pickup and drop
 * coordinates from the intent extras, fills the text and image views, starts an address lookup for
 * each end and asks for the map. When the map is ready, setMarker registers fused location
 * updates. The first update that arrives while the status extra is non-null calls drawRoute, which
 * places pickup and drop markers, fetches Directions JSON through MapsCommon, decodes each route
 * with decodePoly and draws it. The polyline, marker list and firstTime flag carry state between
 * those calls, and onDestroy removes the location callback.
 */
package com.veldavel.ozonerider;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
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
import com.veldavel.ozonerider.location.GeocodingTask;
import com.veldavel.ozonerider.models.CabTrackingStatus;
import com.veldavel.ozonerider.models.City;
import com.veldavel.ozonerider.models.RideDetails;
import com.veldavel.ozonerider.service.MapsCommon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements OnMapReadyCallback so that getMapAsync at the end of onCreate hands the map to
 * onMapReady, which starts the rest of the map work.
 */
public class ShowCompleteRideActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Assigned in onMapReady before setMarker runs, so the location callback and drawRoute always
     * see a map.
     */
    GoogleMap mMap;
    RideDetails rideDetails;
    /**
     * Read once in onCreate and read again from the same intent on every location result.
     */
    CabTrackingStatus status;

    private Toolbar toolbar;
    /**
     * Static, so it outlives a single activity instance. drawRoute removes whatever polyline it
     * holds before drawing a new one.
     */
    private static Polyline line;
    private static PolylineOptions polylineOptions;
    /**
     * Holds the pickup and drop markers from the latest drawRoute so that the next call can remove
     * them from the map.
     */
    private ArrayList<Marker> markerArray = new ArrayList<>();
    /**
     * Lets the location callback draw the route once. It is cleared just before drawRoute, and
     * later location results leave the map alone.
     */
    private boolean firstTime = true;
    /** Registered by setMarker, removed at onDestroy. */
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_complete_ride);

        toolbar = findViewById(R.id.toolbar);
        // The cast expects the back_button resource to decode to a BitmapDrawable; any other
        // drawable type would throw ClassCastException here.
        Bitmap myBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.back_button)).getBitmap();
        Drawable d = new BitmapDrawable(getResources(), myBitmap);
        toolbar.setNavigationIcon(d);


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        toolbar.setTitle("Ride Details");

        TextView rideTime = findViewById(R.id.rideTime);
        TextView rideStatus = findViewById(R.id.rideStatus);
        TextView rideId = findViewById(R.id.rideId);
        TextView vendorName = findViewById(R.id.vendorName);
        TextView fare = findViewById(R.id.fare);
        TextView bookingId = findViewById(R.id.bookingId);
        final LinearLayout tripLocations = findViewById(R.id.tripLocations);
        final TextView moreDetails = findViewById(R.id.moreDetails);
        final TextView lessDetails = findViewById(R.id.lessDetails);
        final TextView pickup = findViewById(R.id.pickup);
        final TextView drop = findViewById(R.id.drop);
        final ImageView pickupdrop = findViewById(R.id.pickupdrop);
        final ImageView vendorImg = findViewById(R.id.vendorImg);
        WebView invoiceView = (WebView) findViewById(R.id.invoiceView);
        final ProgressBar loadingLocation = findViewById(R.id.geocodingProgress);
        ImageView cabIcon = findViewById(R.id.imgCabIcon);
        AppCompatRatingBar ratingBar = (AppCompatRatingBar) findViewById(R.id.rating);

        // getExtras() must be non-null, so the activity has to be started with extras. A missing
        // coordinate key makes Bundle.getDouble return 0.0, which puts that point at 0,0.
        rideDetails = getIntent().getExtras().getParcelable("ride_details");
        status = getIntent().getExtras().getParcelable("status");

        final LatLng pickUp = new LatLng(getIntent().getExtras().getDouble("pick_lat"),
                getIntent().getExtras().getDouble("pick_lon"));

        final LatLng destination = new LatLng(getIntent().getExtras().getDouble("end_lat"),
                getIntent().getExtras().getDouble("end_lon"));

        // The address block starts expanded with both toggle labels hidden.
        moreDetails.setVisibility(View.GONE);
        lessDetails.setVisibility(View.GONE);
        tripLocations.setVisibility(View.VISIBLE);

        try {
            // Both lookups share one icon and one spinner, so whichever result arrives first
            // reveals the icon and hides the spinner. This catch only sees errors raised while
            // starting the task; a bad result is handled inside onResult.
            reverseGeoPickupLocation(pickUp, pickup, pickupdrop, loadingLocation);
        } catch (Exception e) {
            Log.e("Failed to load location", e.getLocalizedMessage());
            pickup.setText("Not available");
        }

        try {
            reverseGeoPickupLocation(destination, drop, pickupdrop, loadingLocation);
        } catch (Exception e) {
            Log.e("Failed to load location", e.getLocalizedMessage());
            drop.setText("Not available");
        }

        // Expanding starts both lookups again instead of reusing the addresses already shown.
        moreDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tripLocations.setVisibility(View.VISIBLE);
                moreDetails.setVisibility(View.GONE);
                try {
                    reverseGeoPickupLocation(pickUp, pickup, pickupdrop, loadingLocation);
                } catch (Exception e) {
                    Log.e("Failed to load location", e.getLocalizedMessage());
                    pickup.setText("Not available");
                }

                try {
                    reverseGeoPickupLocation(destination, drop, pickupdrop, loadingLocation);
                } catch (Exception e) {
                    Log.e("Failed to load location", e.getLocalizedMessage());
                    drop.setText("Not available");
                }
            }
        });

        // Collapsing only hides the addresses and shows the expand label again; no lookup is
        // cancelled.
        lessDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tripLocations.setVisibility(View.GONE);
                moreDetails.setVisibility(View.VISIBLE);
            }
        });

        try {
            // Uses the ride start time when it is present and non-empty, otherwise the creation
            // time. An exception thrown by any getter also falls back to the creation time.
            if (rideDetails.getRideTimes() != null && (rideDetails.getRideTimes().getStartRide() != null
                    && !rideDetails.getRideTimes().getStartRide().isEmpty())) {
                rideTime.setText(rideDetails.getRideTimes().getStartRide());
            } else {
                rideTime.setText(rideDetails.getCreatedAt());
            }
        } catch (Exception e) {
            Log.e("Time error", e.getLocalizedMessage());
            rideTime.setText(rideDetails.getCreatedAt());
        }

        try {
            String ruppee = "\u20B9 ";
            // Any exception while reading the bill, for example a null bill object, shows a zero
            // fare instead.
            fare.setText(ruppee + rideDetails.getRideBill().getTotalBill());
        } catch (Exception e) {
            fare.setText("₹0.0");
        }

        if (rideDetails.getOrderId() != null) {
            rideId.setText("Trip # " + rideDetails.getOrderId());
        } else {
            rideId.setText("");
        }

        // The invoice HTML is loaded with an empty base URL, so the view shows only when the ride
        // carries an invoice.
        if (rideDetails.getInvoice() != null) {
            invoiceView.setVisibility(View.VISIBLE);
            invoiceView.getSettings().setJavaScriptEnabled(true);
            invoiceView.loadDataWithBaseURL("", rideDetails.getInvoice(), "text/html", "UTF-8", "");
        }

        // The trip time, which the ride's card shows too, takes its place when there is one.
        if (rideDetails.getTripTime() != null)
            rideTime.setText(rideDetails.getTripTime());

        // The status label is fixed text and does not depend on the ride data.
        rideStatus.setText("COMPLETED");
        // The vendor object's name takes precedence over the flat vendor name. If both are null,
        // the layout's own text stays.
        if (rideDetails.getVendor() != null) {
            vendorName.setText(rideDetails.getVendor().getName());
        } else if (rideDetails.getVendorName() != null) {
            vendorName.setText(rideDetails.getVendorName());
        }

        try {
            // The placeholder shows until Glide delivers the bitmap. The catch covers only
            // exceptions thrown while the request is built, not load failures that happen later.
            Glide.with(this)
                    .load(rideDetails.getImage())
                    .asBitmap().placeholder(R.drawable.monouberx).into(cabIcon);
            cabIcon.buildDrawingCache(true);
        } catch (Exception e) {
            Log.e("Failed to load image", e.getLocalizedMessage());
            cabIcon.setImageResource(R.drawable.monouberx);
        }

        try {
            Glide.with(this)
                    .load(rideDetails.getVendorImage())
                    .asBitmap().into(vendorImg);
            cabIcon.buildDrawingCache(true);
        } catch (Exception e) {
            Log.e("Failed to load image", e.getLocalizedMessage());
            vendorImg.setImageResource(R.mipmap.ozone_icon);
        }

        // The fragment comes from the layout. getMapAsync calls onMapReady once the map is usable.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapCompletedRide);
        mapFragment.getMapAsync(this);
    }

    /**
     * Reverse-geocodes one point and writes the first address line into the given TextView; it
     * serves both the pickup and the drop. If the result is null or has no addresses, the
     * exception is logged and the text stays as it was. The icon is shown and the spinner hidden
     * in either case.
     */
    private void reverseGeoPickupLocation(LatLng location, final TextView pickup, final ImageView icons, final ProgressBar loading) {
        GeocodingTask task = new GeocodingTask(this) {
            @Override
            public void onResult(City result) {
                try {
                    pickup.setText(result.getAddressList().get(0));
                } catch (Exception e) {
                    Log.e("geocode", " " + e.getLocalizedMessage());
                }
                icons.setVisibility(View.VISIBLE);
                loading.setVisibility(View.INVISIBLE);
            }
        };
        // Starts the lookup; the views change only later, when onResult runs.
        task.execute(location);
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the toolbar arrow and closes the screen.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client is null if the map never became ready. Removing the callback stops location
        // results from arriving after the activity is gone.
        if (mFusedLocationClient != null)
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    @Override
    public void onMapReady(GoogleMap googleMap) {

        // The maximum zoom of 16 also limits the later bounds animations, so a short trip whose
        // two points are close together is not zoomed in further than that.
        mMap = googleMap;

        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);//roadmap
        mMap.getUiSettings().setZoomGesturesEnabled(true);
        mMap.setMaxZoomPreference(16.0f);
        setMarker();


    }


    public void setMarker() {
        // Each result uses the device's latest fix as source. Nothing happens unless the status
        // extra is non-null and firstTime is still set; otherwise only a debug line is logged.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {

                status = getIntent().getExtras().getParcelable("status");

                Location mCurrentLocation = locationResult.getLastLocation();
                LatLng source = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());

                if (status != null && firstTime) {
                    Log.d("status:--", "1111");

                    // The route endpoints come from the status when it has both pickup and
                    // destination, otherwise from the intent's coordinate extras.
                    if (status.getPickup() != null && status.getDestination() != null) {
                        Log.d("status:--", "1112");
                        // The bounds hold only the device position, so this centres the camera on
                        // the user. With a 1080×2340 screen the padding is (int)(1080 × 0.4) = 432
                        // px. drawRoute's response animates the camera again later to the pickup
                        // and drop.
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        builder.include(source);

                        final int width = getResources().getDisplayMetrics().widthPixels;
                        final int height = getResources().getDisplayMetrics().heightPixels;
                        final int padding = (int) (Math.min(width, height) * 0.4); // offset from edges of the map, 40% of the smaller screen side
                        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, padding);

                        mMap.animateCamera(cu);

                        LatLng pickup = new LatLng(status.getPickup().getLat(), status.getPickup().getLng());
                        LatLng end = new LatLng(status.getDestination().getLat(), status.getDestination().getLng());
                        firstTime = false;
                        drawRoute(pickup, end);


                    } else {
                        Log.d("status:--", "1113");
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        builder.include(source);

                        final int width = getResources().getDisplayMetrics().widthPixels;
                        final int height = getResources().getDisplayMetrics().heightPixels;
                        final int padding = (int) (Math.min(width, height) * 0.4); // offset from edges of the map, 40% of the smaller screen side
                        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, padding);

                        mMap.animateCamera(cu);

                        LatLng pickup = new LatLng(getIntent().getExtras().getDouble("pick_lat"),
                                getIntent().getExtras().getDouble("pick_lon"));

                        LatLng destination = new LatLng(getIntent().getExtras().getDouble("end_lat"),
                                getIntent().getExtras().getDouble("end_lon"));

                        firstTime = false;

                        drawRoute(pickup, destination);

                    }
                } else {
                    Log.d("status:--", "1116");
                }

            }
        };


        // Used only to check whether the GPS provider is enabled before updates are requested.
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);


        // Asks for high-accuracy fixes every 5 seconds, and only after the device has moved at
        // least 5 metres.
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(5000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setSmallestDisplacement(5);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // No location permission or no GPS: nothing to track
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return;
        }
        // A null Looper delivers results on the calling thread's looper, which is the main thread
        // here because onMapReady calls this method.
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
    }

    public void drawRoute(LatLng startPointLatLng, LatLng toPointLatLng) {

        // Clears the previous route line and markers, so repeated calls leave only the latest pair
        // on the map.
        if (line != null) {
            line.remove();
            line = null;
        }

        if (markerArray != null) {
            if (markerArray.size() > 0) {
                for (int a = 0; a < markerArray.size(); a++) {
                    markerArray.get(a).remove();
                }
            }
            markerArray.clear();
            markerArray = new ArrayList<>();
        }

        // This two-point list supplies both the markers and, later, the camera bounds. The view is
        // fitted to pickup and drop, not to every point of the decoded route.
        final ArrayList<LatLng> locationsListFinal = new ArrayList<>();
        locationsListFinal.add(startPointLatLng);
        locationsListFinal.add(toPointLatLng);

        markerArray.add(mMap.addMarker(new MarkerOptions().title("Pickup").position(locationsListFinal.get(0)).icon(BitmapDescriptorFactory.fromResource(R.mipmap.pickup_loc))));
        markerArray.add(mMap.addMarker(new MarkerOptions().title("Drop").position(locationsListFinal.get(1)).icon(BitmapDescriptorFactory.fromResource(R.mipmap.drop_loc))));


        // Builds a Directions request from raw coordinates, e.g.
        // origin=12.97,77.59&destination=13.01,77.62, with metric units and the key from string
        // resources.
        String googleUrl = MapsCommon.baseUrl + "maps/api/directions/json?origin=" + startPointLatLng.latitude + "," + startPointLatLng.longitude + "&destination=" + toPointLatLng.latitude + "," + toPointLatLng.longitude + "&units=metric&key=" + getResources().getString(R.string.google_maps_key);

        // Runs asynchronously; Retrofit on Android calls onResponse or onFailure on the main
        // thread, where map calls are allowed.
        Call<String> call = MapsCommon.getGoogleResponse().getDistanceDuration(googleUrl);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {

                    if (line != null)
                        line.remove();

                    // A null body, for example on an HTTP error, or JSON without "routes" throws
                    // here. The exception is printed and nothing is drawn.
                    JSONObject jObject = new JSONObject(response.body().toString());
                    JSONArray array = jObject.getJSONArray("routes");

                    // Every route in the response is drawn, but line keeps only the last one.
                    // Without an alternatives parameter the response normally holds a single
                    // route.
                    for (int a = 0; a < array.length(); a++) {

                        String encodedString = array.getJSONObject(a).getJSONObject("overview_polyline").getString("points");
                        polylineOptions = new PolylineOptions();

                        polylineOptions.width(7);
                        polylineOptions.color(getResources().getColor(R.color.colorBlack));

                        polylineOptions.startCap(new SquareCap());
                        polylineOptions.endCap(new SquareCap());
                        polylineOptions.jointType(JointType.ROUND);
                        polylineOptions.addAll(decodePoly(encodedString));
                        // Each polyline is 7 px wide and black, with square caps and round joints.
                        line = mMap.addPolyline(polylineOptions);

                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (LatLng latLngPoint : locationsListFinal) {
                            builder.include(latLngPoint);
                        }
                        LatLngBounds bounds = builder.build();
                        // Fits pickup and drop with 100 px padding. setLatLngBoundsForCameraTarget
                        // then keeps the camera target inside that box, which limits panning to
                        // the trip area.
                        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 100);
                        mMap.setLatLngBoundsForCameraTarget(bounds);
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

    // Decodes a Google encoded polyline string into a list of points
    private List<LatLng> decodePoly(String encoded) {
        // Every point is stored as a pair of deltas, latitude first and then longitude. The
        // running sums are in units of 1e-5 degrees.
        List<LatLng> poly = new ArrayList<LatLng>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // Each character's code minus 63 gives 6 bits. The low 5 bits are payload, added
                // least-significant chunk first, and 0x20 means another chunk follows. A string
                // cut short in the middle of a value throws StringIndexOutOfBoundsException, which
                // drawRoute's catch absorbs.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The low bit carries the sign. For example '@' (64) gives b = 1, which is odd, so
            // dlat = ~0 = −1. 'A' (65) gives b = 2, which is even, so dlat = 1, that is 0.00001
            // degrees.
            int dlat = ((result & 1) != 0 ? ~(result >> 1) : result >> 1);
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = ((result & 1) != 0 ? ~(result >> 1) : result >> 1);
            lng += dlng;

            // Dividing the running sums by 1e5 turns them back into degrees.
            LatLng p = new LatLng((((double) lat / 1E5)),
                    (((double) lng / 1E5)));
            poly.add(p);
        }

        return poly;
    }
}
