/*
 * Declares the backend HTTP API as a Retrofit interface. Each method maps one request to a typed
 * Call that the caller runs or enqueues. Request bodies and responses are converted to the model
 * types by whatever converter the client was built with. Path segments are filled from @Path
 * arguments, query strings from @Query, and form or multipart bodies from @Field and @Part.
 */
package com.veldavel.ozonerider.service;

import com.google.gson.JsonObject;
import com.veldavel.ozonerider.events.LoginRequest;
import com.veldavel.ozonerider.models.AllCabsData;
import com.veldavel.ozonerider.models.AppVersion;
import com.veldavel.ozonerider.models.BookNow;
import com.veldavel.ozonerider.models.CabRequest;
import com.veldavel.ozonerider.models.CabServiceProvider;
import com.veldavel.ozonerider.models.CabTrackingStatus;
import com.veldavel.ozonerider.models.CancelCabRequest;
import com.veldavel.ozonerider.models.City;
import com.veldavel.ozonerider.models.Coupon;
import com.veldavel.ozonerider.models.CouponValidation;
import com.veldavel.ozonerider.models.LoginResponse;
import com.veldavel.ozonerider.models.NotificationData;
import com.veldavel.ozonerider.models.OtpVerify;
import com.veldavel.ozonerider.models.PrebookLocations;
import com.veldavel.ozonerider.models.PrebookRequest;
import com.veldavel.ozonerider.models.Profile;
import com.veldavel.ozonerider.models.ProfileUpdate;
import com.veldavel.ozonerider.models.RideDetails;
import com.veldavel.ozonerider.models.SearchCabRequest;
import com.veldavel.ozonerider.models.SearchCabResult;
import com.veldavel.ozonerider.models.ServiceProviderList;
import com.veldavel.ozonerider.models.SosData;
import com.veldavel.ozonerider.models.TripLocations;
import com.veldavel.ozonerider.models.directions.RouteData;
import com.veldavel.ozonerider.models.overview.Status;
import com.veldavel.ozonerider.utils.NewDirectionsHelper;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Paths that start with a slash resolve from the host root and drop any path in the base URL,
 * while paths without one, such as "appLogin", are appended to the base URL's path; adding or
 * removing a slash changes which server path is hit.
 */
public interface RestService {
    @POST("appLogin")
    Call<LoginResponse> login (@Body LoginRequest loginRequest);

    @POST("bookRequest")
    Call<Object> bookCab (@Body CabRequest cabRequest);


    /**
     * The id fills the {id} segment, URL-encoded, and the cancel request travels as the body, so
     * each call needs both.
     */
    @POST("cancelBooking/{id}")
    Call<CabTrackingStatus> cancelCab (@Path("id") String id, @Body CancelCabRequest cancelRequest);


    @GET("trackBookRequest/{id}")
    Call<CabTrackingStatus> trackCab (@Path("id") String id);


    @POST("user/prebook/request")
    Call<JSONObject> prebookRequest (@Body PrebookRequest prebookRequest);

    /**
     * Sign-up and sign-in both post a Profile and share the LoginResponse type; only the path
     * tells them apart.
     */
    @POST("/user/signup")
    Call<LoginResponse> signUpUser(@Body Profile signUpRequest);

    @POST("/user/signin")
    Call<LoginResponse> signInUser(@Body Profile signInRequest);

    @GET("/user/profile")
    Call<Profile> getProfileDetails();

    /**
     * Retrofit leaves a query parameter out when its value is null; the fare goes as text, e.g.
     * price_estimate=250.
     */
    @GET("/veldavel/user/coupon")
    Call<ArrayList<Coupon>> getAllCouponData( @Query("price_estimate") String tripFare,
                                                   @Query("ride_type")  String rideType, @Query("cab_service_provider") String vendorName);

    @GET("/veldavel/user/applybonus")
    Call<JsonObject> getBonusData( @Query("price_estimate") String tripFare,@Query("cab_service_provider") String vendorName);

    @GET("user/ads")
    Call<JsonObject> getAdsContent();

    @POST("veldavel/user/cab/search")
    Call<SearchCabResult> searchCabs(@Body SearchCabRequest searchCabRequest);


    @POST("user/prebook/search")
    Call<SearchCabResult> searchForPrebook(@Body SearchCabRequest searchCabRequest);

    @POST("/veldavel/user/prebook/cablist")
    Call<AllCabsData> getAllCabCategories(@Body PrebookLocations prebookLocations);

    @GET("/coupon/verify/{coupon}")
    Call<CouponValidation> verifyCoupon(@Path("coupon") String coupon);

