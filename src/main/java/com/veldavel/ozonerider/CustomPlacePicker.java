package com.veldavel.ozonerider;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.veldavel.ozonerider.location.GeocodingTask;
import com.veldavel.ozonerider.models.City;
import com.veldavel.ozonerider.utils.Constants;

import java.util.Locale;

/**
 * Picks a point on the map: the rider moves the map under a fixed centre pin, sees the address of
 * that point and confirms. The "flag" extra says what the point is for:
 * "pickup" and "drop" write HomeScreen.pickupLocation / dropLocation and their address fields
 * (HomeScreen redraws them in onResume); "newdrop" (a new destination during a ride) returns
 * RESULT_OK with the extras "address" and "latlng" (Gson of the LatLng), as HomeScreen's case 1016
 * reads them.
 */
public class CustomPlacePicker extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener {
    String flag;
    GoogleMap map;
    TextView addressText;
    ProgressBar progress;
    Button confirmButton;
    /**
     * The point last under the pin when the map stopped, and its address once geocoding answered
     * (null until then).
     */
    LatLng pinLatLng;
    String pinAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_place_picker);
        flag = getIntent().getStringExtra("flag");
        TextView title = (TextView) findViewById(R.id.pickerTitle);
        title.setText("pickup".equals(flag) ? R.string.picker_title_pickup : R.string.picker_title_drop);
        addressText = (TextView) findViewById(R.id.pickerAddress);
        progress = (ProgressBar) findViewById(R.id.pickerProgress);
        confirmButton = (Button) findViewById(R.id.pickerConfirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmLocation();
            }
        });
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.placePickerMap);
        mapFragment.getMapAsync(this);
    }

    /**
     * The map stops where the point already chosen is, else at the device's last fix, else at
     * the pickup point. Once it stops, onCameraIdle shows the address.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.setOnCameraIdleListener(this);
        LatLng start = "pickup".equals(flag) ? HomeScreen.pickupLocation : HomeScreen.dropLocation;
        if (start == null)
            start = HomeScreen.currentLatLng != null ? HomeScreen.currentLatLng : HomeScreen.pickupLocation;
        if (start != null)
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(start, Constants.MAP_ZOOM));
    }

    /**
     * Reverse-geocodes the point under the pin. An answer for a point the map has since left is
     * dropped; a point with no address is shown by its coordinates.
     */
    @Override
    public void onCameraIdle() {
        final LatLng target = map.getCameraPosition().target;
        pinLatLng = target;
        pinAddress = null;
        progress.setVisibility(View.VISIBLE);
        addressText.setText(R.string.picker_getting_address);
        new GeocodingTask(this) {
            @Override
            public void onResult(City city) {
                if (!target.equals(pinLatLng))
                    return;
                try {
                    pinAddress = city.getAddressList().get(0);
                } catch (Exception e) {
                    pinAddress = coordinates(target);
                }
                progress.setVisibility(View.GONE);
                addressText.setText(pinAddress);
            }
        }.execute(target);
    }

    static String coordinates(LatLng point) {
        return String.format(Locale.US, "%.6f, %.6f", point.latitude, point.longitude);
    }

    /**
     * Takes the point now under the pin; if its address has not come yet the coordinates stand in
     * for it.
     */
    void confirmLocation() {
        if (map == null)
            return;
        LatLng point = map.getCameraPosition().target;
        String address = point.equals(pinLatLng) && pinAddress != null ? pinAddress : coordinates(point);
        if ("newdrop".equals(flag)) {
            Intent data = new Intent();
            data.putExtra("address", address);
            data.putExtra("latlng", new Gson().toJson(point));
            setResult(RESULT_OK, data);
        } else if ("drop".equals(flag)) {
            HomeScreen.dropLocation = point;
            if (HomeScreen.dropLocationText != null)
                HomeScreen.dropLocationText.setText(address);
        } else {
            HomeScreen.pickupLocation = point;
            if (HomeScreen.pickupLocationText != null)
                HomeScreen.pickupLocationText.setText(address);
        }
        finish();
    }
}
