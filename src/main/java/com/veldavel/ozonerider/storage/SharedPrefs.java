/*
 * Keeps small persistent settings, such as the auth token, user details, trip state, payment mode
 * and prompt counters, in one private SharedPreferences file reached through a shared instance.
 * Some setters save with apply, which writes in the background, and others with commit, which
 * writes before returning. Getters supply a default when a key is absent.
 */
package com.veldavel.ozonerider.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldavel.ozonerider.R;
import com.veldavel.ozonerider.network.RestClient;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SharedPrefs {

    /**
     * Created on the first getInstance call and reused afterwards; contexts passed to later calls
     * are ignored.
     */
    private static SharedPrefs sharedPrefs;
    private SharedPreferences sharedPreferences = null;

    private SharedPrefs(Context context)
    {
        // The file name comes from the app_name string resource, so changing that resource points
        // the app at a different, empty file.
        sharedPreferences = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    public static SharedPrefs getInstance(Context context){
        if(sharedPrefs == null)
            sharedPrefs = new SharedPrefs(context);
        return sharedPrefs;
    }

    public void setAuthToken(String token){
        sharedPreferences.edit().putString("Authorization",token).apply();
    }

    public String getAuthToken(){
        return sharedPreferences.getString("Authorization",null);
    }

    public String getEmail(){
        return sharedPreferences.getString("email_id",null);
    }

    public void setEmail(String emailId){
        sharedPreferences.edit().putString("email_id",emailId).apply();
    }

    public void setCurrentRequestId(String id){
        sharedPreferences.edit().putString("request_id",id).apply();}

    public void setPolicyAccepted(boolean policy){
        sharedPreferences.edit().putBoolean("policy",policy).commit();
    }

    public boolean isPolicyAccepted(){
        return sharedPreferences.getBoolean("policy",false);
    }

    public String getCurrentRequestId(){
        // Returns an empty string, not null, when no request id is stored.
        return sharedPreferences.getString("request_id","");
    }

    public void setServerUrl(String url){
        sharedPreferences.edit().putString("SERVER_URL",url).apply();}

    public String getServerUrl(){
        // With no saved URL, RestClient.currentUrl is read on each call, so the default follows
        // that field.
        return sharedPreferences.getString("SERVER_URL", RestClient.currentUrl);
    }

    public String getUserName(){
        return sharedPreferences.getString("user_name","User");
    }

    public void setUserName(String userName){
        sharedPreferences.edit().putString("user_name",userName).apply();
    }

    public void setPictureUrl(String url){
        sharedPreferences.edit().putString("pic_url",url).apply();
    }

    public String getPictureUrl(){
        return sharedPreferences.getString("pic_url",null);
    }

    public void setOtpVerified(boolean otpVerified){
        sharedPreferences.edit().putBoolean("otp_verified",otpVerified).apply();
    }

    public boolean isOtpVerified(){
        return sharedPreferences.getBoolean("otp_verified",false);
    }

    public void setTripDetails(String cabDetails, String tripStatus){
        sharedPreferences.edit().putString("cab_details",cabDetails).apply();
        sharedPreferences.edit().putString("trip_status",tripStatus).apply();
    }

    /**
     * Index 0 holds the cab details and index 1 the trip status; either is null when unset.
     */
    public String[] getTripDetails(){
        String values[] = new String[2];
        values[0] = sharedPreferences.getString("cab_details",null);
        values[1] = sharedPreferences.getString("trip_status",null);
        return values;
    }

    public void setPaymentMode(String mode){
        sharedPreferences.edit().putString("payment_mode",mode).commit();
    }

    public String getPaymentMode(){
        return sharedPreferences.getString("payment_mode","cash");
    }

    public void setFirstRun(boolean firstRun){
        sharedPreferences.edit().putBoolean("app_first_run",firstRun).commit();
    }

    /**
     * With clearFirstRun false, the first-run flag is read before the wipe and written back after
     * it, so a stored false survives; with true it is cleared too and isFirstRun reverts to its
     * default of true.
     */
    public void clearAll(boolean clearFirstRun){
        if(!clearFirstRun) {
            boolean setFirstRun = isFirstRun();
            sharedPreferences.edit().clear().commit();
            setFirstRun(setFirstRun);
        }else {
            sharedPreferences.edit().clear().commit();
        }
    }

    public boolean isFirstRun(){
        return sharedPreferences.getBoolean("app_first_run",true);
    }

    public void setLoginType(String loginType){
        sharedPreferences.edit().putString("login_type",loginType).apply();
    }

    public String getLoginType(){
        return sharedPreferences.getString("login_type",null);
    }

    /**
     * Shows only while the counter is 0, 1 or 2; negative values and 3 or more hide the prompt.
     */
    public boolean showRatingPrompt(){
        int count = sharedPreferences.getInt("rating_prompt",0);
        return count >= 0 && count < 3;
    }

    /**
     * Counts one more deferral of the rating prompt; a count above 2 becomes -2.
     */
    public void setRatingPromptCount(){
        // Trace from 0: 1, 2, 3 (prompt stops), then -2, -1, 0, so after reaching 3 it takes three
        // more calls to show the prompt again.
        int count = sharedPreferences.getInt("rating_prompt",0);
        sharedPreferences.edit().putInt("rating_prompt",count>2?-2:count+1).commit();
    }

    /**
     * Sets the counter outright; a negative value keeps the prompt hidden until enough increments
     * bring it back to 0.
     */
    public void setRatingPromptCount(int val){
        sharedPreferences.edit().putInt("rating_prompt",val).commit();
    }

    public boolean canShowAd(){
        String time = sharedPreferences.getString("ad_time",null);
        if(time==null){
            return true;
        }else {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date currentDate = new Date();
                Date oldDate = simpleDateFormat.parse(time);
                // Whole hours by integer division: 59 minutes since the stored time gives 0 and
                // returns false, 61 minutes gives 1 and returns true.
                long hours = (currentDate.getTime()-oldDate.getTime())/(1000 * 60 * 60);
                return hours>=1;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return true;
    }

    public void setAdDisplayTime(){
        try {
            // Uses the same pattern and default time zone that canShowAd parses with, so the two
            // must stay in step.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date currentDate = new Date();
            sharedPreferences.edit().putString("ad_time",simpleDateFormat.format(currentDate)).commit();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