    @POST("/user/sos")
    Call<Object> postSOS(@Body SosData sosData);

    /**
     * The mobile number fills the {mobile} segment while the provider object is posted as the
     * body.
     */
    @POST("/user/recover/{mobile}")
    Call<ResponseBody> forgotPassword(@Path("mobile")String mobile, @Body CabServiceProvider cabServiceProvider);

    @POST("user/booknow")
    Call<BookNow> bookNowRequest(@Body PrebookRequest bookNowData);

    @POST("user/tripdata")
    Call<BookNow> bookNowTripData(@Body JsonObject bookNowData);

    /**
     * Coordinates go into the path as decimal strings, e.g. 12.97 and 77.59 give
     * user/status/12.97/77.59.
     */
    @GET("user/status/{lat}/{lng}")
    Call<Status> getStatus(@Path("lat") double lattitude, @Path("lng") double longitude);

    @GET("/user/ride/history")
    Call<ArrayList<RideDetails>> getRideHistory();

    @GET("/user/sos")
    Call<SosData> getSosList();

    @GET("user/help")
    Call<JsonObject> getHelpContent();

    @GET("getAllServiceProvider")
    Call<ServiceProviderList> getServiceProviderList();

    @GET("user/android/version")
    Call<AppVersion> getLatestVersionCode(@Query("cab_service_provider") String serviceProvider);

    @GET("tariff/CabCategoryList")
    Call<JSONArray> getAllCabsCategories(@Query("startDate")String startDate);

    /**
     * Posts the nested Address type from NewDirectionsHelper and returns parsed route data.
     */
    @POST("driver/directions")
    Call<RouteData> getDirections(@Body NewDirectionsHelper.Address address);

    /**
     * The trailing slash is kept, so the request goes to the base URL's path plus "user/".
     */
    @PUT("user/")
    Call<JsonObject> updateUserData(@Body ProfileUpdate profileData);

    /**
     * Form-encoded: the token is sent as fcm_token=... in the request body, not as JSON.
     */
    @FormUrlEncoded
    @POST("user/update/fcmtoken")
    Call<Object> updateFCMToken(@Field("fcm_token")String fcmToken);

    /**
     * The rating is a double written into the form, e.g. 4.5 sends rating=4.5.
     */
    @FormUrlEncoded
    @POST("user/feedback")
    Call<Object> sendRideFeedback(@Field("request_id")String reqId, @Field("rating")double rating, @Field("feedback")String feedback);

    /**
     * Cancellation is a GET with the booking id in the path.
     */
    @GET("user/prebook/cancel/{bookingId}")
    Call<JsonObject> cancelPrebookedTrip(@Path("bookingId")String reqId);

    /**
     * The part carries its own form name and file name, so the caller must build it; no name is
     * given here.
     */
    @Multipart
    @POST("user/avatar")
    Call<ResponseBody> upload(@Part MultipartBody.Part file);

    @POST("/veldavel/paytm/addMoney")
    Call<String> addPaytmMoney(@Body JsonObject request);

    @GET("user/policy")
    Call<JsonObject> getPolicyContentCall();

    /**
     * The phone goes as a form field; validatePaytmOTP takes the same phone field plus otp and
     * state.
     */
    @FormUrlEncoded
    @POST("/veldavel/paytm/sendOTP")
    Call<JsonObject> generatePaytmOtp(@Field("phone")String phone);

    @GET("/veldavel/paytm/signOut")
    Call<JsonObject> disconnectPaytmAccount();

    @POST("user/offers")
    Call<ArrayList<NotificationData>> getOffersList(@Body JsonObject data);

    @GET("user/android/get/activecities")
    Call<List<City>> getActiveCityList();

    @FormUrlEncoded
    @POST("/veldavel/paytm/validateOTP")
    Call<JsonObject> validatePaytmOTP(@Field("phone")String phone, @Field("otp")String otp, @Field("state") String state);

    @POST("/trip/locations")
    Call<JsonObject> setTripLocations(@Body TripLocations locations);


    /**
     * The user id fills the path and the provider object is the body, as in forgotPassword.
     */
    @POST("user/otp/{id}")
    Call<JsonObject> generateOTP(@Path("id")String userId, @Body CabServiceProvider cabServiceProvider);

    @GET("/user/validate/{referralCode}")
    Call<JsonObject> validateReferral(@Path("referralCode")String code);

    @POST("user/verify/otp")
    Call<Object> verifyOTP(@Body OtpVerify otpVerify);
}
