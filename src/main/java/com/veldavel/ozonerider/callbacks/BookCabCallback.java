/*
 * Callbacks for choosing a drop location, confirming an available cab, and going home with a trip
 * id.
 */
package com.veldavel.ozonerider.callbacks;

import com.veldavel.ozonerider.models.CabAvailabilityDetails;

public interface BookCabCallback {
	void selectDropLocation(int code);
	void showConfirmCabPage(CabAvailabilityDetails cabDetails);
	void gotoHome(String tripId);
}
