/*
 * Callbacks a cab search reports through: results with a listing id, time taken in milliseconds,
 * errors and interruption. It also has hooks for permission checks, GPS, logout, an outstation
 * prompt and the host Activity.
 */
package com.veldavel.ozonerider.callbacks;

import android.app.Activity;

import com.veldavel.ozonerider.models.SearchCabResult;

public interface SearchCabCallback {
    void addSearchResults(SearchCabResult result, String listingId);
    void showOutstationPrompt();
    void onLogout();
    boolean ensurePermission(String action, int code);
    void ensureGPSEnabled();
    void onSearchFinished(long timeTakenMillis);
    void onSearchError(String message);
    void interruptCabSearch();
    Activity getActivity();
}
