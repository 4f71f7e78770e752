/*
 * Reverse-geocodes one LatLng on a background thread into a City and hands it to the subclass's
 * onResult on the main thread. The first Address found supplies the name, a one-element address
 * list and the postal code. Any failure, including no match, is logged as a warning and yields a
 * null city.
 */
package com.veldavel.ozonerider.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.veldavel.ozonerider.err.ErrorLog;
import com.veldavel.ozonerider.models.City;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public abstract class GeocodingTask extends AsyncTask<Object, Double, City> {
	private final Context context;
	private static final String TAG = "GeocodingTask";

	public GeocodingTask(Context context) {
		this.context = context;
	}

	@Override
	protected City doInBackground(Object... objects) {
        // Only the first argument is read, and it must be a LatLng.
        LatLng latLng = (LatLng) objects[0];
		City city = null;

		Geocoder geocoder;
        List<Address> addresses = null;

        try {
            geocoder = new Geocoder(this.context, Locale.getDefault());
			addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
			// An empty result list makes get(0) throw, and the catch turns that into a null
			// result.
			Address address = addresses.get(0);
			String sAddress = address.getAddressLine(0);
			city = new City();
			city.setName(sAddress);
			city.setAddressList(Arrays.asList(sAddress));
			city.setZipCode(address.getPostalCode());
        } catch (Exception e) {
            ErrorLog.add(ErrorLog.WARNING, "Failed to get Address", e);
        }
		return city;
	}

	@Override
	protected void onPostExecute(City city) {
		this.onResult(city);
	}

	public abstract void onResult(City city);
}
